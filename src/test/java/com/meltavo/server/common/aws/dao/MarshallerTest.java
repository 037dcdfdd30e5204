package com.meltavo.server.common.aws.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MarshallerTest {

	public static class Point {
		public int x;
		public String label;

		@Override
		public boolean equals(Object o) {
			return (o instanceof Point) && ((Point) o).x == x && label.equals(((Point) o).label);
		}
	}

	public static class PointMarshaller extends JsonMarshaller<Point> {
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void enumMarshallerStoresNames() {
		EnumMarshaller m = new EnumMarshaller();
		Class clazz = TimeUnit.class;
		assertEquals("SECONDS", m.marshall(TimeUnit.SECONDS));
		assertEquals(TimeUnit.SECONDS, m.unmarshall(clazz, "SECONDS"));
		assertNull(m.unmarshall(clazz, null));
		assertNull(m.unmarshall(clazz, "  "));
		assertNull(m.unmarshall(clazz, "seconds"));
		assertNull(m.marshall("SECONDS"));
	}

	@Test
	void jsonMarshallerRoundTrips() {
		PointMarshaller m = new PointMarshaller();
		Point p = new Point();
		p.x = 3;
		p.label = "three";
		assertEquals(p, m.unmarshall(Point.class, m.marshall(p)));
		assertNull(m.unmarshall(Point.class, " "));
		assertNull(m.unmarshall(Point.class, "not json"));
	}
}

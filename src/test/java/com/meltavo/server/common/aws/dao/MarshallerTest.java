/*
 * Checks EnumMarshaller and the example's JsonMarshaller subclass directly, without a table. Enums
 * are stored by their exact constant name. Null, blank, wrong-case or non-enum input gives null
 * instead of an exception, and so does blank or unparseable JSON.
 */
package com.meltavo.server.common.aws.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meltavo.server.common.aws.dao.example.Example.Badge;
import com.meltavo.server.common.aws.dao.example.Example.BadgeMarshaller;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MarshallerTest {

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void enumMarshallerStoresNames() {
		EnumMarshaller m = new EnumMarshaller();
		// The raw Class lets TimeUnit be passed to the raw marshaller's unmarshall without a cast.
		Class clazz = TimeUnit.class;
		assertEquals("SECONDS", m.marshall(TimeUnit.SECONDS));
		assertEquals(TimeUnit.SECONDS, m.unmarshall(clazz, "SECONDS"));
		assertNull(m.unmarshall(clazz, null));
		assertNull(m.unmarshall(clazz, "  "));
		// Lookup is case-sensitive, so lower-case seconds gives null.
		assertNull(m.unmarshall(clazz, "seconds"));
		// A String is not an enum, so marshall gives null.
		assertNull(m.marshall("SECONDS"));
	}

	@Test
	void jsonMarshallerRoundTrips() {
		BadgeMarshaller m = new BadgeMarshaller();
		Badge badge = new Badge();
		badge.title = "three";
		badge.stars = 3;
		// The round trip through the marshalled string keeps both public fields.
		Badge back = m.unmarshall(Badge.class, m.marshall(badge));
		assertEquals(Arrays.asList("three", 3), Arrays.asList(back.title, back.stars));
		assertNull(m.unmarshall(Badge.class, " "));
		assertNull(m.unmarshall(Badge.class, "not json"));
	}
}

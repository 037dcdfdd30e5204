/*
 * Converts enum constants to and from their name strings for DynamoDBMapper attributes. Null or
 * blank input maps to null, and a cast failure is logged and also gives null.
 */
package com.meltavo.server.common.aws.dao;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMarshaller;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EnumMarshaller implements DynamoDBMarshaller<Object> {

	/** Logger. */
	private static final Logger log = Logger.getLogger(EnumMarshaller.class.getName());

	public String marshall(final Object o) {

		if (o == null) {
			return null;
		}

		try {
			Enum e = (Enum) o;
			return e.name();
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
			return null;
		}
	}

	public Object unmarshall(final Class<Object> clazz, final String str) {

		if (str == null || str.trim().length() == 0) {
			return null;
		}

		try {
			// Linear search for a constant whose name matches exactly, case-sensitive; no match
			// returns null.
			for (Object o : clazz.getEnumConstants()) {
				Enum e = (Enum) o;
				if (e.name().equals(str)) {
					return e;
				}
			}
			return null;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
			return null;
		}
	}

}

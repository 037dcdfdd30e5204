/*
 * Stores objects as JSON text using Jackson, creating a new ObjectMapper on each call. Null or
 * blank input maps to null, and any serialization or parse error is logged and returns null, so an
 * unreadable stored value loads as a null field.
 */
package com.meltavo.server.common.aws.dao;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMarshaller;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonMarshaller<T> implements DynamoDBMarshaller<T> {

	/** Logger. */
	private static final Logger log = Logger.getLogger(JsonMarshaller.class.getName());

	public String marshall(final T o) {

		if (o == null) {
			return null;
		}

		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(o);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
			return null;
		}
	}

	public T unmarshall(final Class<T> clazz, final String str) {

		if (str == null || str.trim().length() == 0) {
			return null;
		}

		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(str, clazz);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
			return null;
		}
	}

}

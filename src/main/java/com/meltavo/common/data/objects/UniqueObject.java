package com.meltavo.common.data.objects;

/**
 * An object stored under a String id. A table class puts @DynamoDBHashKey on its own getId.
 */
public interface UniqueObject {

	/**
	 * The hash key value; findById takes it to look an object up.
	 */
	String getId();

	void setId(String id);
}

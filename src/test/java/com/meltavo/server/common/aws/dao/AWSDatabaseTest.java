/*
 * Exercises AWSDatabase against a live DynamoDB endpoint using Item, a table class built on the
 * example's Player. The table is created once for the whole class, and every test starts from a
 * truncated table, so each test can assert the exact set of ids it leaves behind. Results are
 * compared as sorted id lists because scans and queries return items in no fixed order. saveThree
 * gives the filter, key and delete tests the same three-row fixture.
 */
package com.meltavo.server.common.aws.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.meltavo.server.common.aws.dao.example.Example.Badge;
import com.meltavo.server.common.aws.dao.example.Example.Player;
import com.meltavo.server.common.aws.dao.example.Example.Rank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs on the DynamoDB stand-in that stubs/dynamodb starts. */
class AWSDatabaseTest {

	/**
	 * Gives the tests a type to construct, both for the shared instance and for the construction
	 * that is expected to fail.
	 */
	static class TestDatabase extends AWSDatabase {
	}

	/** The example's table class with a Boolean attribute added. */
	public static class Item extends Player {
		/**
		 * The Boolean lets filters be tested with a third value type beside Player's String name
		 * and Integer count.
		 */
		private Boolean active;

		/**
		 * The mapper builds items through this no-argument constructor when it loads them.
		 */
		public Item() {
		}

		Item(String id, String name, Integer count, Boolean active) {
			setId(id);
			setName(name);
			setCount(count);
			this.active = active;
		}

		@DynamoDBAttribute
		public Boolean getActive() {
			return active;
		}

		public void setActive(Boolean active) {
			this.active = active;
		}
	}

	/**
	 * Shared by every test and built once in createTable.
	 */
	private static AWSDatabase db;

	@BeforeAll
	static void createTable() {
		db = new TestDatabase();
		// The table schema comes from Item's annotations, with 1 read and 1 write capacity unit.
		CreateTableRequest request = new DynamoDBMapper(db.getClient()).generateCreateTableRequest(Item.class)
				.withProvisionedThroughput(new ProvisionedThroughput(1L, 1L));
		db.getClient().createTable(request);
	}

	@BeforeEach
	void empty() {
		// Clears the rows left by the previous test, so the exact id lists asserted below hold
		// whatever order the tests run in.
		db.truncate(Item.class);
	}

	private static List<String> ids(Iterable<Item> items) {
		List<String> ids = new ArrayList<String>();
		for (Item item : items) {
			ids.add(item.getId());
		}
		// A null comparator sorts by natural String order, which makes the lists comparable
		// whatever order the database returned.
		ids.sort(null);
		return ids;
	}

	private static List<String> allIds() {
		return ids(db.scan(Item.class, false));
	}

	private static void saveThree() {
		// Rows a(x,1,true), b(y,2,false) and c(x,2,true): name x matches a and c, count 2 matches
		// b and c, active true matches a and c, and active false matches only b.
		db.batchPersist(Arrays.asList(new Item("a", "x", 1, true), new Item("b", "y", 2, false), new Item("c", "x", 2, true)));
	}

	@Test
	void parameters() {
		db.putParameter("test", "colour", "blue");
		assertEquals("blue", db.getParameter("test", "colour"));
		assertNull(db.getParameter("test", "never-stored"));
	}

	@Test
	void constructionNeedsMaxListSize() {
		// With MAX_LIST_SIZE stored as null, building a fresh database is expected to fail with
		// NumberFormatException.
		db.putParameter(AWSDatabase.DB_APP_NAME, AWSDatabase.MAX_LIST_SIZE, null);
		try {
			assertThrows(NumberFormatException.class, TestDatabase::new);
		} finally {
			// Writing 10 back in finally leaves the parameter parseable even when the assertion
			// fails.
			db.putParameter(AWSDatabase.DB_APP_NAME, AWSDatabase.MAX_LIST_SIZE, "10");
		}
	}

	@Test
	void saving() {
		db.persist(new Item("one", "x", 1, true));
		List<Item> list = new ArrayList<Item>();
		// 25 items, lista to listy, which is the most DynamoDB accepts in one batch write request.
		for (int i = 0; i < 25; i++) {
			list.add(new Item("list" + (char) ('a' + i), "y", i, false));
		}
		db.batchPersist(list);
		db.batchPersist(new Item[] { new Item("array1", "z", 1, true), new Item("array2", "z", 2, true) });
		// The empty list and the empty array must pass without error and add nothing, so the
		// expected ids are the 25 list ids plus array1, array2 and one, 28 in all.
		db.batchPersist(new ArrayList<Item>());
		db.batchPersist(new Item[0]);
		List<String> expected = new ArrayList<String>(ids(list));
		expected.addAll(Arrays.asList("array1", "array2", "one"));
		expected.sort(null);
		assertEquals(expected, allIds());
	}

	@Test
	void loadingById() {
		Item item = new Item("a", "x", 7, true);
		// Rank goes through EnumMarshaller and Badge through BadgeMarshaller, so the comparison
		// below checks both round trips along with the plain attributes.
		item.setRank(Rank.LONG);
		item.setBadge(new Badge());
		item.getBadge().title = "four";
		item.getBadge().stars = 4;
		db.persist(item);
		Item found = db.findById(Item.class, "a");
		assertEquals(Arrays.asList("a", "x", 7, true, Rank.LONG, "four", 4), Arrays.asList(found.getId(), found.getName(),
				found.getCount(), found.getActive(), found.getRank(), found.getBadge().title, found.getBadge().stars));
		// A missing id gives null rather than an exception.
		assertNull(db.findById(Item.class, "unknown"));
	}

	@Test
	void filteredScans() {
		saveThree();
		// Each filter is checked through query, scanOne and get, with String, Integer and Boolean
		// values.
		assertEquals(Arrays.asList("a", "c"), ids(db.query(Item.class, "name", "x")));
		assertEquals(Arrays.asList("b", "c"), ids(db.query(Item.class, false, "count", 2)));
		assertEquals(Arrays.asList("a", "c"), ids(db.query(Item.class, "active", true)));
		assertEquals("b", db.scanOne(Item.class, "name", "y").getId());
		assertEquals("a", db.scanOne(Item.class, "count", 1).getId());
		assertEquals("b", db.scanOne(Item.class, "active", false).getId());
		assertEquals("b", db.get(Item.class, "name", "y").getId());
		assertNull(db.get(Item.class, "name", "none"));
		// The filtering reads must leave all three rows in place.
		assertEquals(Arrays.asList("a", "b", "c"), allIds());
	}

	@Test
	void keyQueries() {
		saveThree();
		Item key = new Item();
		key.setId("b");
		// The hash key value is taken from the id of a key object whose other fields are left
		// null.
		DynamoDBQueryExpression<Item> query = new DynamoDBQueryExpression<Item>().withHashKeyValues(key);
		assertEquals(Arrays.asList("b"), ids(db.query(Item.class, false, query)));
		assertEquals("y", db.queryOne(Item.class, query).getName());
	}

	@Test
	void deletes() {
		saveThree();
		db.delete(Item.class, "b");
		assertEquals(Arrays.asList("a", "c"), allIds());
		// Deletes every item that matches a scan expression; count 1 matches only a, which leaves
		// c.
		db.delete(Item.class, db.createScanExpression("count", 1));
		assertEquals(Arrays.asList("c"), allIds());
		saveThree();
		db.truncate(Item.class);
		assertEquals(Arrays.asList(), allIds());
	}

	@Test
	void idLists() {
		// Each id becomes a String attribute value, kept in input order with b before a rather
		// than sorted.
		List<AttributeValue> expected = Arrays.asList(new AttributeValue().withS("b"), new AttributeValue().withS("a"));
		assertEquals(expected, db.createIdList(Arrays.asList("b", "a")));
		// Objects give the same list as their ids, even with every other field null.
		assertEquals(expected, db.createIdListFromObjects(Arrays.asList(new Item("b", null, null, null), new Item("a", null, null, null))));
	}
}

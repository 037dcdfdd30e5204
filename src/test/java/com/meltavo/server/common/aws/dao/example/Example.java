/*
 * Creates the example-players table if it is absent and waits until it is active, then saves one
 * Player per command-line argument in a single batch. Each player's id is player-i, its count is
 * the argument's length, and its rank is LONG above four characters. For the arguments Ann and
 * Brigitte, player-0 gets count 3 and SHORT, and player-1 gets count 8 and LONG. It then reads
 * each player back by id, lists the LONG ones, prints the MAX_LIST_SIZE parameter, deletes
 * player-0 and prints how many items remain.
 */
package com.meltavo.server.common.aws.dao.example;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMarshalling;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.meltavo.common.data.objects.UniqueObject;
import com.meltavo.server.common.aws.dao.AWSDatabase;
import com.meltavo.server.common.aws.dao.EnumMarshaller;
import com.meltavo.server.common.aws.dao.JsonMarshaller;

import java.util.ArrayList;
import java.util.List;

/**
 * A caller of the library: saves one player for each command-line argument, then reads them back.
 */
public class Example {

	public enum Rank {
		SHORT, LONG
	}

	public static class Badge {
		public String title;
		public int stars;
	}

	/**
	 * Binds JsonMarshaller to Badge, so the annotation on getBadge can name it as a class.
	 */
	public static class BadgeMarshaller extends JsonMarshaller<Badge> {
	}

	@DynamoDBTable(tableName = "example-players")
	public static class Player implements UniqueObject {
		private String id;
		private String name;
		private Integer count;
		private Rank rank;
		private Badge badge;

		@DynamoDBHashKey(attributeName = AWSDatabase.ID)
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		@DynamoDBAttribute
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@DynamoDBAttribute
		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}

		/**
		 * Stored as the constant's name, which lets the query in main filter rank by a plain
		 * String.
		 */
		@DynamoDBMarshalling(marshallerClass = EnumMarshaller.class)
		public Rank getRank() {
			return rank;
		}

		public void setRank(Rank rank) {
			this.rank = rank;
		}

		/**
		 * Stored as one string holding the badge's title and stars.
		 */
		@DynamoDBMarshalling(marshallerClass = BadgeMarshaller.class)
		public Badge getBadge() {
			return badge;
		}

		public void setBadge(Badge badge) {
			this.badge = badge;
		}

		@Override
		public String toString() {
			return id + " " + name + " count=" + count + " rank=" + rank + " badge=" + badge.title + "/" + badge.stars;
		}
	}

	public static class PlayerDatabase extends AWSDatabase {

		public void createTable() throws InterruptedException {
			DynamoDBMapper mapper = new DynamoDBMapper(getClient());
			TableUtils.createTableIfNotExists(getClient(), mapper.generateCreateTableRequest(Player.class)
					.withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));
			// A new table cannot be written until it is active, so the batch write in main depends
			// on this wait.
			TableUtils.waitUntilActive(getClient(), "example-players");
		}
	}

	public static void main(String[] args) throws InterruptedException {
		PlayerDatabase db = new PlayerDatabase();
		db.createTable();

		List<Player> players = new ArrayList<Player>();
		// Position i gives the id player-i and a badge titled Player i+1 with i+1 stars.
		for (int i = 0; i < args.length; ++i) {
			Player player = new Player();
			player.setId("player-" + i);
			player.setName(args[i]);
			player.setCount(args[i].length());
			player.setRank(args[i].length() > 4 ? Rank.LONG : Rank.SHORT);
			player.setBadge(new Badge());
			player.getBadge().title = "Player " + (i + 1);
			player.getBadge().stars = i + 1;
			players.add(player);
		}
		db.batchPersist(players);

		for (Player player : players) {
			System.out.println("found by id: " + db.findById(Player.class, player.getId()));
		}
		// Rank is matched by its stored name, so the filter value is LONG.name() rather than the
		// enum itself.
		for (Player player : db.query(Player.class, "rank", Rank.LONG.name())) {
			System.out.println("rank LONG:   " + player);
		}
		System.out.println(AWSDatabase.MAX_LIST_SIZE + " = " + db.getParameter(AWSDatabase.DB_APP_NAME, AWSDatabase.MAX_LIST_SIZE));
		db.delete(Player.class, "player-0");
		// Counts every item the scan returns after the delete.
		System.out.println("left after deleting player-0: " + db.scan(Player.class, false).size());
	}
}

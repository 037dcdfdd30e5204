/*
 * Wraps DynamoDB access for the server: a lazily created client fixed to one region, a config
 * table of string values keyed by app name and parameter name, and DynamoDBMapper-based load,
 * query, scan, save and delete for mapped classes. The constructor reads the batch size from that
 * config table, and batchPersist(List) later uses it to split saves into chunks. The convenience
 * overloads build an equality scan filter with createScanExpression and funnel into scan(clazz,
 * iterateOnly, scan); scanOne, get and queryOne keep only the first result. Each method that
 * touches the client runs inside a block synchronized on the static clientLock. Read methods log
 * and rethrow exceptions, while write and delete methods log them and return normally.
 */
package com.meltavo.server.common.aws.dao;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper.FailedBatch;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig.ConsistentReads;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig.PaginationLoadingStrategy;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBScanExpression;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.meltavo.common.data.objects.UniqueObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AWSDatabase {

	/** Logger. */
	private static final Logger log = Logger.getLogger(AWSDatabase.class.getName());

	/**
	 * Table read by getParameter and written by putParameter; each item has string attributes
	 * APP_KEY and PARAM_KEY, and an optional string VALUE.
	 */
	public static final String CONFIG_TABLE = "dawg6-config";

	/**
	 * Instance flag that only gates the INFO trace lines; SEVERE error logging happens whether or
	 * not it is set.
	 */
	protected boolean LOGGING = false;

	public static final String DB_APP_NAME = "db";
	public static final String MAX_LIST_SIZE = "max_list_size";

	private static final String APP_KEY = "app";
	private static final String PARAM_KEY = "param";
	private static final String VALUE = "value";

	private static final Regions REGION = Regions.US_WEST_2;

	/**
	 * Static, so calls from every instance of this class wait on the same monitor.
	 */
	private static final Object clientLock = new Object();

	private AmazonDynamoDBClient client = null;

	/**
	 * Floor for the configured batch size: a stored value of 4 gives maxListSize 10, while 25
	 * stays 25.
	 */
	private static final int MIN_MAX_LIST_SIZE = 10;

	public void setLogging(boolean logging) {
		this.LOGGING = logging;
	}

	protected AWSDatabase() {
		// Runs a config-table read during construction, so the database must be reachable when an
		// instance is created.
		String value = getParameter(DB_APP_NAME, MAX_LIST_SIZE);
		maxListSize = Math.max(Integer.parseInt(value), MIN_MAX_LIST_SIZE);
		if (LOGGING) {
			log.info("maxListSize = " + maxListSize);
		}
	}

	/**
	 * The null check and creation both run under clientLock, so concurrent first calls on one
	 * instance create one client; callers that already hold the lock re-enter it because Java
	 * monitors are reentrant.
	 */
	protected AmazonDynamoDBClient getClient() {
		synchronized (clientLock) {
			if (client == null) {
				client = new AmazonDynamoDBClient();
				client.setRegion(Region.getRegion(REGION));
			}
		}

		return client;
	}

	/**
	 * Returns null when the result object is null, and also when the item or its VALUE attribute
	 * is absent, because that dereference throws and the catch below logs it and leaves result
	 * null.
	 */
	public String getParameter(String appName, String parameter) {
		String result = null;
		try {
			synchronized (clientLock) {
				AmazonDynamoDBClient client = getClient();
				Map<String, AttributeValue> key = new HashMap();
				key.put(APP_KEY, new AttributeValue().withS(appName));
				key.put(PARAM_KEY, new AttributeValue().withS(parameter));
				GetItemRequest request = new GetItemRequest().withTableName(CONFIG_TABLE).withKey(key);
				GetItemResult rs = client.getItem(request);
				if (rs == null) {
					return null;
				}
				AttributeValue value = rs.getItem().get(VALUE);
				result = value.getS();
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
		}
		return result;
	}

	/**
	 * Scans with an empty expression, so every item of the mapped table is read and batch-deleted.
	 */
	public <T> void truncate(Class<T> clazz) {
		delete(clazz, new DynamoDBScanExpression());
	}

	/**
	 * Passes iterateOnly true through scan(clazz, scan), so the returned list loads pages lazily
	 * and is meant to be walked once.
	 */
	public <T> List<T> query(Class<T> clazz, String parameter, String value) {
		return scan(clazz, createScanExpression(parameter, value));
	}

	/**
	 * With iterateOnly false the whole result is loaded and returned as a Vector.
	 */
	public <T> List<T> query(Class<T> clazz, boolean iterateOnly, String parameter, String value) {
		return scan(clazz, iterateOnly, createScanExpression(parameter, value));
	}

	public <T> List<T> query(Class<T> clazz, boolean iterateOnly, String parameter, Boolean value) {
		return scan(clazz, iterateOnly, createScanExpression(parameter, value));
	}

	public <T> List<T> query(Class<T> clazz, boolean iterateOnly, String parameter, Integer value) {
		return scan(clazz, iterateOnly, createScanExpression(parameter, value));
	}

	public <T> T scanOne(Class<T> clazz, String parameter, String value) {
		return scanOne(clazz, createScanExpression(parameter, value));
	}

	public <T> T scanOne(Class<T> clazz, String parameter, Integer value) {
		return scanOne(clazz, createScanExpression(parameter, value));
	}

	public <T> T get(Class<T> clazz, String parameter, String value) {
		return get(clazz, createScanExpression(parameter, value));
	}

	public <T> List<T> query(Class<T> clazz, String parameter, Boolean value) {
		return scan(clazz, createScanExpression(parameter, value));
	}

	public <T> T scanOne(Class<T> clazz, String parameter, Boolean value) {
		return scanOne(clazz, createScanExpression(parameter, value));
	}

	/**
	 * Uses an iterate-only scan, so returning the first element needs only the first page of
	 * matches; an empty result returns null.
	 */
	public <T> T get(Class<T> clazz, DynamoDBScanExpression scan) {
		List<T> list = scan(clazz, true, scan);
		Iterator<T> iter = list.iterator();
		if (iter.hasNext()) {
			return iter.next();
		}
		return null;
	}

	/**
	 * Loads by hash key only through mapper.load; exceptions are logged and then rethrown to the
	 * caller.
	 */
	public <T extends UniqueObject> T findById(Class<T> clazz, String id) {

		if (LOGGING) {
			log.info("ENTRY: findById(" + clazz.getSimpleName() + "," + id + ")");
		}

		try {
			synchronized (clientLock) {
				AmazonDynamoDBClient client = getClient();
				DynamoDBMapper mapper = new DynamoDBMapper(client);
				return mapper.load(clazz, id);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
			throw e;
		} finally {
			if (LOGGING) {
				log.info("COMPLETE: findById(" + clazz.getSimpleName() + "," + id + ")");
			}
		}
	}

	/**
	 * Returns the first item of an iterate-only query, or null when nothing matches.
	 */
	public <T> T queryOne(Class<T> clazz, DynamoDBQueryExpression<T> query) {
		List<T> list = query(clazz, true, query);
		Iterator<T> iter = list.iterator();
		if (iter.hasNext()) {
			return iter.next();
		}
		return null;
	}

	public <T> T scanOne(Class<T> clazz, DynamoDBScanExpression scan) {
		List<T> list = scan(clazz, true, scan);
		Iterator<T> iter = list.iterator();
		if (iter.hasNext()) {
			return iter.next();
		}
		return null;
	}

	public <T> List<T> scan(Class<T> clazz, DynamoDBScanExpression scan) {
		return scan(clazz, true, scan);
	}

	public <T> List<T> scan(Class<T> clazz, boolean iterateOnly) {
		return scan(clazz, iterateOnly, new DynamoDBScanExpression());
	}

	/**
	 * Both loading strategies use eventually consistent reads. With ITERATION_ONLY, further pages
	 * are fetched while the caller iterates, after this method has returned and released
	 * clientLock; with EAGER_LOADING the pages are loaded up front.
	 */
	public <T> List<T> query(Class<T> clazz, boolean iterateOnly, DynamoDBQueryExpression<T> query) {

		if (LOGGING) {
			log.info("ENTRY: query(" + clazz.getSimpleName() + "," + iterateOnly + "," + query + ")");
		}

		try {
			synchronized (clientLock) {
				AmazonDynamoDBClient client = getClient();
				DynamoDBMapperConfig.Builder builder = new DynamoDBMapperConfig.Builder();
				builder.setConsistentReads(ConsistentReads.EVENTUAL);
				if (iterateOnly) {
					builder.setPaginationLoadingStrategy(PaginationLoadingStrategy.ITERATION_ONLY);
				}
				else {
					builder.setPaginationLoadingStrategy(PaginationLoadingStrategy.EAGER_LOADING);
				}
				DynamoDBMapperConfig mapperConfig = builder.build();
				DynamoDBMapper mapper = new DynamoDBMapper(client, mapperConfig);
				List<T> list = mapper.query(clazz, query);
				// Only the eager case is copied, giving the caller a modifiable list; the
				// iterate-only list is returned as the mapper built it, so it stays lazy.
				if (!iterateOnly) {
					list = new Vector<T>(list); //Copy to a Vector
				}
				return list;
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
			throw e;
		} finally {
			if (LOGGING) {
				log.info("COMPLETE: query(" + clazz.getSimpleName() + "," + iterateOnly + "," + query + ")");
			}
		}
	}

	/**
	 * Query the database with the given filter expression
	 */
	public <T> List<T> scan(Class<T> clazz, boolean iterateOnly, DynamoDBScanExpression scan) {

		// Same steps as query, but a filter scan reads the whole table and applies the filter to
		// each item read.
		if (LOGGING) {
			log.info("ENTRY: query(" + clazz.getSimpleName() + "," + iterateOnly + "," + scan + ")");
		}

		try {
			synchronized (clientLock) {
				AmazonDynamoDBClient client = getClient();
				DynamoDBMapperConfig.Builder builder = new DynamoDBMapperConfig.Builder();
				builder.setConsistentReads(ConsistentReads.EVENTUAL);
				if (iterateOnly) {
					builder.setPaginationLoadingStrategy(PaginationLoadingStrategy.ITERATION_ONLY);
				}
				else {
					builder.setPaginationLoadingStrategy(PaginationLoadingStrategy.EAGER_LOADING);
				}
				DynamoDBMapperConfig mapperConfig = builder.build();
				DynamoDBMapper mapper = new DynamoDBMapper(client, mapperConfig);
				// A null expression becomes an empty one, which makes this an unfiltered
				// full-table scan.
				if (scan == null) {
					scan = new DynamoDBScanExpression();
				}
				List<T> list = mapper.scan(clazz, scan);
				if (!iterateOnly) {
					list = new Vector<T>(list); //Copy to a Vector
				}
				return list;
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
			throw e;
		} finally {
			if (LOGGING) {
				log.info("COMPLETE: query(" + clazz.getSimpleName() + "," + iterateOnly + "," + scan + ")");
			}
		}
	}

	/**
	 * Lazy iterator over every item of the mapped table, fetching pages as it advances.
	 */
	public <T> Iterator<T> getIterator(Class<T> clazz) {
		return scan(clazz, true).iterator();
	}

	/**
	 * putItem replaces the whole item for this app and parameter. A null value stores the item
	 * without a VALUE attribute, so a later getParameter for it returns null. Failures are logged,
	 * not thrown.
	 */
	public void putParameter(String appName, String parameter, String value) {
		try {
			synchronized (clientLock) {
				AmazonDynamoDBClient client = getClient();
				Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
				item.put(APP_KEY, new AttributeValue().withS(appName));
				item.put(PARAM_KEY, new AttributeValue().withS(parameter));
				if (value != null) {
					item.put(VALUE, new AttributeValue().withS(value));
				}

				PutItemRequest putItemRequest = new PutItemRequest().withTableName(CONFIG_TABLE).withItem(item);
				client.putItem(putItemRequest);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
		}
	}

	/**
	 * Saves the whole array in a single batchSave call, without splitting it by maxListSize; an
	 * empty array returns at once.
	 */
	public <T> void batchPersist(T[] u) {

		if (u.length == 0) {
			return;
		}

		try {
			synchronized (clientLock) {
				AmazonDynamoDBClient client = getClient();
				DynamoDBMapper mapper = new DynamoDBMapper(client);

				List<DynamoDBMapper.FailedBatch> failed = mapper.batchSave(u);
				// Only the first FailedBatch's exception is logged, and the count printed is
				// failed.size(), the number of failed batches.
				if (failed != null && failed.size() > 0) {
					FailedBatch fail = failed.get(0);
					log.log(Level.SEVERE, "Unable to save " + failed.size() + " items", fail.getException());
				}
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
		}
	}

	/**
	 * Chunk size for batchPersist(List), set once in the constructor and never below
	 * MIN_MAX_LIST_SIZE.
	 */
	private final int maxListSize;

	/**
	 * Saves the list in chunks of at most maxListSize. With 25 items and a size of 10, the loop
	 * saves n = 10, 10 and 5 at index 0, 10 and 20, then stops when index reaches 25.
	 */
	public <T> void batchPersist(List<T> u) {

		if (LOGGING) {
			log.info("batchPersist(" + ((u == null) ? u : (u.size() + "," + u.toString())) + ")");
		}

		if (u.isEmpty()) {
			return;
		}

		try {
			synchronized (clientLock) {
				AmazonDynamoDBClient client = getClient();
				DynamoDBMapper mapper = new DynamoDBMapper(client);

				//Break up the list into batches
				List<T> list = u;
				int index = 0;
				int length = u.size();
				Iterator<T> iter = u.iterator();
				if (LOGGING && (length > maxListSize)) {
					log.info("Persisting Large List of length: " + length);
				}
				do {
					int n = Math.min(maxListSize, length - index);
					// The copy is skipped only when the whole list fits in one chunk (index 0 and
					// n equal to length); that list is then passed to batchSave as is.
					if (index > 0 || n < length) {
						list = new Vector<T>(n);
						for (int i = 0; i < n; ++i) {
							// The one iterator is shared across chunks, so each chunk continues
							// where the previous one stopped.
							list.add(iter.next());
						}
					}
					if (LOGGING && (length > maxListSize)) {
						log.info("Persisting " + n + " items (" + index + "/" + length + ")");
					}
					List<DynamoDBMapper.FailedBatch> failed = mapper.batchSave(list);
					if (failed != null && failed.size() > 0) {
						FailedBatch fail = failed.get(0);
						log.log(Level.SEVERE, "Unable to save " + failed.size() + " items", fail.getException());
						// Stops at the first chunk with failures: earlier chunks stay saved and
						// later ones are never sent.
						return;
					}
					index += n;
				}
				while (index < length);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
		}
	}

	/**
	 * Returns the same object whether or not the save succeeded; a failure shows only as a SEVERE
	 * log entry.
	 */
	public <T> T persist(T u) {
		try {
			synchronized (clientLock) {
				AmazonDynamoDBClient client = getClient();
				DynamoDBMapper mapper = new DynamoDBMapper(client);
				mapper.save(u);
			}
			return u;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
			return u;
		}
	}

	/**
	 * Delegates to the chunked batchPersist(List), so large lists are split by maxListSize.
	 */
	public <T> void persist(List<T> list) {
		batchPersist(list);
	}

	public final static String ID = "ID";

	/**
	 * Builds a blank instance with only its id set as the hash key, then deletes every item that
	 * shares that hash key. newInstance needs an accessible no-argument constructor; a failure
	 * there is logged and nothing is deleted.
	 */
	public <T extends UniqueObject> void delete(Class<T> clazz, String id) {
		try {
			T o = clazz.newInstance();
			o.setId(id);
			DynamoDBQueryExpression<T> query = new DynamoDBQueryExpression<T>().withHashKeyValues(o);
			delete(clazz, query);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
		}
	}

	public <T> void delete(Class<T> clazz, DynamoDBQueryExpression<T> query) {

		if (LOGGING) {
			log.info("ENTRY: delete(" + clazz.getSimpleName() + "," + query + ")");
		}

		try {
			synchronized (clientLock) {
				AmazonDynamoDBClient client = getClient();
				DynamoDBMapperConfig.Builder builder = new DynamoDBMapperConfig.Builder();
				builder.setConsistentReads(ConsistentReads.EVENTUAL);
				builder.setPaginationLoadingStrategy(PaginationLoadingStrategy.ITERATION_ONLY);
				DynamoDBMapperConfig mapperConfig = builder.build();
				DynamoDBMapper mapper = new DynamoDBMapper(client, mapperConfig);
				// The iterate-only result is handed directly to batchDelete, which walks it and
				// fetches pages as it goes.
				List<T> list = mapper.query(clazz, query);
				mapper.batchDelete(list);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
		} finally {
			if (LOGGING) {
				log.info("COMPLETE: delete(" + clazz.getSimpleName() + "," + query + ")");
			}
		}
	}

	public <T> void delete(Class<T> clazz, DynamoDBScanExpression scan) {

		if (LOGGING) {
			log.info("ENTRY: delete(" + clazz.getSimpleName() + "," + scan + ")");
		}

		try {
			synchronized (clientLock) {
				AmazonDynamoDBClient client = getClient();
				DynamoDBMapperConfig.Builder builder = new DynamoDBMapperConfig.Builder();
				builder.setConsistentReads(ConsistentReads.EVENTUAL);
				builder.setPaginationLoadingStrategy(PaginationLoadingStrategy.ITERATION_ONLY);
				DynamoDBMapperConfig mapperConfig = builder.build();
				DynamoDBMapper mapper = new DynamoDBMapper(client, mapperConfig);
				// Same steps as the query-based delete, but the matches come from a filtered scan
				// of the whole table.
				List<T> list = mapper.scan(clazz, scan);
				mapper.batchDelete(list);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception", e);
		} finally {
			if (LOGGING) {
				log.info("COMPLETE: delete(" + clazz.getSimpleName() + "," + scan + ")");
			}
		}
	}

	/**
	 * Wraps each object's id as a string AttributeValue, keeping the collection's iteration order.
	 */
	public <T extends UniqueObject> List<AttributeValue> createIdListFromObjects(Collection<T> objects) {

		List<AttributeValue> list = new Vector();

		Iterator<T> iter = objects.iterator();

		while (iter.hasNext()) {
			list.add(new AttributeValue().withS(iter.next().getId()));
		}

		return list;
	}

	/**
	 * Same as createIdListFromObjects, but for ids that are already strings.
	 */
	public List<AttributeValue> createIdList(Collection<String> ids) {

		List<AttributeValue> list = new Vector();

		Iterator<String> iter = ids.iterator();

		while (iter.hasNext()) {
			list.add(new AttributeValue().withS(iter.next()));
		}

		return list;
	}

	/**
	 * The equality filter compares against a string attribute; the scan still reads every item and
	 * drops those that do not match.
	 */
	public DynamoDBScanExpression createScanExpression(String parameter, String value) {
		DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
		scanExpression.addFilterCondition(parameter,
				new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue().withS(value)));
		return scanExpression;
	}

	/**
	 * Compares against a number attribute by passing the value's decimal text, so 42 becomes N
	 * "42".
	 */
	public DynamoDBScanExpression createScanExpression(String parameter, Integer value) {
		DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
		scanExpression.addFilterCondition(parameter,
				new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue().withN(value.toString())));
		return scanExpression;
	}

	/**
	 * Booleans are matched as number attributes: true filters on N "1" and false on N "0".
	 */
	public DynamoDBScanExpression createScanExpression(String parameter, Boolean value) {
		DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
		scanExpression.addFilterCondition(parameter,
				new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue().withN(value ? "1" : "0")));
		return scanExpression;
	}
}

/*
 * Collects one column and value per addField into a single document, then inserts it into the
 * collection set through MongoQuery.
 */
package mongodb.query;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;

/**
 * Inserts one document, built from the column names and values given to insertFields.
 */
public class MongoInsertQuery extends MongoQuery {
	protected BasicDBObject insertFields = new BasicDBObject();

	public MongoInsertQuery() {
	}

	public void addField(String name, Object value) {
		// A repeated name overwrites the earlier value.
		insertFields.put(name, value);
	}

	@Override
	public String toMongoString() throws MongoBuilderFatalException {
		return "db." + this.collectionName + ".insert(" + this.insertFields + ")";
	}

	@Override
	public Object run(DB db) throws Exception {
		db.getCollection(this.collectionName).insert(this.insertFields);
		// The update count is always 1, one document per statement.
		return Integer.valueOf(1);
	}
}

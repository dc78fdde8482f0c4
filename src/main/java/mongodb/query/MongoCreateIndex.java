/*
 * Creates an index on a collection: setIndex stores the key and option documents, toMongoString
 * renders them as a shell ensureIndex call, and run issues the same ensureIndex through the
 * driver; before setIndex both are null and print as "null".
 */
package mongodb.query;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

public class MongoCreateIndex extends MongoQuery {
	private DBObject keys;
	private DBObject options;
	
	public MongoCreateIndex() {
		
	}
	
	@Override
	public String toMongoString() throws MongoBuilderFatalException {
		StringBuffer buf = new StringBuffer();

		buf.append("db.");
		buf.append(this.collectionName);
		buf.append(".");
		buf.append("ensureIndex(");
		buf.append(keys);
		buf.append(", ");
		buf.append(options);
		buf.append(")");
		
		return buf.toString();
	}
	
	@Override
	public Object run(DB db) throws Exception {
		DBCollection col = db.getCollection(this.collectionName);
		col.ensureIndex(this.keys, this.options);
		
		// No result value is produced, so callers always get null.
		return null;
	}

	public void setIndex(DBObject keys, DBObject options) {
		this.keys = keys;
		this.options = options;
		
	}

}

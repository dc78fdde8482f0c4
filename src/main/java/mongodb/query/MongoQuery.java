/*
 * Carries the parts of a find that MongoBuilder fills in. run opens the cursor with the filter and
 * projection, then adds sort, skip and limit; toMongoString prints the same operation for debug
 * output. The relation tells the server connection which document fields become which columns, and
 * in what order.
 */
package mongodb.query;

import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import unity.engine.Relation;

/**
 * A find on one collection with a filter, a projection, a sort and a limit. It is also the base of
 * the other statements, which override toMongoString and run.
 */
public class MongoQuery {
	/**
	 * Protected so that the write statements can name their collection through the same setter.
	 */
	protected String collectionName;
	private DBObject filter;
	private DBObject projection;
	private DBObject sort;
	/**
	 * A limit or skip of 0 means none, and it is then left out of both run and toMongoString.
	 */
	private int limit;
	private int skip;
	private Relation relation;

	public MongoQuery() {
	}

	public void setCollectionName(String name) {
		this.collectionName = name;
	}

	public void setFilter(DBObject filter) {
		this.filter = filter;
	}

	public void setProjection(DBObject projection) {
		this.projection = projection;
	}

	public void setSort(DBObject sort) {
		this.sort = sort;
	}

	public void setLimit(int limit, int skip) {
		this.limit = limit;
		this.skip = skip;
	}

	/** Caps the number of documents, as Statement.setMaxRows asks. */
	public void setMaxRows(int max) {
		// A limit of 0 means none, so it takes max; a limit that is set can only shrink. Limit 5
		// with max 10 stays 5, and limit 20 becomes 10.
		if (limit == 0 || limit > max)
			limit = max;
	}

	/** The columns of the result, in projection order. */
	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	/**
	 * The query as the mongo shell writes it, for example
	 * db.items.find({ "price" : { "$gt" : 5}}, { "name" : 1}).sort({ "name" : 1}).limit(2)
	 */
	public String toMongoString() throws MongoBuilderFatalException {
		if (collectionName == null)
			throw new MongoBuilderFatalException("No collection given.");
		StringBuffer buf = new StringBuffer();
		buf.append("db.").append(collectionName).append(".find(");
		// A missing filter prints as an empty document.
		buf.append(filter == null ? "{ }" : filter.toString());
		if (projection != null)
			buf.append(", ").append(projection);
		buf.append(")");
		if (sort != null)
			buf.append(".sort(").append(sort).append(")");
		if (skip > 0)
			buf.append(".skip(").append(skip).append(")");
		if (limit > 0)
			buf.append(".limit(").append(limit).append(")");
		return buf.toString();
	}

	/** Runs the find and returns its cursor. */
	public Object run(DB db) throws Exception {
		DBCursor cursor = db.getCollection(collectionName).find(filter, projection);
		// Sort, skip and limit are set on the cursor before anything reads from it.
		if (sort != null)
			cursor.sort(sort);
		if (skip > 0)
			cursor.skip(skip);
		if (limit > 0)
			cursor.limit(limit);
		return cursor;
	}

	public String toString() {
		try {
			return toMongoString();
		} catch (MongoBuilderFatalException e) {
			// toString does not throw, so a query without a collection prints its error text
			// instead.
			return e.getMessage();
		}
	}
}

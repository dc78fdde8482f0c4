/*
 * Translates a logical query tree into a MongoQuery. Insert, upsert and index roots are recognised
 * by their numeric node type and built directly. Any other root is walked down its single-child
 * chain to the table, and each node fills one part of the find on the way back up. Any node,
 * condition or value kind not listed raises MongoBuilderFatalException, so nothing runs
 * half-translated.
 */
package mongodb.query;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.annotation.SourceField;
import unity.engine.Relation;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQCreateIndexNode;
import unity.query.LQExprNode;
import unity.query.LQInsertNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.query.LQUpsertNode;
import unity.util.StringFunc;

/**
 * MongoBuilder builds a MongoQuery from a logical query tree: a SELECT on one collection becomes
 * a find, and the plans of INSERT, UPSERT and CREATE INDEX become an insert, a save and an
 * ensureIndex.
 */
public class MongoBuilder {
	private LQNode startNode;
	/** The outermost projection, the one that gives the result's columns. */
	private LQProjNode firstProj;

	/**
	 * Create a new builder for every statement, because firstProj is kept from one walk to the
	 * next.
	 */
	public MongoBuilder(LQNode startNode) {
		this.startNode = startNode;
	}

	/**
	 * Convert the logical tree into a MongoQuery.
	 */
	public MongoQuery toQuery() throws SQLException {
		// Write statements bypass the walk, because their root node carries the target table and
		// the values.
		switch (startNode.getType()) {
			case 22:	// insert
				return buildInsert((LQInsertNode) startNode, new MongoInsertQuery());
			case 25:	// upsert
				return buildInsert((LQUpsertNode) startNode, new MongoUpsertQuery());
			case 51:	// create index
				return buildIndex((LQCreateIndexNode) startNode);
		}
		MongoQuery query = new MongoQuery();
		processNode(query, startNode);
		// A tree with no projection node, such as a bare table, is rejected.
		if (firstProj == null)
			throw new MongoBuilderFatalException("A query needs a projection.");
		return query;
	}

	/**
	 * Walks the chain from the root down to the collection, then builds each operation on the way
	 * back up.
	 */
	private void processNode(MongoQuery query, LQNode node) throws SQLException {
		// The first projection met going down is the outermost one. Projections nested below it
		// are passed over in the switch.
		if (node.getType() == 1 && firstProj == null)		// projection
			firstProj = (LQProjNode) node;
		// A join or any other node with two children has no single-collection find, so it is
		// refused.
		if (node.getNumChildren() > 1)
			throw new MongoBuilderFatalException("Only queries on one collection are supported: " + node);
		// Recursing before the switch builds the deepest node first. For Projection over Selection
		// over Table, the table sets the collection, then the selection sets the filter, then the
		// projection sets the fields.
		if (node.getNumChildren() > 0)
			processNode(query, node.getChild());

		switch (node.getType()) {
			case 1:		// projection
				if (node == firstProj)
					buildProjection((LQProjNode) node, query);
				break;
			case 2:		// selection
				query.setFilter(buildCondition(((LQSelNode) node).getCondition()));
				break;
			case 4:		// order by
				buildOrderBy((LQOrderByNode) node, query);
				break;
			case 18:	// limit
				LQLimitNode limit = (LQLimitNode) node;
				// getStart becomes the skip, so a count of 10 with start 20 gives
				// .skip(20).limit(10).
				query.setLimit(limit.getCount(), limit.getStart());
				if (limit.getCount() == 0)		// MongoDB reads a limit of 0 as none: match no document
					query.setFilter(new BasicDBObject("_id", new BasicDBObject("$in", new BasicDBList())));
				break;
			case 6:		// table
				GQTableRef table = (GQTableRef) node.getContent();
				// The collection is the table name as the schema stores it.
				query.setCollectionName(table.getTable().getTableName());
				break;
			default:
				throw new MongoBuilderFatalException("Operation not supported by the MongoDB driver: " + node);
		}
	}

	/**
	 * The projected fields, each a field reference or an alias of one, give the find's field list
	 * and the result's columns.
	 */
	private void buildProjection(LQProjNode node, MongoQuery query) throws SQLException {
		BasicDBObject fields = new BasicDBObject();
		Relation r = new Relation();
		for (LQExprNode expr : node.getExpressions()) {
			// The alias is unwrapped so its field names the find key, while the attribute still
			// comes from the whole expression.
			LQNode e = expr.getType() == 103 ? expr.getChild(0) : expr;		// alias
			if (e.getType() != 100)		// field
				throw new MongoBuilderFatalException("Expressions in projection are not supported: " + expr);
			// SELECT name, price gives the field list {name: 1, price: 1}, and then _id: 0 is
			// added.
			fields.put(fieldName(e), 1);
			r.addAttribute(expr.toAttribute());
		}
		// _id comes back unless it is excluded.
		if (!fields.containsField("_id"))
			fields.put("_id", 0);
		query.setProjection(fields);
		// The relation lists columns in SELECT order, and ServerConnection.next fills tuples in
		// that order.
		query.setRelation(r);
	}

	private BasicDBObject buildCondition(LQNode node) throws SQLException {
		switch (node.getType()) {
			case 111:	// AND
			case 110:	// OR
				// Operands are translated recursively, so (a = 1 OR b = 2) AND c > 3 becomes
				// {$and: [{$or: [{a: 1}, {b: 2}]}, {c: {$gt: 3}}]}.
				BasicDBList list = new BasicDBList();
				for (int i = 0; i < node.getNumChildren(); i++)
					list.add(buildCondition(node.getChild(i)));
				return new BasicDBObject(node.getType() == 111 ? "$and" : "$or", list);
			case 114:	// comparison
				String op = (String) node.getContent();
				LQNode field = node.getChild(0);
				LQNode value = node.getChild(1);
				if (field.getType() != 100 && value != null && value.getType() == 100) {
					// constant first: 5 < price is price > 5
					field = value;
					value = node.getChild(0);
					// Mirroring swaps every < for > and back, so 5 <= price becomes price >= 5.
					op = op.startsWith("<") ? op.replace('<', '>') : op.startsWith(">") ? op.replace('>', '<') : op;
				}
				// After the swap, the left side must be a field and the right side a value. Two
				// fields, or a field with nothing, is refused.
				if (field.getType() != 100 || value == null)
					throw new MongoBuilderFatalException("Condition not supported: " + node);
				// The position in this list picks the MongoDB operator below. = is position 0 and
				// needs no operator.
				int i = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=").indexOf(op);
				if (i < 0)
					throw new MongoBuilderFatalException("Operator " + op + " is not supported.");
				Object v = value(value);
				String[] mongoOps = {null, "$ne", "$ne", "$lt", "$gt", "$lte", "$gte"};
				// price >= 5 is position 6 and gives {price: {$gte: 5}}, while name = 'pen' gives
				// {name: "pen"}.
				return new BasicDBObject(fieldName(field), i == 0 ? v : new BasicDBObject(mongoOps[i], v));
			default:
				throw new MongoBuilderFatalException("Condition not supported: " + node);
		}
	}

	private void buildOrderBy(LQOrderByNode node, MongoQuery query) throws SQLException {
		BasicDBObject sort = new BasicDBObject();
		for (int i = 0; i < node.getOrderNumChildren(); i++) {
			LQNode child = node.getOrderChild(i);
			if (child.getType() != 100)		// field
				throw new MongoBuilderFatalException("ORDER BY supports fields only: " + child);
			// Any direction other than DESC sorts ascending. BasicDBObject keeps insertion order,
			// so ORDER BY a DESC, b gives {a: -1, b: 1} with a as the main key.
			sort.put(fieldName(child), node.getDirection(i).equals("DESC") ? -1 : 1);
		}
		query.setSort(sort);
	}

	private MongoQuery buildInsert(LQInsertNode node, MongoInsertQuery query) throws SQLException {
		// The target is the bare collection name, so any qualifier written before it in the SQL is
		// dropped.
		query.setCollectionName(collection(node.getSourceTable().getTable().getTableName()));
		ArrayList<GQFieldRef> fields = node.getFields();
		ArrayList<LQExprNode> values = node.getValues();
		// Values are paired with columns by position.
		if (values.size() == 0 || fields.size() != values.size())
			throw new MongoBuilderFatalException("An INSERT on MongoDB needs a column list and a value for each column.");
		for (int i = 0; i < fields.size(); i++)
			query.addField(fields.get(i).getField().getColumnName(), value(values.get(i)));
		return query;
	}

	private MongoQuery buildIndex(LQCreateIndexNode node) throws SQLException {
		MongoCreateIndex query = new MongoCreateIndex();
		query.setCollectionName(collection(node.getTableName()));
		BasicDBObject keys = new BasicDBObject();
		for (int i = 0; i < node.getFields().size(); i++)
			keys.put(StringFunc.removeQuotes(node.getFields().get(i).getContent().toString()), node.getOrders().get(i).equals("DESC") ? -1 : 1);
		// The SQL index name is passed on, so MongoDB uses it instead of generating one.
		BasicDBObject options = new BasicDBObject("name", node.getIndexName());
		if (node.isUnique())
			options.put("unique", true);
		query.setIndex(keys, options);
		return query;
	}

	/** The collection of a table name as written: its last part, without quotes. */
	private static String collection(String name) {
		String[] parts = StringFunc.divideId(name);
		return StringFunc.removeQuotes(parts[parts.length - 1]);
	}

	private static String fieldName(LQNode node) {
		// The node's content must be a field reference. Quotes around the column name are removed
		// so that the document key matches.
		SourceField f = ((GQFieldRef) node.getContent()).getField();
		return StringFunc.removeQuotes(f.getColumnName());
	}

	/**
	 * The value of a constant or a bound parameter, as MongoDB stores it.
	 */
	private static Object value(LQNode node) throws SQLException {
		Object v = node.getContent();
		switch (node.getType()) {
			case 104:	// integer
			case 105:	// decimal
			case 107:	// boolean
			case 106:	// NULL
				// Integers, decimals, booleans and null keep their parsed value, subject to the
				// number conversion at the end.
				break;
			case 127:	// string
				// The outer quotes are removed and each doubled quote becomes one, so 'it''s' is
				// stored as it's.
				v = StringFunc.removeQuotes(v.toString()).replace("''", "'");
				break;
			case 140:	// date
			case 141:	// time
			case 142:	// timestamp
				if (v == null)		// the literal text when it is no valid date
					v = StringFunc.removeQuotes((String) node.getReference());
				break;
			case 128:	// parameter
				if (v instanceof Array)
					v = Arrays.asList((Object[]) ((Array) v).getArray());
				break;
			default:
				throw new MongoBuilderFatalException("Value not supported: " + node);
		}
		// BigDecimal and the like have no BSON form.
		if (v instanceof Number && !(v instanceof Integer || v instanceof Long || v instanceof Double))
			v = ((Number) v).doubleValue();
		return v;
	}
}

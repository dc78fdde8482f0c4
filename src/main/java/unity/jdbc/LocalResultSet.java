/*
 * Serves a fixed list of rows, each a list of column values, through the ResultSetImpl cursor.
 * next copies the row at the current index into the shared tuple and advances. copy shares the row
 * list and relation, so the query cache can hand out independent cursors over one stored result.
 */
package unity.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.generic.jdbc.ResultSetImpl;

/**
 * A result set over rows held in memory.
 */
public class LocalResultSet extends ResultSetImpl {

	private ArrayList<ArrayList<Object>> rows;

	public LocalResultSet(ArrayList<ArrayList<Object>> rows, String[] names, ArrayList<SourceField> headers) {
		this(rows, relation(names, headers));
	}

	public LocalResultSet(ArrayList<ArrayList<Object>> rows, Relation relation) {
		super(relation);
		this.rows = rows;
	}

	private static Relation relation(String[] names, ArrayList<SourceField> headers) {
		Relation r = new Relation();
		for (int i = 0; i < names.length; i++) {
			r.addAttribute(new Attribute(names[i], headers.get(i).getDataType(), headers.get(i).getColumnSize()));
		}
		return r;
	}

	/**
	 * A new cursor over the same rows (for the query cache).
	 */
	LocalResultSet copy() {
		return new LocalResultSet(rows, relation);
	}

	@Override
	public boolean next() throws SQLException {
		if (closed || row >= rows.size()) {
			return false;
		}
		// Post-increment reads the current row and then moves on; a closed set or an exhausted
		// list returns false.
		tuple.setValues(rows.get(row++).toArray());
		return true;
	}
}

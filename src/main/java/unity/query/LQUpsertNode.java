/*
 * Adds to the insert node an UPDATE of the same row: fields and values are read pairwise by index,
 * key columns going to WHERE and the rest to SET.
 */
package unity.query;

import java.util.ArrayList;

import unity.annotation.SourceField;
import unity.annotation.SourceKey;

/**
 * UPSERT INTO a table: update the row with the same primary key, else insert it.
 */
public class LQUpsertNode extends LQInsertNode {
    private static final long serialVersionUID = 1L;

    public LQUpsertNode()
    {
        super();
        type = 25;
    }

    protected String getKeyword() { return "UPSERT INTO "; }

    /**
     * The UPDATE of the row with the same primary key (all fields are the key when the table has
     * none); the driver inserts the row when this changes none.
     */
    public String generateUpdateSQL()
    {
        SourceKey pk = getSourceTable().getTable().getPrimaryKey();
        StringBuilder set = new StringBuilder(), where = new StringBuilder();
        ArrayList<GQFieldRef> fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            SourceField f = fields.get(i).getField();
            // With no primary key, or an empty one, every field counts as key; otherwise a field
            // is key when its column name equals a key column's name.
            boolean key = pk == null || pk.getFields().isEmpty();
            for (int k = 0; !key && k < pk.getFields().size(); k++)
                key = pk.getFields().get(k).getColumnName().equals(f.getColumnName());
            // E.g. key id and field name with values 1 and 'a' give UPDATE t SET name = 'a' WHERE
            // id = 1.
            String sql = f.getSQLColumnName() + " = " + getValues().get(i).generateSQL();
            if (!key)
                set.append(set.length() > 0 ? ", " : "").append(sql);
            else
                where.append(where.length() > 0 ? " AND " : "").append(sql);
        }
        // With only key fields the row is set to what it is.
        return "UPDATE " + getSourceTable().getTableNameOptionalSchema() + " SET "
                + (set.length() > 0 ? set : where.toString().replace(" AND ", ", ")) + " WHERE " + where;
    }
}

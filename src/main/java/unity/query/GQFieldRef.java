/*
 * Holds one field reference of a global query: the source field, the name it goes by, its table,
 * and a free reference object for aliases, parameters and similar entries. toString and
 * getFullName build the printed name from these, and prefer the field's column name whenever a
 * field is set.
 */
package unity.query;

import java.io.Serializable;

import unity.annotation.SourceField;

/**
 * A field as referenced by a global query: its source field, the name it goes by in the query
 * (its alias when it has one) and its table. A field reference with no field stands for an alias,
 * a parameter ("?1") or a "table.*" list; getReference then holds what it stands for.
 */
public class GQFieldRef implements Serializable {
    private static final long serialVersionUID = 1L;

    private SourceField field;
    private String name;
    private GQTableRef table;
    /**
     * Set only through setReference; the main constructor leaves it null, and the copy constructor
     * carries it over.
     */
    private Object reference;

    public GQFieldRef(SourceField f, String name, GQTableRef table)
    {
        this.field = f;
        this.name = name;
        this.table = table;
    }

    public GQFieldRef(GQFieldRef copy)
    {
        // The copy points to the same field, table and reference objects, so only the wrapper is
        // new.
        this(copy.field, copy.name, copy.table);
        this.reference = copy.reference;
    }

    public SourceField getField() { return field; }

    public String getName() { return name; }

    public GQTableRef getTable() { return table; }

    public Object getReference() { return reference; }

    public void setReference(Object reference) { this.reference = reference; }

    /**
     * Sets the name that the field goes by in the query.
     */
    public void setReferenceName(String name) { this.name = name; }

    /**
     * The table's name in the query and the field's column name, "o.amount".
     */
    public String getFullName()
    {
        if (table == null)
            return toString();
        return table.getName() + '.' + toString();
    }

    public String toString()
    {
        // With a field set, the column name wins, so setReferenceName changes getName but not
        // toString.
        return field != null ? field.getColumnName() : name;
    }
}

/*
 * Holds one row's values in an array indexed by the positions of its relation's attributes; the
 * array is sized once, from the relation given at construction.
 */
package unity.engine;

/**
 * One row of values over a relation.
 */
public class Tuple {
    private Relation relation;
    private Object[] values;

    public Tuple(Relation relation) {
        this.relation = relation;
        // A null relation gives an empty array, so any index then throws.
        this.values = new Object[relation == null ? 0 : relation.getNumAttributes()];
    }

    public Relation getRelation() { return relation; }

    public Object getObject(int i) { return values[i]; }

    public String getString(int i) {
        return values[i] == null ? null : values[i].toString();
    }

    public void setObject(int i, Object value) { values[i] = value; }

    public Object[] getValues() { return values; }

    public void setValues(Object[] values) { this.values = values; }

}

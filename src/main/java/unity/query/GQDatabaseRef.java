/*
 * Wraps an annotated source database with a display name. Equality and hashing go by the identity
 * of the wrapped database object, so refs made separately for one source collapse in sets and maps
 * whatever their names.
 */
package unity.query;

import java.io.Serializable;

import unity.annotation.AnnotatedSourceDatabase;

/**
 * A source database as referenced by a global query. Two references are equal when they name the
 * same source database object, so each source counts once in a set of references.
 */
public class GQDatabaseRef implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The federating engine itself: a subtree that spans sources or that its source cannot run.
     */
    public static final GQDatabaseRef PELVELIN_DBREF = new GQDatabaseRef(null, "unity");

    private AnnotatedSourceDatabase database;
    private String name;

    public GQDatabaseRef(AnnotatedSourceDatabase db, String name)
    {
        this.database = db;
        this.name = name;
    }

    public AnnotatedSourceDatabase getDatabase() { return database; }

    public String getName() { return name; }

    public boolean equals(Object o)
    {
        if (!(o instanceof GQDatabaseRef))
            return false;
        GQDatabaseRef r = (GQDatabaseRef) o;
        // A ref with a null database equals only the same object, so two refs built with null and
        // the same name are still different.
        if (database == null || r.database == null)
            return this == r;
        return database == r.database;
    }

    public int hashCode()
    {
        // Hashing follows the same identity as equals, so refs to one database object share a
        // hash.
        return database == null ? System.identityHashCode(this) : System.identityHashCode(database);
    }

    public String toString() { return name; }
}

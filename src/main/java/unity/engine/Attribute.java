/*
 * Describes a relation column and converts type names to java.sql.Types codes. getType reads SQL
 * type names, getTypeByXSDType reads XML Schema names, getTypeName reverses a code through
 * JDBCType, and isNumberType classifies codes. Unknown input maps to VARCHAR, or to "OTHER" for a
 * name.
 */
package unity.engine;

import java.io.Serializable;
import java.sql.JDBCType;
import java.sql.Types;

import unity.query.GQFieldRef;

/**
 * A column of a relation: its name, java.sql.Types code, length and the field reference of the
 * query that it holds (null when none).
 */
public class Attribute implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int type;
    private int length;
    /**
     * Null when the column holds no field of the query.
     */
    private GQFieldRef reference;

    public Attribute(String name, int type, int length) {
        this(name, type, length, null);
    }

    public Attribute(String name, int type, int length, GQFieldRef reference) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.reference = reference;
    }

    public String getName() { return name; }

    public int getType() { return type; }

    public int getLength() { return length; }

    public GQFieldRef getReference() { return reference; }

    /**
     * The java.sql.Types code of an SQL type name (VARCHAR for an unknown name).
     */
    public static int getType(String typeName) {
        if (typeName == null)
            return Types.VARCHAR;
        // "numeric(10,2)" becomes "NUMERIC", and the JDBCType lookup then gives Types.NUMERIC. A
        // "(" at position 0 is not stripped.
        String t = typeName.trim().toUpperCase();
        int paren = t.indexOf('(');
        if (paren > 0)
            t = t.substring(0, paren).trim();
        switch (t) {
            case "INT": return Types.INTEGER;
            case "TEXT": case "CLOB": return Types.LONGVARCHAR;
            case "STRING": case "CHARACTER VARYING": case "VARCHAR2": return Types.VARCHAR;
            case "CHARACTER": return Types.CHAR;
            case "DOUBLE PRECISION": return Types.DOUBLE;
            case "BOOL": return Types.BOOLEAN;
            case "DATETIME": return Types.TIMESTAMP;
            default:
                try {
                    // Names outside the aliases must match a JDBCType constant once spaces become
                    // underscores. Any other name falls back to VARCHAR.
                    return JDBCType.valueOf(t.replace(' ', '_')).getVendorTypeNumber();
                } catch (IllegalArgumentException e) {
                    return Types.VARCHAR;
                }
        }
    }

    /**
     * The java.sql.Types code of an XML Schema type such as xsd:integer (VARCHAR when unknown).
     */
    public static int getTypeByXSDType(String xsdType) {
        if (xsdType == null)
            return Types.VARCHAR;
        // Everything up to the first colon is dropped. With no colon indexOf returns -1, so the
        // whole string is kept. Matching is case-sensitive, so "dateTime" matches and "datetime"
        // gives VARCHAR.
        String t = xsdType.substring(xsdType.indexOf(':') + 1);
        switch (t) {
            case "int": case "integer": case "short": return Types.INTEGER;
            case "long": return Types.BIGINT;
            case "boolean": return Types.BOOLEAN;
            case "decimal": return Types.DECIMAL;
            case "float": case "double": return Types.DOUBLE;
            case "date": return Types.DATE;
            case "time": return Types.TIME;
            case "dateTime": return Types.TIMESTAMP;
            default: return Types.VARCHAR;
        }
    }

    public static String getTypeName(int type) {
        try {
            // JDBCType.valueOf throws IllegalArgumentException for a code that no constant has,
            // and such codes are named "OTHER".
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }

    public static boolean isNumberType(int type) {
        // BIT and BOOLEAN are not counted as numbers.
        switch (type) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }
}

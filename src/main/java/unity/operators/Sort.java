/*
 * Reads and buffers every input row together with its evaluated order keys during init, sorts
 * them, then hands the rows out in order. The static compare is the shared value comparison that
 * GroupBy also uses for MIN and MAX. It aligns numbers of any Java type, compares dates by
 * instant, and reads a string as the other side's type when that side is not a string.
 */
package unity.operators;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LQExprNode;

/**
 * Orders the rows of its input by expressions, each ascending or descending; NULL sorts lowest.
 */
public class Sort extends Operator {
    private ArrayList<LQExprNode> orders;
    private boolean[] descending;
    /**
     * Each entry is {row values, order keys}, so the sort keys are evaluated once per row.
     */
    private ArrayList<Object[][]> rows;
    private int pos;

    public Sort(Operator input, ArrayList<LQExprNode> orders, boolean[] descending) {
        this.input = new Operator[] { input };
        this.orders = orders;
        this.descending = descending;
        this.outputRelation = input.getOutputRelation();
    }

    public void init() throws SQLException {
        super.init();
        outputRelation = input[0].getOutputRelation();
        rows = new ArrayList<Object[][]>();
        Tuple t = new Tuple(outputRelation);
        while (input[0].next(t)) {
            Object[] keys = new Object[orders.size()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = orders.get(i).evaluate(t, outputRelation);
            }
            // The tuple is reused for each input row, so its values are cloned.
            rows.add(new Object[][] { t.getValues().clone(), keys });
        }
        // Collections.sort is stable, so rows with equal keys keep their input order.
        Collections.sort(rows, new Comparator<Object[][]>() {
            public int compare(Object[][] a, Object[][] b) {
                for (int i = 0; i < descending.length; i++) {
                    int c = compareNullsLow(a[1][i], b[1][i]);
                    if (c != 0) {
                        // Descending negates the whole comparison, so NULLs, lowest when
                        // ascending, come last.
                        return descending[i] ? -c : c;
                    }
                }
                return 0;
            }
        });
        pos = 0;
        rowsOutput = 0;
    }

    public boolean next(Tuple t) throws SQLException {
        if (pos >= rows.size()) {
            return false;
        }
        Object[] v = rows.get(pos++)[0];
        System.arraycopy(v, 0, t.getValues(), 0, v.length);
        rowsOutput++;
        return true;
    }

    static int compareNullsLow(Object a, Object b) {
        if (a == null || b == null) {
            // One null sorts below any value; two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /**
     * Compares two non-null SQL values: numbers by value, dates and times, booleans, and text;
     * a string compared with a number or a date is read as one.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compare(Object a, Object b) {
        if (a instanceof String && !(b instanceof String)) {
            // Swapping puts the non-string first and negating keeps the order right, so only the
            // case where b is the string needs converting.
            return -compare(b, a);
        }
        try {
            if (b instanceof String && !(a instanceof String)) {
                b = convert(a, ((String) b).trim());
            }
        } catch (IllegalArgumentException e) {
            // When the string does not parse as a's type, the two are compared as text; e.g. 5
            // against "abc" compares "5" with "abc".
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Number && b instanceof Number) {
            // Example: Integer 10 against "9" becomes 10 against BigDecimal 9 and gives a positive
            // result.
            return Distinct.toDecimal((Number) a).compareTo(Distinct.toDecimal((Number) b));
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * A string read as a value of a's type (a number, date, time, timestamp or boolean).
     */
    private static Object convert(Object a, String s) {
        if (a instanceof Number) {
            return new java.math.BigDecimal(s);
        }
        // java.sql.Date and Time are tested before java.util.Date because both are subclasses of
        // it; any other date reads the string as a Timestamp.
        if (a instanceof java.sql.Date) {
            return java.sql.Date.valueOf(s);
        }
        if (a instanceof java.sql.Time) {
            return java.sql.Time.valueOf(s);
        }
        if (a instanceof java.util.Date) {
            return Timestamp.valueOf(s);
        }
        return a instanceof Boolean ? Boolean.valueOf(s) : s;
    }
}

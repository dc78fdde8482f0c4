/*
 * Drops duplicate rows by remembering a key for each row passed on. It also offers key and
 * toDecimal to other operators, so that grouping, set operations and sorting treat numbers of
 * different Java types as equal values.
 */
package unity.operators;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unity.engine.Tuple;

/**
 * Passes on each distinct row of its input once, in the order first seen.
 */
public class Distinct extends Operator {
    private HashSet<List<Object>> seen;

    public Distinct(Operator input) {
        this.input = new Operator[] { input };
        this.outputRelation = input.getOutputRelation();
    }

    public void init() throws SQLException {
        super.init();
        outputRelation = input[0].getOutputRelation();
        seen = new HashSet<List<Object>>();
        rowsOutput = 0;
    }

    public boolean next(Tuple t) throws SQLException {
        while (input[0].next(t)) {
            // add returns false for a key already held, so a repeat is skipped and the loop reads
            // on.
            if (seen.add(key(t.getValues()))) {
                rowsOutput++;
                return true;
            }
        }
        return false;
    }

    /**
     * A row's values as a key that is equal for equal SQL values: numbers of any Java type
     * compare by value.
     */
    public static List<Object> key(Object[] values) {
        ArrayList<Object> key = new ArrayList<Object>(values.length);
        for (Object v : values) {
            // Numbers become BigDecimal without trailing zeros: Integer 5, Long 5, Double 5.0 and
            // BigDecimal 5.00 all give 5 and so the same key.
            key.add(v instanceof Number ? toDecimal((Number) v).stripTrailingZeros() : v);
        }
        return key;
    }

    static BigDecimal toDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        // valueOf goes through the double's decimal text, so 0.1 stays 0.1 rather than its exact
        // binary expansion.
        if (n instanceof Double || n instanceof Float) {
            return BigDecimal.valueOf(n.doubleValue());
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        return BigDecimal.valueOf(n.longValue());
    }
}

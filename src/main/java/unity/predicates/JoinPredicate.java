/*
 * Decides whether a joined row passes a join by evaluating an LQCondNode over it; a predicate
 * built without a condition passes every row.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LQCondNode;

/**
 * The condition that pairs rows of a join, evaluated over the joined row (left's columns then
 * right's). With no condition every pair matches (a cross product).
 */
public class JoinPredicate {
    private LQCondNode condition;

    public JoinPredicate() {
    }

    public JoinPredicate(LQCondNode condition) {
        this.condition = condition;
    }

    /**
     * Whether the joined row matches: only a true condition does (unknown does not).
     */
    public boolean matches(Tuple joined, Relation r) throws SQLException {
        // Only Boolean.TRUE matches, so a condition that evaluates to false or null rejects the
        // pair.
        return condition == null || Boolean.TRUE.equals(condition.evaluate(joined, r));
    }
}

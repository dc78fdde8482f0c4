package unity.query;

/**
 * Marker for logical query tree classes; the type codes are written as literals with a comment.
 */
public interface LQTreeConstants {
}

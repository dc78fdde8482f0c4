/*
 * Declares no state beyond its serial version, so every instance is alike.
 */
package unity.query;

import java.io.Serializable;

/**
 * A table's node in the query hypergraph; GQTableRef keeps one when set.
 */
public class HGNode implements Serializable {
    private static final long serialVersionUID = 1L;
}

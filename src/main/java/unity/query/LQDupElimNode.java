package unity.query;

/**
 * Removes duplicate rows of its child (DISTINCT).
 */
public class LQDupElimNode extends LQNode {
    private static final long serialVersionUID = 1L;

    public LQDupElimNode()
    {
        super();
        type = 16;
    }

    public String generateSQL()
    {
        return generateSelectSQL();
    }

    public String toString() { return "DISTINCT"; }
}

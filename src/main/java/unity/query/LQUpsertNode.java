package unity.query;

/**
 * UPSERT INTO a table: update the row with the same primary key, else insert it.
 */
public class LQUpsertNode extends LQInsertNode {
    private static final long serialVersionUID = 1L;

    public LQUpsertNode()
    {
        super();
        type = 25;
    }

    protected String getKeyword() { return "UPSERT INTO "; }
}

package unity.query;

import unity.jdbc.UnityDriver;

/**
 * a class for executing a specific local query inside of a new thread of
 * execution.
 */
public class QueryThread implements Runnable
{
    private LocalQuery localquery;
    // the global query that is responsible for this local query
    // this is needed for gaining access to the database connection
    private GlobalQuery gq;

    public QueryThread(LocalQuery q, GlobalQuery g)
    {
        localquery = q;
        gq = g;
    }

    public void run()
    {
        if (UnityDriver.DEBUG)
            System.out.println("Started local query: " + localquery.getSQLQueryString());
        try {
            long start = System.currentTimeMillis();
            // The connection comes from the owning global query.
            localquery.execute(gq.getConnection());
            // Timing is only taken when execution succeeds.
            long end = System.currentTimeMillis();

            if (UnityDriver.DEBUG)
                System.out.println("Finished query in time: " + (end - start) + "\n\t" +
                        localquery.getSQLQueryString());
        }
        catch (Exception e) {
            // Exceptions are not rethrown. The message, an i18n prefix plus the exception text, is
            // recorded on the local query for the caller to check.
            localquery.setErrorMessage(UnityDriver.i18n.getString("Evaluator.QueryError") + e);
        }
    }
}

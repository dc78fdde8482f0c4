package unity.query;

import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * this class parses out and contains information from LIMIT clauses in
 * global SQL statements.
 */
public class LimitInfo
{
    /**
     * Without a LIMIT, all fields keep their defaults of false and 0.
     */
    public boolean hasLimit;
    public boolean hasOffset;
    public int startRow;
    public int rowCount;


    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        if (hasLimit) {
            sb.append("LIMIT ");
            sb.append(rowCount);
            if (hasOffset) {
                sb.append(" OFFSET ");
                sb.append(startRow);
            }
        }

        return sb.toString();
    }

    public static LimitInfo parse(String sql) throws SQLException
    {
        LimitInfo li = new LimitInfo();

        try {
            // Upper-casing lets the keywords match in any case.
            String buf = sql.toUpperCase();
            int lim = clauseStart(buf);

            if (lim > 0) {
                int end = buf.length();
                // A trailing semicolon is dropped so the final number parses.
                if (buf.charAt(buf.length()-1) == ';') end--;
                String lc = buf.substring(lim, end);
                StringTokenizer st = new StringTokenizer(lc);
               
                // A number that fails to parse is an error.
                li.hasLimit = true;
                while (st.hasMoreTokens()) {
                    String tok = st.nextToken();
                    if (tok.equals("LIMIT")) {
                        // For example, "LIMIT 10 OFFSET 5" gives rowCount 10, startRow 5 and
                        // hasOffset true.
                        li.rowCount = Integer.parseInt(st.nextToken());
                    }
                    else if (tok.equals("OFFSET")) {
                        li.hasOffset = true;
                        li.startRow = Integer.parseInt(st.nextToken());
                    }
                }
           }
        }
        catch (Exception e) {
            throw new SQLException("Invalid LIMIT clause: " + sql);
        }

        return li;
    }

    /**
     * Where the LIMIT clause of sql starts, or -1. The last LIMIT is used, and one at position 0 is
     * not treated as a clause. Only the keyword starts one: a LIMIT after white space and outside
     * quoted text.
     */
    public static int clauseStart(String sql)
    {
        String buf = sql.toUpperCase();
        int lim = buf.lastIndexOf("LIMIT");
        return lim > 0 && Character.isWhitespace(buf.charAt(lim - 1)) && buf.substring(0, lim).replaceAll("[^']", "").length() % 2 == 0 ? lim : -1;
    }
}

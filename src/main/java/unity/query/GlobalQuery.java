package unity.query;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityConnection;
import unity.operators.Operator;

/**
 * Data structure that represents a global/composite query statement to be processed by the federation
 * engine/middleware. All necessary information pertaining to the query are encapsulated by this object,
 * including the parsed and analyzed query information.
 */
public class GlobalQuery implements Serializable
{
   private static final long serialVersionUID = 3087997720388186192L;

   // Set of all subqueries for this global query
   private ArrayList<SubQuery> subqueries;

   // Logical query tree applying optimization policies to the subqueries and their operations
   private LQTree logicalQueryTree;

   // Root of execution tree for the final global query
   private Operator executionTreeRoot;

   // High-level local queries generated for each target source database
   private ArrayList<LocalQuery> localQueries;

   // Output relation of the query
   private Relation outputRelation;

   // Whether there are local query nodes
   private boolean localProcessing;

   // Unique expression number for specifying return columns
   private int exprCount = 0;

   // Query string for this query
   private String queryString;

   /**
    * The connection is not serialized; after deserialization it is null until setConnection is
    * called.
    */
   private transient UnityConnection ucon;

   /**
    * Constructor.
    */
   public GlobalQuery()
   {
      subqueries = new ArrayList<SubQuery>();
   }

   public void addSubQuery(SubQuery sq)
   {
      subqueries.add(sq);
   }

   public ArrayList<SubQuery> getSubQueries()
   {
      return subqueries;
   }

   public Relation getOutputRelation()
   {
      // Computed once and cached. The logical query tree must be set before the first call, and
      // later tree changes are not reflected.
      if (outputRelation == null) {
         outputRelation = logicalQueryTree.getRoot().getOutputRelation();
      }

      return outputRelation;
   }

   /**
    * Gets a list of all database references in the query (including all subquery operations)
    */
   public ArrayList<GQDatabaseRef> getAllDBRefs()
   {
      // Database references are collected per subquery and not merged, so a database used by
      // several subqueries can appear more than once.
      ArrayList<GQDatabaseRef> dbRefs = new ArrayList<GQDatabaseRef>();

      for (int i = 0; i < subqueries.size(); i++) {
         dbRefs.addAll(subqueries.get(i).getDBRefs().values());
      }

      return dbRefs;
   }

   /**
    * Get a database reference by name for the query
    * @param dbName Name of the database to fetch
    */
   public GQDatabaseRef getDatabaseRef(String dbName)
   {
      // The first subquery holding the name wins.
      for (int i = 0; i < subqueries.size(); i++) {
         GQDatabaseRef dbRef = subqueries.get(i).getDBRef(dbName);
         if (dbRef != null) {
            return dbRef;
         }
      }

      return null;
   }

   public void setLocalProcessing(boolean local)
   {
      localProcessing = local;
   }

   public boolean getLocalProcessing()
   {
      return localProcessing;
   }

   public int getUniqueExprNum()
   {
      // Post-increment, so successive calls return 0, 1, 2 and so on.
      return (exprCount++);
   }

   public void setLogicalQueryTree(LQTree lqTree)
   {
      this.logicalQueryTree = lqTree;
   }

   public LQTree getLogicalQueryTree()
   {
      return logicalQueryTree;
   }

   public void setExecutionTree(Operator root)
   {
      this.executionTreeRoot = root;
   }

   public Operator getExecutionTree()
   {
      return executionTreeRoot;
   }

   public void setLocalQueries(ArrayList<LocalQuery> lqs)
   {
      localQueries = lqs;
   }

   public ArrayList<LocalQuery> getLocalQueries()
   {
      return localQueries;
   }

   public void addLocalQuery(LocalQuery lq)
   {
      // setLocalQueries must run first; until then the list is null.
      localQueries.add(lq);
   }

   public ArrayList<LQNode> getLocalQueryRootNodes()
   {
      ArrayList<LQNode> roots = new ArrayList<LQNode>();

      for (int i = 0; i < subqueries.size(); i++) {
         ArrayList<LQNode> nodes = subqueries.get(i).getLocalQueryNodes();
         if (nodes != null) {
            roots.addAll(nodes);
         }
      }

      return roots;
   }

   public void printTree()
   {
      LQTree.printTree(logicalQueryTree.getRoot(), 0);
   }

   public String getQueryString()
   {
      return queryString;
   }

   public void setQueryString(String query)
   {
      queryString = query;
   }

   public UnityConnection getConnection()
   {
      return ucon;
   }

   public void setConnection(UnityConnection con)
   {
      ucon = con;
   }

   /**
    * Binds the parameter named "?" plus the index, such as "?2" for index 2, in the first subquery
    * that has it. The field reference must point at an LQNode. A numeric value is parsed from its
    * text, so "42" becomes Integer 42, and text that is not a number raises NumberFormatException.
    * Other numeric types leave the node unchanged. Non-numeric values are stored as strings.
    */
   public void setParameter(int index, int type, Object value)
      throws SQLException
   {
      GQFieldRef fref = null;

      for (SubQuery sub : subqueries) {
         fref = sub.getFieldRef("?" + index);
         if (fref != null) {
            break;
         }
      }
      if (fref == null) {
         throw new SQLException("Invalid parameter index specified: " + index);
      }

      LQNode node = (LQNode)fref.getReference();
      if (Attribute.isNumberType(type)) {
         if (type == Types.INTEGER) {
            node.setContent(Integer.parseInt(value.toString()));
         } else if (type == Types.BIGINT) {
            node.setContent(Long.parseLong(value.toString()));
         } else if (type == Types.DOUBLE || type == Types.FLOAT) {
            node.setContent(Double.parseDouble(value.toString()));
         } else {
            node.setContent(value);
         }
      } else {
         node.setContent(value.toString());
      }
   }
}

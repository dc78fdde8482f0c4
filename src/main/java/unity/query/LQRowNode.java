package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.operators.OneRow;
import unity.operators.Operator;

/**
 * a node denoting a row of zero columns will be returned.  The actual 
 * number of rows is actually determined by the other child of this node's parent.
 *
 * The main purpose is to provide a dummy row to a cross product containing
 * no tables (e.g. SELECT ABS(1)).
 */
public class LQRowNode extends LQNode
{
   private static final long serialVersionUID = 1L;

   public LQRowNode()
   {
      super();
      // The output relation has no columns, so merging it into a cross product adds no columns.
      outputRelation = new Relation();
   }

   public String generateSQL() { return ""; }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("EMPTY ROW");

      return sb.toString();
   }

   /**
    * retrieve the operator for this node
    */
   public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
   {
      // this node is solely for placemarker purposes - but we will
      // create an operator anyway
      return new OneRow();
   }

   public void computeCost() {
      // this node is just a placemarker producing a single row
      cost = 1;
      // A single row means a product with this node keeps the other side's row count, e.g. n * 1 =
      // n.
      rows = 1;
   }                           
}

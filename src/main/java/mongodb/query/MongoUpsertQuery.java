/*
 * Saves the document held in the inherited insertFields into the named collection: toMongoString
 * renders it as a shell save call and run performs the save through the driver.
 */
package mongodb.query;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoException;

import java.sql.SQLException;

import unity.jdbc.UnityDriver;

public class MongoUpsertQuery extends MongoInsertQuery {
	public MongoUpsertQuery()
	{		
	}

	@Override
	public String toMongoString() throws MongoBuilderFatalException {
		StringBuffer buf = new StringBuffer();
		
		buf.append("db.");
		buf.append(this.collectionName);
		buf.append(".");
		buf.append("save(");
		buf.append(this.insertFields.toString());
		buf.append(")");
		
		return buf.toString();
	}

	@Override
	public Object run(DB db) throws Exception 
	{
	  try
	  {
		DBCollection col = db.getCollection(this.collectionName);
		col.save(this.insertFields);
		// Returns 1 as the update count, assuming the row was saved.
    return new Integer(1);
	  }
    catch(com.mongodb.MongoException.Network e)
    {
      if (UnityDriver.DEBUG)
        System.out.println("Mongo genererated the following exception: " + e);
      // Network and cursor-not-found errors are rethrown as SQLException carrying the Mongo
      // exception's cause, so JDBC callers see a standard error type; any other exception passes
      // through unchanged.
      throw new java.sql.SQLException(e.getCause());
    }
    catch(com.mongodb.MongoException.CursorNotFound e)
    {
      if (UnityDriver.DEBUG)
        System.out.println("Mongo genererated the following exception: " + e);
      throw new java.sql.SQLException(e.getCause());
    }
	}
}

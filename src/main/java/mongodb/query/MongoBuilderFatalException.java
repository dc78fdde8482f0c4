/*
 * Signals a statement that the MongoDB translation cannot express. As an SQLException, it reaches
 * JDBC callers unchanged.
 */
package mongodb.query;

import java.sql.SQLException;

/**
 * Raised when a statement cannot be translated into a MongoDB query.
 */
public class MongoBuilderFatalException extends SQLException {
	private static final long serialVersionUID = 1L;

	public MongoBuilderFatalException(String message) {
		super(message);
	}
}

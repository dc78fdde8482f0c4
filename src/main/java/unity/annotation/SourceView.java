/*
 * Represents a view: an annotated table in the unity database whose query text is stored with it.
 */
package unity.annotation;

/**
 * A view of the global schema: a table whose rows are those of its query.
 */
public class SourceView extends AnnotatedSourceTable {
	private String query;

	public String getQuery() { return query; }

	public void setQuery(String query) { this.query = query; }
}

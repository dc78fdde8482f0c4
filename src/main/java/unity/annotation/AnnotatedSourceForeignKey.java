/*
 * A SourceForeignKey belonging to an AnnotatedSourceTable, built either empty with key type 2 or
 * with its fields, target field names, name and target table.
 */
package unity.annotation;

import java.util.ArrayList;

/**
 * A foreign key of an annotated source table.
 */
public class AnnotatedSourceForeignKey extends SourceForeignKey {

	public AnnotatedSourceForeignKey(AnnotatedSourceTable table) {
		this.table = table;
		this.keyType = 2;
	}

	public AnnotatedSourceForeignKey(AnnotatedSourceTable table, ArrayList<SourceField> fields,
			ArrayList<String> toFieldNames, String name, String toTableName) {
		super(table, fields, toFieldNames, name, toTableName);
	}
}

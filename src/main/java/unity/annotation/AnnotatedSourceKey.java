/*
 * A SourceKey of an annotated table, built either from its table alone or from fields, key type
 * and name.
 */
package unity.annotation;

import java.util.ArrayList;

/**
 * A key of an annotated source table.
 */
public class AnnotatedSourceKey extends SourceKey {

	public AnnotatedSourceKey(AnnotatedSourceTable table) {
		this.table = table;
	}

	public AnnotatedSourceKey(ArrayList<SourceField> fields, int keyType, String name) {
		super(fields, keyType, name);
	}
}

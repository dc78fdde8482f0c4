/*
 * Describes a join between two table keys, both as key objects and as table and key names; the
 * names are what exportXML writes. Setting a key copies its name and its table's full name, so a
 * join built from keys has its names with no further calls. A join read from an xspec has only the
 * names set.
 */
package unity.annotation;

/**
 * A join from one table's key to another's, named from -> to. Read from an xspec it holds the
 * names until GlobalSchema.linkForeignKeysAndJoinsAll finds the keys.
 */
public class AnnotatedSourceJoin {
	private String joinName;
	private int type;
	private SourceKey fromKey;
	private SourceKey toKey;
	private String fromTableName;
	private String fromKeyName;
	private String toTableName;
	private String toKeyName;
	/**
	 * The join in the other direction, set from outside; this class never fills it.
	 */
	private AnnotatedSourceJoin reverseJoin;

	public AnnotatedSourceJoin() {
	}

	public AnnotatedSourceJoin(SourceKey fromKey, SourceKey toKey, String joinName, int type) {
		this.joinName = joinName;
		this.type = type;
		setFromKey(fromKey);
		setToKey(toKey);
	}

	public String getJoinName() { return joinName; }

	public void setJoinName(String name) { joinName = name; }

	public int getType() { return type; }

	public void setType(int type) { this.type = type; }

	public SourceKey getFromKey() { return fromKey; }

	public void setFromKey(SourceKey key) {
		fromKey = key;
		// A null key clears the object but keeps the earlier names; a key with no table keeps the
		// earlier table name.
		if (key != null) {
			fromKeyName = key.getName();
			if (key.getTable() != null)
				fromTableName = key.getTable().getFullName();
		}
	}

	public SourceKey getToKey() { return toKey; }

	public void setToKey(SourceKey key) {
		toKey = key;
		if (key != null) {
			toKeyName = key.getName();
			if (key.getTable() != null)
				toTableName = key.getTable().getFullName();
		}
	}

	public String getFromTableName() { return fromTableName; }

	public void setFromTableName(String name) { fromTableName = name; }

	public String getFromKeyName() { return fromKeyName; }

	public void setFromKeyName(String name) { fromKeyName = name; }

	public String getToTableName() { return toTableName; }

	public void setToTableName(String name) { toTableName = name; }

	public String getToKeyName() { return toKeyName; }

	public void setToKeyName(String name) { toKeyName = name; }

	public AnnotatedSourceJoin getReverseJoin() { return reverseJoin; }

	public void setReverseJoin(AnnotatedSourceJoin join) { reverseJoin = join; }
}

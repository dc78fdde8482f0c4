/*
 * Holds the ordered attributes that describe a tuple's columns, plus a free-form property map.
 * Tuples size their value arrays from the attribute count. Lookups by name or by field reference
 * return the position used to index those arrays.
 */
package unity.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import unity.query.GQFieldRef;
import unity.util.StringFunc;

/**
 * The schema of a stream of tuples: its attributes in order, and named properties.
 */
public class Relation implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<Attribute> attributes;
    private HashMap<String, Object> properties;

    public Relation() {
        attributes = new ArrayList<Attribute>();
        properties = new HashMap<String, Object>();
    }

    /**
     * Null entries are skipped, so later attributes move down one place for each null; for
     * example, {a, null, b} puts b at index 1.
     */
    public Relation(Attribute[] attrs) {
        this();
        for (Attribute a : attrs) {
            if (a != null)
                attributes.add(a);
        }
    }

    /**
     * Copies the lists, not the Attribute objects or property values, so both relations share
     * those objects, while adding to one leaves the other unchanged.
     */
    public Relation(Relation copy) {
        this();
        attributes.addAll(copy.attributes);
        properties.putAll(copy.properties);
    }

    public int getNumAttributes() { return attributes.size(); }

    public Attribute getAttribute(int i) { return attributes.get(i); }

    public void addAttribute(Attribute a) { attributes.add(a); }

    /**
     * Appends the other relation's attributes after this one's; its properties are not merged.
     */
    public void mergeRelation(Relation other) { attributes.addAll(other.attributes); }

    /**
     * The index of the attribute with this name, ignoring case; failing that, the first whose
     * last dotted part, without quotes, equals the name's. -1 if none.
     */
    public int getAttributeIndexByName(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            if (name.equalsIgnoreCase(attributes.get(i).getName()))
                return i;
        }
        // Only reached when no full name matches, so an exact name always wins over an earlier
        // attribute that merely shares the last part.
        String last = lastPart(name);
        for (int i = 0; i < attributes.size(); i++) {
            String n = attributes.get(i).getName();
            if (n != null && last.equals(lastPart(n)))
                return i;
        }
        return -1;
    }

    private static String lastPart(String name) {
        String[] parts = StringFunc.divideId(name);
        // If splitting yields no parts, the whole name serves as its last part.
        String p = parts.length == 0 ? name : parts[parts.length - 1];
        return StringFunc.removeQuotes(p).toLowerCase();
    }

    /**
     * The index of the attribute that holds this very field reference, or -1.
     */
    public int getAttributeIndex(GQFieldRef ref) {
        for (int i = 0; i < attributes.size(); i++) {
            // Compares by identity, so a distinct but equal reference gives -1.
            if (attributes.get(i).getReference() == ref)
                return i;
        }
        return -1;
    }

    public void setProperty(String key, Object value) { properties.put(key, value); }

    public Object getProperty(String key) { return properties.get(key); }

}

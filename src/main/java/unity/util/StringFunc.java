/*
 * Supplies the string handling that the query code shares: quoting and unquoting identifiers with
 * a chosen delimiter, deciding whether a name needs quotes, splitting dotted identifiers, building
 * identifier keys and their case variants, replacing a LIMIT clause, and packing properties into
 * one string. Every method is static and no state is kept.
 */
package unity.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import unity.query.LimitInfo;

/**
 * String helpers for SQL identifiers, identifier keys and property lists.
 * <p>
 * An identifier key (idHashKey) splits each component on dots outside double quotes, keeps a
 * component delimited with double quotes as written and lower-cases any other, and joins them
 * with '.'.
 */
public class StringFunc {

    /**
     * Words that delimitedIdentifier always treats as needing quotes. They are held in lower case
     * and matched exactly.
     */
    private static final HashSet<String> RESERVED = new HashSet<String>(Arrays.asList(
            "all", "and", "as", "asc", "between", "by", "create", "cross", "delete", "desc", "distinct",
            "drop", "except", "exists", "false", "from", "full", "group", "having", "in", "index",
            "inner", "insert", "intersect", "into", "is", "join", "left", "like", "limit", "not", "null",
            "offset", "on", "or", "order", "outer", "right", "select", "set", "true", "union", "unique",
            "update", "upsert", "values", "view", "where", "xor"));

    public static String spaces(int n) {
        // n must not be negative, because the builder's capacity rejects a negative size.
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++)
            sb.append(' ');
        return sb.toString();
    }

    public static String delimitName(String name) {
        return delimitName(name, '"');
    }

    /**
     * Delimits name with c. A name already delimited with c stays; one delimited with double
     * quotes is re-delimited with c. A blank c (no quoting) gives the name undelimited.
     */
    public static String delimitName(String name, char c) {
        if (name == null)
            return null;
        // A blank c is excluded here, so a name such as " x " is still stripped rather than
        // returned unchanged. Example: "ab" with '"' gives "\"ab\"", and "\"ab\"" with '`' gives
        // `ab`.
        if (isDelimited(name, c) && c != ' ')
            return name;
        String plain = undelimitName(name, '"');
        if (c == ' ')
            return plain;
        return c + plain + c;
    }

    public static String undelimitName(String name, char c) {
        // A name needs at least two characters to count as delimited, so "\"\"" gives the empty
        // string and a lone quote stays as it is.
        if (isDelimited(name, c))
            return name.substring(1, name.length() - 1);
        return name;
    }

    public static boolean isDelimited(String name, char c) {
        return name != null && name.length() >= 2 && name.charAt(0) == c && name.charAt(name.length() - 1) == c;
    }

    /**
     * Whether a lower-case name must stay delimited: it has characters other than [a-z0-9_],
     * starts with a digit, or is a reserved word.
     */
    public static boolean delimitedIdentifier(String name) {
        // A null or empty name, or one that starts with a digit, is decided before the loop runs.
        if (name == null || name.length() == 0 || Character.isDigit(name.charAt(0)))
            return true;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Upper-case letters fall outside the allowed set, so "Name" needs delimiting while
            // "name_1" does not.
            if (!((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_'))
                return true;
        }
        return RESERVED.contains(name);
    }

    /**
     * Splits an identifier on the dots outside double quotes.
     */
    public static String[] divideId(String id) {
        if (id == null)
            return new String[0];
        ArrayList<String> parts = new ArrayList<String>();
        // quoted flips at every double quote. Example: a."b.c".d gives [a, "b.c", d].
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(i);
            if (ch == '"')
                quoted = !quoted;
            else if (ch == '.' && !quoted) {
                parts.add(id.substring(start, i));
                start = i + 1;
            }
        }
        // The last part is always added, so an empty id gives one empty string and "a." gives [a,
        // ""].
        parts.add(id.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    public static String idHashKey(String[] components) {
        return idHashKey(components, 0, components.length);
    }

    /**
     * Each component is split again on unquoted dots. Example: {"Sales", "\"Orders\".X"} gives
     * sales."Orders".x.
     */
    public static String idHashKey(String[] components, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            for (String part : divideId(components[i])) {
                if (sb.length() > 0)
                    sb.append('.');
                sb.append(isDelimited(part, '"') ? part : part.toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * The keys of every combination in which each of components[from..to) is delimited as
     * written, in upper case or in lower case; the as-written form comes first.
     */
    public static String[] generateDelimitedNames(String[] components, int from, int to) {
        ArrayList<String> keys = new ArrayList<String>();
        // The list starts with one empty key, so the first component's forms get no leading dot.
        keys.add("");
        for (int i = from; i < to; i++) {
            String plain = undelimitName(components[i], '"');
            LinkedHashSet<String> forms = new LinkedHashSet<String>();
            // The LinkedHashSet drops repeated forms. Example: "Ab" yields "Ab", "AB" and "ab"
            // (each delimited), but "ab" yields only two forms, so {"ab","x"} gives 4 keys. The
            // most possible is 3 to the power of (to - from).
            forms.add(delimitName(components[i]));
            forms.add(delimitName(plain.toUpperCase()));
            forms.add(delimitName(plain.toLowerCase()));
            ArrayList<String> next = new ArrayList<String>();
            for (String k : keys) {
                for (String f : forms)
                    next.add(k.length() == 0 ? f : k + '.' + f);
            }
            keys = next;
        }
        // Any key that appears twice is kept once, at its first position.
        LinkedHashSet<String> unique = new LinkedHashSet<String>(keys);
        return unique.toArray(new String[unique.size()]);
    }

    /**
     * Strips one pair of surrounding single or double quotes.
     */
    public static String removeQuotes(String s) {
        // Only one matching pair is removed. 'a' gives a, while a string opened with ' and closed
        // with " stays as it is.
        if (isDelimited(s, '\'') || isDelimited(s, '"'))
            return s.substring(1, s.length() - 1);
        return s;
    }

    /**
     * Replaces the LIMIT clause of sql (the last LIMIT, as LimitInfo.parse reads it) with li, or
     * appends li when there is none.
     */
    public static String replaceLimit(String sql, LimitInfo li) {
        String s = sql.trim();
        // After trimming, at most one trailing semicolon is dropped.
        if (s.endsWith(";"))
            s = s.substring(0, s.length() - 1);
        int lim = LimitInfo.clauseStart(s);
        // A start of 0 or less counts as no clause, and li is appended to the whole statement.
        // Otherwise the result is the text before the clause, trimmed, then a space and li's text.
        if (lim > 0)
            s = s.substring(0, lim).trim();
        return s + " " + li.toString();
    }

    /**
     * Reads properties written as key=value pairs separated by ';'.
     */
    public static HashMap<String, String> decodeProperties(String text) {
        HashMap<String, String> props = new HashMap<String, String>();
        if (text == null)
            return props;
        // Empty pairs, pairs without '=' and pairs that start with '=' are skipped. Only the first
        // '=' splits a pair, so a value may contain '='. Keys and values are trimmed, and a
        // repeated key keeps its last value.
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                props.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return props;
    }

    public static String encodeProperties(HashMap<String, String> props) {
        StringBuilder sb = new StringBuilder();
        // Null gives the empty string. Pairs follow the HashMap's iteration order.
        if (props == null)
            return "";
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}

/*
 * Part of the local server that stands in for the cloud drive's web API: the query language of
 * its file search. Clauses joined by "and": field = "v", field != "v" (strings in any case), name
 * match "v" (substring, any case), field in ["a","b"], field > n, >=, <, <=. Values are "strings"
 * (\" escapes), numbers or true/false; fields are those of the file object (name, type, category,
 * description, file_extension, size, parent_file_id, starred, …).
 */
package localserver;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The parser is a small recursive-descent reader: each parse call makes its own instance, and the
 * predicates it returns keep only the field, operator and value read for their clause, never the
 * parser.
 */
public class FileQuery {
    private final String text;
    /**
     * Cursor into text shared by every helper; each helper skips whitespace first and advances pos
     * past what it consumed, and error() reports where it stopped.
     */
    private int pos;

    private FileQuery(String text) {
        this.text = text;
    }

    /** A test over file objects; a blank query matches everything. */
    public static Predicate<JSONObject> parse(String query) {
        // Starting from an always-true test lets each clause be chained on with and().
        Predicate<JSONObject> all = o -> true;
        if (query == null || query.isBlank()) {
            return all;
        }
        FileQuery q = new FileQuery(query);
        // At least one clause is required; each "and" keyword then demands another. For example,
        // name = "a" and size > 10 gives two clauses.
        do {
            all = all.and(q.clause());
        } while (q.word("and"));
        // Anything left after the last clause is rejected. For example, in name = "a" or size > 1
        // the word "or" is not "and", so the loop stops and this throws.
        if (q.more()) {
            throw q.error();
        }
        return all;
    }

    private Predicate<JSONObject> clause() {
        String field = ident();
        // Keywords are tried before symbols; word() needs a non-identifier after them, so "name
        // matchx 1" reads no keyword and then fails in operator().
        String op = word("match") ? "match" : word("in") ? "in" : operator();
        // The value is read once at parse time; the lambda below only looks up the field on each
        // object it tests.
        Object value = value();
        return o -> {
            Object v = o.get(field);
            switch (op) {
                case "match":
                    // A missing field never matches; a number value is compared as its text, so
                    // size match 12 matches 512.
                    return v != null && String.valueOf(v).toLowerCase().contains(String.valueOf(value).toLowerCase());
                case "in":
                    return ((List<?>) value).stream().anyMatch(x -> same(v, x));
                case "=":
                    return same(v, value);
                case "!=":
                    // Because same() is false for a missing field, != is true for objects that
                    // lack the field.
                    return !same(v, value);
                default:
                    // Order comparisons need numbers on both sides, so name > 3 is false for every
                    // file rather than an error.
                    if (!(v instanceof Number) || !(value instanceof Number)) {
                        return false;
                    }
                    int c = Double.compare(((Number) v).doubleValue(), ((Number) value).doubleValue());
                    return op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
            }
        };
    }

    private static boolean same(Object a, Object b) {
        // Numbers compare by double value, so a Long 10 from the query equals a stored 10.0.
        if (a instanceof Number x && b instanceof Number y) {
            return x.doubleValue() == y.doubleValue();
        }
        // Everything else compares as case-insensitive text: starred = TRUE matches a Boolean true
        // field.
        return a != null && String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
    }

    private Object value() {
        skip();
        // A list holds values separated by commas and may be empty ([]). A trailing comma, as in
        // [1,], leaves an empty word before ']', which fails as a number.
        if (peek() == '[') {
            pos++;
            List<Object> list = new ArrayList<>();
            skip();
            while (peek() != ']') {
                list.add(value());
                skip();
                if (peek() != ',') {
                    // A missing comma ends the list; expect(']') then rejects what follows, as in
                    // [1 2].
                    break;
                }
                pos++;
            }
            expect(']');
            return list;
        }
        if (peek() == '"') {
            pos++;
            StringBuilder sb = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                // A backslash takes the next character as it is, so \" and \\ give " and \.
                sb.append(c == '\\' && pos < text.length() ? text.charAt(pos++) : c);
            }
            // An unterminated string reaches the end, where peek() gives 0 and this throws.
            expect('"');
            return sb.toString();
        }
        int start = pos;
        // A bare word is letters, digits, '-' and '.', for example -3 or 1.5.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "-.".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        try {
            // A dot selects Double, otherwise Long: "1.5" gives 1.5 and "-3" gives -3. A word such
            // as abc, or an empty word, fails here.
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    private String ident() {
        skip();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        if (start == pos) {
            throw error();
        }
        return text.substring(start, pos);
    }

    private String operator() {
        skip();
        // The two-character operators are tried first, so ">=" is not read as ">" followed by a
        // value starting with '='.
        for (String op : new String[]{">=", "<=", "!=", "=", ">", "<"}) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                return op;
            }
        }
        throw error();
    }

    /** Consumes a keyword followed by a non-identifier character. */
    private boolean word(String w) {
        skip();
        int end = pos + w.length();
        // The match ignores case, so AND and In also count as keywords.
        if (text.regionMatches(true, pos, w, 0, w.length()) && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')) {
            pos = end;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        skip();
        if (peek() != c) {
            throw error();
        }
        pos++;
    }

    private boolean more() {
        skip();
        return pos < text.length();
    }

    private char peek() {
        // 0 stands for the end of text, which matches no expected character.
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private ApiError error() {
        return ApiError.bad("InvalidParameter.Query", "The input parameter query is not valid near position " + pos + ": " + text);
    }
}

// Stand-in for the host's connector SDK.
package almero.connector.filter;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;

/**
 * Parses filters: key = 'text', key != 'text', key ~ 'regex', joined by and, or, not and
 * parentheses (not > and > or). In strings, \' is a quote and \\ a backslash.
 */
public final class FilterParser {
    private final List<FilterKey> keys;

    private FilterParser(List<FilterKey> keys) {
        this.keys = keys;
    }

    public static FilterParser of(FilterKey... keys) {
        return new FilterParser(List.of(keys));
    }

    public Try<Filter> parse(String text) {
        try {
            Reader r = new Reader(text);
            Filter filter = r.or();
            r.skipSpaces();
            if (r.pos < text.length()) {
                throw r.error("unexpected '" + text.substring(r.pos) + "'");
            }
            return new Success<>(filter);
        } catch (IllegalArgumentException e) {
            return new Failure<>(e);
        }
    }

    private final class Reader {
        private final String s;
        private int pos;

        Reader(String s) {
            this.s = s;
        }

        Filter or() {
            Filter f = and();
            while (keyword("or")) {
                f = new Filter.Or(f, and());
            }
            return f;
        }

        Filter and() {
            Filter f = unary();
            while (keyword("and")) {
                f = new Filter.And(f, unary());
            }
            return f;
        }

        Filter unary() {
            if (keyword("not")) {
                return new Filter.Not(unary());
            }
            if (symbol("(")) {
                Filter f = or();
                if (!symbol(")")) {
                    throw error("')' expected");
                }
                return f;
            }
            String word = word();
            if (word == null) {
                throw error("key, 'not' or '(' expected");
            }
            FilterKey key = FilterKey.of(word);
            if (!keys.contains(key)) {
                throw error("unknown key '" + word + "' (known keys: " + keys + ")");
            }
            String op = symbol("!=") ? "!=" : symbol("=") ? "=" : symbol("~") ? "~" : null;
            if (op == null) {
                throw error("'=', '!=' or '~' expected");
            }
            String text = string();
            try {
                Pattern.compile(op.equals("~") ? text : "");
            } catch (PatternSyntaxException e) {
                throw error("bad regex '" + text + "': " + e.getDescription());
            }
            return new Filter.Clause(key, op, text);
        }

        String string() {
            if (!symbol("'")) {
                throw error("quoted text expected");
            }
            StringBuilder b = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '\'') {
                    return b.toString();
                }
                if (c == '\\' && pos < s.length() && (s.charAt(pos) == '\'' || s.charAt(pos) == '\\')) {
                    c = s.charAt(pos++);
                }
                b.append(c);
            }
            throw error("unterminated text");
        }

        /** Reads a key or keyword, or returns null. */
        String word() {
            skipSpaces();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "_.".indexOf(s.charAt(pos)) >= 0)) {
                pos++;
            }
            return pos > start ? s.substring(start, pos) : null;
        }

        boolean keyword(String keyword) {
            int start = pos;
            String word = word();
            if (keyword.equalsIgnoreCase(word)) {
                return true;
            }
            pos = start;
            return false;
        }

        boolean symbol(String symbol) {
            skipSpaces();
            if (s.startsWith(symbol, pos)) {
                pos += symbol.length();
                return true;
            }
            return false;
        }

        void skipSpaces() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Invalid filter at position " + pos + ": " + message + " in: " + s);
        }
    }
}

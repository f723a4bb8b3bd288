// Stand-in for the host's connector SDK.
package almero.connector.filter;

import java.util.regex.Pattern;

/** A parsed filter (see FilterParser); toString prints it in the filter language. */
public interface Filter {
    boolean matches(FilterItem item);

    static Filter always() {
        return Always.ALWAYS;
    }

    enum Always implements Filter {
        ALWAYS;

        @Override
        public boolean matches(FilterItem item) {
            return true;
        }

        @Override
        public String toString() {
            return "always";
        }
    }

    /** key op 'text', op being "=", "!=" or "~" (full regex match); false when the item lacks the key. */
    record Clause(FilterKey key, String op, String text) implements Filter {
        @Override
        public boolean matches(FilterItem item) {
            return item.text(key).map(v -> switch (op) {
                case "=" -> v.equals(text);
                case "!=" -> !v.equals(text);
                default -> Pattern.matches(text, v);
            }).orElse(false);
        }

        @Override
        public String toString() {
            return key + " " + op + " '" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
        }
    }

    record Not(Filter filter) implements Filter {
        @Override
        public boolean matches(FilterItem item) {
            return !filter.matches(item);
        }

        @Override
        public String toString() {
            return "not " + filter;
        }
    }

    record And(Filter left, Filter right) implements Filter {
        @Override
        public boolean matches(FilterItem item) {
            return left.matches(item) && right.matches(item);
        }

        @Override
        public String toString() {
            return "(" + left + " and " + right + ")";
        }
    }

    record Or(Filter left, Filter right) implements Filter {
        @Override
        public boolean matches(FilterItem item) {
            return left.matches(item) || right.matches(item);
        }

        @Override
        public String toString() {
            return "(" + left + " or " + right + ")";
        }
    }
}

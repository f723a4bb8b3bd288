package almero.connector.commons.util;

import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Prefixes every line of the text with the given number of spaces; 0 leaves it as it is.
     */
    public static String indent(String text, int indent) {
        if (indent <= 0 || text == null) {
            return text;
        }
        String prefix = " ".repeat(indent);
        return text.lines().map(line -> prefix + line).collect(Collectors.joining(System.lineSeparator()));
    }

    public static boolean nonEmpty(@Nullable String text) {
        return text != null && !text.isEmpty();
    }
}

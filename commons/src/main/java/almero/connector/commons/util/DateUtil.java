/*
 * Formats instants as UTC text for display and passes null through.
 */
package almero.connector.commons.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.Nullable;

public final class DateUtil {

    /**
     * The UTC zone is required because an Instant has no date fields of its own, and formatting it
     * with this pattern without a zone would throw.
     */
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    private DateUtil() {
    }

    /**
     * The instant as text to show, e.g. 2024-03-01 09:30:00 UTC.
     */
    @Nullable
    public static String display(@Nullable Instant instant) {
        return instant != null ? DISPLAY.format(instant) : null;
    }
}

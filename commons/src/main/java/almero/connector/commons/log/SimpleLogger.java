/*
 * Builds structured log lines and writes them through an slf4j Logger. entry(event) starts a
 * mutable Entry, chained calls add fields, tracing context, a body or a duration, and then a level
 * method renders the line and writes it. Fields keep their insertion order, so context fields
 * added first appear first. Each Entry belongs to the logger that made it and is meant to be
 * written once.
 */
package almero.connector.commons.log;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structured log entries written through slf4j as one line {@code event key='value' ...},
 * followed by an optional body.
 */
public final class SimpleLogger {

    private final Logger logger;

    private SimpleLogger(Logger logger) {
        this.logger = logger;
    }

    public static SimpleLogger of(Class<?> klass) {
        return new SimpleLogger(LoggerFactory.getLogger(klass));
    }

    public Entry entry(@NotNull String event) {
        return new Entry(event);
    }

    public final class Entry {
        private final String event;
        /**
         * A LinkedHashMap, so fields print in the order they were added; setting a key again
         * replaces its value but keeps its first position.
         */
        private final Map<String, Object> fields = new LinkedHashMap<>();
        @Nullable
        private String body;
        private boolean quiet;

        private Entry(String event) {
            this.event = event;
        }

        public Entry context(@Nullable TracingContext ctx) {
            if (ctx != null) {
                // Copies the context's connection, task and item, in that order, and only those
                // that are set; a null context adds nothing.
                fields.putAll(ctx.fields());
            }
            return this;
        }

        public Entry with(String key, @Nullable Object value) {
            // A null value is kept and prints as 'null'.
            fields.put(key, value);
            return this;
        }

        public Entry body(String title, String text) {
            // Replaces any earlier body; the title and the text are separated by a line break.
            body = title + ":" + System.lineSeparator() + text;
            return this;
        }

        public Entry startTime(Instant startTime) {
            // Elapsed milliseconds from startTime until this call, e.g. a start 1.5 s earlier
            // gives duration_ms='1500'.
            return with("duration_ms", Duration.between(startTime, Instant.now()).toMillis());
        }

        /**
         * Errors are logged without their stack trace.
         */
        public Entry quiet() {
            quiet = true;
            return this;
        }

        public void debug() {
            // The guard skips building the message when debug is off; the other levels always
            // build it.
            if (logger.isDebugEnabled()) {
                logger.debug(message());
            }
        }

        public void info() {
            logger.info(message());
        }

        public void warn() {
            logger.warn(message());
        }

        public void error() {
            logger.error(message());
        }

        public void error(Throwable e) {
            // Added before the message is built, so the exception's toString appears in the line
            // whether or not the stack trace is logged.
            with("error", e.toString());
            if (quiet) {
                logger.error(message());
            } else {
                logger.error(message(), e);
            }
        }

        /**
         * Logs this entry as an error and returns the exception made from its message, for the
         * caller to throw.
         */
        public <E extends Throwable> E exception(Function<String, E> factory) {
            // Built once, so the logged line and the exception message are the same text.
            String message = message();
            logger.error(message);
            return factory.apply(message);
        }

        private String message() {
            StringBuilder text = new StringBuilder(event);
            // Each field renders as key='value', e.g. entry("x").with("a", 1) gives "x a='1'".
            fields.forEach((key, value) -> text.append(' ').append(key).append("='").append(value).append('\''));
            if (body != null) {
                text.append(System.lineSeparator()).append(body);
            }
            return text.toString();
        }
    }
}

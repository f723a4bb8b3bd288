/*
 * Runs each item designator through parse, filter and processor, logging every stage under keys
 * prefixed with the action name. Filtered-out designators, unparseable ones and, unless RETHROW is
 * set, failed processing all fall back to the default result. Instances are assembled through
 * three staged builders (action, then parser, then processor), so build is reachable only once a
 * parser and a processor are given. The filter, defaultResult and onError settings are optional.
 */
package almero.connector.commons.itemdesignator;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.common.ItemDesignator;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.ObjectUtil;

@SuppressWarnings("squid:S2111")
public class ItemDesignatorProcessor<T, R> {
    private static final SimpleLogger log = SimpleLogger.of(ItemDesignatorProcessor.class);

    @NotNull
    private final String action;
    @NotNull
    private final PathParserWithContext<T> parser;
    @NotNull
    private final Predicate<? super T> filter;
    @NotNull
    private final BiFunction<TracingContext, ? super T, R> processor;
    @NotNull
    private final Supplier<? extends R> defaultResult;
    @NotNull
    private final OnError onError;

    private ItemDesignatorProcessor(Builder3<T, R> builder) {
        this.action = Objects.requireNonNull(builder.action);
        this.parser = Objects.requireNonNull(builder.parser);
        this.filter = Objects.requireNonNull(builder.filter);
        this.processor = Objects.requireNonNull(builder.processor);
        this.defaultResult = Objects.requireNonNull(builder.defaultResult);
        // A null onError from the builder falls back to RETURN_DEFAULT.
        this.onError = ObjectUtil.defaultTo(builder.onError, OnError.RETURN_DEFAULT);
    }

    public static Builder builder(@NotNull String action) {
        return new Builder(action);
    }

    /**
     * Classifies like ItemDesignatorParser but passes the tracing context to the parser.
     * Exceptions other than InvalidItemDesignatorException, whether from the parser or the filter,
     * leave process without a failure log entry.
     */
    private ParsedRef<T> parse(TracingContext ctx, ItemDesignator itemDesignator) {
        try {
            T itemRef = parser.parse(ctx, itemDesignator);
            if (filter.test(itemRef)) {
                return ParsedRef.supported(itemDesignator, itemRef);
            } else {
                return ParsedRef.ignored(itemDesignator);
            }
        } catch (InvalidItemDesignatorException e) {
            return ParsedRef.invalid(itemDesignator, e);
        }
    }

    /**
     * The mapping is lazy, so each designator is processed only when the returned stream is
     * consumed, with its own context built from the connection code.
     */
    public Stream<R> process(@NotNull String connectionCode, @NotNull Stream<ItemDesignator> itemDesignatorStream) {
        return itemDesignatorStream.map(itemDesignator -> process(TracingContext.extractItem(connectionCode, itemDesignator), itemDesignator));
    }

    /**
     * Every designator logs prestart at debug level. Ignored ones stop with prestart_not_report
     * and never log start. Invalid ones log start, then invalid_path with the parse exception, and
     * return the default.
     */
    public R process(TracingContext ctx, ItemDesignator itemDesignator) {
        log.entry(action + "_prestart").context(ctx).debug();
        ParsedRef<T> parsedRef = parse(ctx, itemDesignator);
        if (parsedRef.isIgnored()) {
            log.entry(action + "_prestart_not_report").context(ctx).debug();
            return defaultResult.get();
        }

        log.entry(action + "_start").context(ctx).info();
        if (parsedRef.isInvalid()) {
            log.entry(action + "_invalid_path").context(ctx).quiet().error(parsedRef.getException());
            return defaultResult.get();
        }

        // Only processor exceptions are caught here. The rethrow compiles without a throws clause
        // because apply declares no checked exceptions, so e can only be unchecked.
        try {
            R result = processor.apply(ctx, parsedRef.get());
            log.entry(action + "_success").context(ctx).info();
            return result;
        } catch (Exception e) {
            log.entry(action + "_failure").context(ctx).error(e);
            if (onError == OnError.RETHROW) {
                throw e;
            }
            return defaultResult.get();
        }
    }

    public static class Builder {
        private final String action;

        private Builder(@NotNull String action) {
            this.action = Objects.requireNonNull(action);
        }

        public <T> Builder2<T> parser(@NotNull PathParserWithContext<T> parser) {
            return new Builder2<>(this, Objects.requireNonNull(parser));
        }

        /**
         * Adapts a context-free parser by discarding the tracing context.
         */
        public <T> Builder2<T> parser(@NotNull PathParser<T> parser) {
            Objects.requireNonNull(parser);
            return parser((__, p) -> parser.parse(p));
        }
    }

    public static class Builder2<T> {
        @NotNull
        private final String action;
        @NotNull
        private final PathParserWithContext<T> parser;
        /**
         * Accepts every parsed value until replaced; passing null restores this default.
         */
        @NotNull
        private Predicate<? super T> filter = __ -> true;

        private Builder2(Builder builder, @NotNull PathParserWithContext<T> parser) {
            this.action = builder.action;
            this.parser = parser;
        }

        public Builder2<T> filter(Predicate<? super T> filter) {
            this.filter = (filter != null) ? filter : __ -> true;
            return this;
        }

        public <R> Builder3<T, R> processor(@NotNull BiFunction<TracingContext, ? super T, R> processor) {
            return new Builder3<>(this, Objects.requireNonNull(processor));
        }

        /**
         * Adapts a context-free processor by discarding the tracing context.
         */
        public <R> Builder3<T, R> processor(@NotNull Function<? super T, R> processor) {
            Objects.requireNonNull(processor);
            return new Builder3<>(this, (__, ref) -> processor.apply(ref));
        }
    }

    public static class Builder3<T, R> {
        @NotNull
        private final String action;
        @NotNull
        private final PathParserWithContext<T> parser;
        @Nullable
        private final Predicate<? super T> filter;
        @NotNull
        private final BiFunction<TracingContext, ? super T, R> processor;
        /**
         * Returns null unless replaced; passing null to defaultResult restores this supplier.
         */
        @NotNull
        private Supplier<? extends R> defaultResult = () -> null;
        /**
         * Left null unless set; the processor constructor resolves null to RETURN_DEFAULT.
         */
        @Nullable
        private OnError onError;

        private Builder3(Builder2<T> builder, @NotNull BiFunction<TracingContext, ? super T, R> processor) {
            this.action = builder.action;
            this.parser = builder.parser;
            this.filter = builder.filter;
            this.processor = processor;
        }

        public Builder3<T, R> defaultResult(Supplier<? extends R> defaultResult) {
            this.defaultResult = (defaultResult != null) ? defaultResult : () -> null;
            return this;
        }

        public Builder3<T, R> onError(@Nullable OnError onError) {
            this.onError = onError;
            return this;
        }

        public ItemDesignatorProcessor<T, R> build() {
            return new ItemDesignatorProcessor<>(this);
        }
    }

    public enum OnError {
        RETURN_DEFAULT, RETHROW
    }
}

/*
 * Wraps an ItemDesignatorProcessor so callers build and run it with ZeePaths instead of general
 * item designators. The builder has three stages that mirror the wrapped one. Builder takes the
 * action name and a parser. Builder2 adds an optional filter and the processor function. Builder3
 * adds an optional default result and builds. Each stage hands its argument to the matching stage
 * of the wrapped builder, so the types enforce the order action, parser, processor, build.
 */
package almero.connector.commons.zeepath;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import almero.connector.commons.itemdesignator.ItemDesignatorProcessor;
import almero.connector.commons.log.TracingContext;
import almero.connector.source.ZeePath;

/**
 * An {@link ItemDesignatorProcessor} whose item designators are ZeePaths.
 */
public final class ZeePathProcessor<T, R> {

    @NotNull
    private final ItemDesignatorProcessor<T, R> processor;

    private ZeePathProcessor(@NotNull ItemDesignatorProcessor<T, R> processor) {
        this.processor = processor;
    }

    public static <R> Builder<R> builder(@NotNull String action) {
        return new Builder<>(action);
    }

    /**
     * Delegates directly, so the ZeePath reaches the parser below as a plain item designator.
     */
    public R process(TracingContext ctx, ZeePath path) {
        return processor.process(ctx, path);
    }

    @FunctionalInterface
    public interface ZeePathParser<T> {
        T parse(TracingContext ctx, ZeePath path) throws InvalidZeePathException;
    }

    public static final class Builder<R> {
        private final String action;

        private Builder(@NotNull String action) {
            this.action = Objects.requireNonNull(action);
        }

        public <T> Builder2<T, R> parser(@NotNull ZeePathParser<T> parser) {
            Objects.requireNonNull(parser);
            // The cast holds because process above only ever hands ZeePaths to the wrapped
            // processor.
            return new Builder2<>(ItemDesignatorProcessor.builder(action)
                    .parser((ctx, itemDesignator) -> parser.parse(ctx, (ZeePath) itemDesignator)));
        }
    }

    public static final class Builder2<T, R> {
        private final ItemDesignatorProcessor.Builder2<T> builder;

        private Builder2(ItemDesignatorProcessor.Builder2<T> builder) {
            this.builder = builder;
        }

        public Builder2<T, R> filter(Predicate<? super T> filter) {
            builder.filter(filter);
            return this;
        }

        /**
         * Moves to the last stage; the function receives the parsed value, not the path.
         */
        public Builder3<T, R> processor(@NotNull Function<? super T, R> processor) {
            return new Builder3<>(builder.processor(processor));
        }
    }

    public static final class Builder3<T, R> {
        private final ItemDesignatorProcessor.Builder3<T, R> builder;

        private Builder3(ItemDesignatorProcessor.Builder3<T, R> builder) {
            this.builder = builder;
        }

        /**
         * Optional; the wrapped processor's tests show that without a default, an item whose
         * processing throws yields null.
         */
        public Builder3<T, R> defaultResult(Supplier<? extends R> defaultResult) {
            builder.defaultResult(defaultResult);
            return this;
        }

        public ZeePathProcessor<T, R> build() {
            return new ZeePathProcessor<>(builder.build());
        }
    }
}

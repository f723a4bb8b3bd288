/*
 * Parses an item designator with a PathParser and classifies it as supported, as ignored when the
 * filter rejects the parsed value, or as invalid when the parser throws
 * InvalidItemDesignatorException. Any other exception propagates. Instances are immutable, and the
 * default filter accepts everything.
 */
package almero.connector.commons.itemdesignator;

import java.util.function.Predicate;

import almero.connector.common.ItemDesignator;

public final class ItemDesignatorParser<T> {

    private final PathParser<T> parser;
    private final Predicate<T> filter;

    private ItemDesignatorParser(PathParser<T> parser, Predicate<T> filter) {
        this.parser = parser;
        this.filter = filter;
    }

    public static <U> ItemDesignatorParser<U> of(PathParser<U> parser) {
        return new ItemDesignatorParser<>(parser, __ -> true);
    }

    /**
     * Replaces any earlier filter rather than combining with it, and returns a new instance.
     */
    public ItemDesignatorParser<T> filter(Predicate<T> filter) {
        return new ItemDesignatorParser<>(parser, filter);
    }

    public ParsedRef<T> parse(ItemDesignator itemDesignator) {
        try {
            T itemRef = parser.parse(itemDesignator);
            if (filter.test(itemRef)) {
                return ParsedRef.supported(itemDesignator, itemRef);
            } else {
                return ParsedRef.ignored(itemDesignator);
            }
        } catch (InvalidItemDesignatorException e) {
            return ParsedRef.invalid(itemDesignator, e);
        }
    }
}

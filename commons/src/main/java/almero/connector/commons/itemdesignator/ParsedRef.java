/*
 * Immutable outcome of parsing one item designator: a status plus either the parsed value
 * (supported) or the exception (invalid), while ignored carries neither. The factories are
 * package-private, so only parsers in this package create instances. The accessors check the
 * status before returning.
 */
package almero.connector.commons.itemdesignator;

import java.util.Locale;
import java.util.NoSuchElementException;

import almero.connector.common.ItemDesignator;

public class ParsedRef<T> {

    private final ParseStatus status;
    private final ItemDesignator itemDesignator;
    private final T result;
    private final InvalidItemDesignatorException exception;

    private ParsedRef(ParseStatus status, ItemDesignator itemDesignator, T result, InvalidItemDesignatorException exception) {
        this.status = status;
        this.itemDesignator = itemDesignator;
        this.result = result;
        this.exception = exception;
    }

    static <U> ParsedRef<U> supported(ItemDesignator itemDesignator, U itemRef) {
        return new ParsedRef<>(ParseStatus.SUPPORTED, itemDesignator, itemRef, null);
    }

    static <U> ParsedRef<U> ignored(ItemDesignator itemDesignator) {
        return new ParsedRef<>(ParseStatus.IGNORED, itemDesignator, null, null);
    }

    static <U> ParsedRef<U> invalid(ItemDesignator itemDesignator, InvalidItemDesignatorException exception) {
        return new ParsedRef<>(ParseStatus.INVALID, itemDesignator, null, exception);
    }

    public boolean isSupported() {
        return status == ParseStatus.SUPPORTED;
    }

    public boolean isIgnored() {
        return status == ParseStatus.IGNORED;
    }

    public boolean isInvalid() {
        return status == ParseStatus.INVALID;
    }

    public ItemDesignator getItemDesignator() {
        return itemDesignator;
    }

    /**
     * Throws NoSuchElementException with "Path ignored" or "Path invalid" unless supported. A
     * supported value can still be null if the parser returned null.
     */
    public T get() {
        if (status != ParseStatus.SUPPORTED) {
            throw new NoSuchElementException("Path " + status.toString().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * Available only for invalid results; other statuses throw, just like get.
     */
    public InvalidItemDesignatorException getException() {
        if (status != ParseStatus.INVALID) {
            throw new NoSuchElementException("Path " + status.toString().toLowerCase(Locale.ROOT));
        }
        return exception;
    }
}

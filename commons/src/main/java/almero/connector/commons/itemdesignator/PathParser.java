/*
 * Context-free parser from a designator to T that signals unreadable input with
 * InvalidItemDesignatorException.
 */
package almero.connector.commons.itemdesignator;

import almero.connector.common.ItemDesignator;

@FunctionalInterface
public interface PathParser<T> {
    T parse(ItemDesignator itemDesignator) throws InvalidItemDesignatorException;
}

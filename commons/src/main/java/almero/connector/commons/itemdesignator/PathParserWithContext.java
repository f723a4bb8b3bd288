/*
 * Like PathParser but also receives the tracing context; the processor builder adapts a PathParser
 * by ignoring the context.
 */
package almero.connector.commons.itemdesignator;

import almero.connector.common.ItemDesignator;
import almero.connector.commons.log.TracingContext;

@FunctionalInterface
public interface PathParserWithContext<T> {
    T parse(TracingContext ctx, ItemDesignator itemDesignator) throws InvalidItemDesignatorException;
}

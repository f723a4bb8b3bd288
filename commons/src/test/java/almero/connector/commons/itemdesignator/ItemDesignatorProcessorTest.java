/*
 * Tests ItemDesignatorProcessor with a parser that rejects names starting with bad, a filter that
 * drops names starting with skip, and a processor that records each name and throws for boom.
 * Together they check which items reach the processor and what result replaces a rejected,
 * filtered or failed item.
 */
package almero.connector.commons.itemdesignator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import almero.connector.common.ItemDesignator;
import almero.connector.commons.itemdesignator.ItemDesignatorProcessor.OnError;
import almero.connector.commons.log.TracingContext;

import static org.junit.jupiter.api.Assertions.*;

class ItemDesignatorProcessorTest {

    record Item(String name) implements ItemDesignator {
    }

    /**
     * Records every name the processor function receives, showing that the parser and the filter
     * run first.
     */
    private final List<String> processed = new ArrayList<>();

    private static String parse(ItemDesignator designator) {
        String name = ((Item) designator).name();
        if (name.startsWith("bad")) {
            throw new InvalidItemDesignatorException("invalid " + name);
        }
        return name;
    }

    private ItemDesignatorProcessor.Builder3<String, String> builder() {
        return ItemDesignatorProcessor.builder("test_extract")
                .parser(ItemDesignatorProcessorTest::parse)
                .filter(name -> !name.startsWith("skip"))
                .processor((TracingContext ctx, String name) -> {
                    processed.add(name);
                    if (name.equals("boom")) {
                        throw new IllegalStateException("boom");
                    }
                    return name.toUpperCase();
                });
    }

    @Test
    void processesSupportedAndDefaultsTheRest() {
        ItemDesignatorProcessor<String, String> processor = builder().defaultResult(() -> "default").build();
        // Takes a connection name and a stream, and returns one result per input in order.
        List<String> results = processor.process("conn1",
                Stream.of(new Item("ok"), new Item("skip"), new Item("bad"), new Item("boom"))).collect(Collectors.toList());

        // Only ok and boom reach the processor; skip, bad and boom each yield the default instead
        // of a result.
        assertEquals(List.of("OK", "default", "default", "default"), results);
        assertEquals(List.of("ok", "boom"), processed);

        // Without a default result, a failing item yields null.
        assertNull(builder().build().process(TracingContext.inventory("conn1"), new Item("boom")));
    }

    @Test
    void rethrowsProcessorFailuresOnly() {
        // With RETHROW the processor's own exception propagates, while parse failures and filtered
        // items still give the default.
        ItemDesignatorProcessor<String, String> processor = builder().defaultResult(() -> "default").onError(OnError.RETHROW).build();
        TracingContext ctx = TracingContext.inventory("conn1");

        IllegalStateException e = assertThrows(IllegalStateException.class, () -> processor.process(ctx, new Item("boom")));
        assertEquals("boom", e.getMessage());
        assertEquals("default", processor.process(ctx, new Item("bad")));
        assertEquals("default", processor.process(ctx, new Item("skip")));
    }
}

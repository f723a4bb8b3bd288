/*
 * Identifies a connector item by its type and id, and converts it to and from a two-segment
 * ZeePath. The first segment is the type label and the second is the id. parse checks the segment
 * count and the label, and toZeePath rebuilds the same two segments, so the segments "story" and
 * "abc" give ItemRef(STORY, "abc") and back again.
 */
package almero.connector.sap.sac.client.model;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.zeepath.InvalidZeePathException;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.source.ZeePath;

public class ItemRef {

    private static final SimpleLogger log = SimpleLogger.of(ItemRef.class);

    @NotNull private final ItemType itemType;
    @NotNull private final String id;

    private ItemRef(@NotNull ItemType itemType, @NotNull String id) {
        this.itemType = itemType;
        this.id = id;
    }

    public static ItemRef of(ItemType itemType, String id) {
        return new ItemRef(Objects.requireNonNull(itemType), Objects.requireNonNull(id));
    }
    public static ItemRef parse(TracingContext ctx, ZeePath path) throws InvalidZeePathException {
        List<String> elements = ZeePaths.segments(path);
        try {
            // The malformed-path exception is thrown inside the try, but it is not a
            // ParseException, so it leaves the method unchanged. Only an unknown type label
            // reaches the catch.
            if (elements.size() != 2) {
                throw
                        log.entry("sap_analytics_cloud_zeepath_malformed")
                                .context(ctx)
                                .with("zeepath", path)
                                .exception(InvalidZeePathException::new);
            }
            ItemType itemType = ItemType.valueOfLabel(elements.get(0));
            String id = elements.get(1);
            return ItemRef.of(itemType, id);
        } catch (ParseException e) {
            throw
                    log.entry("sap_analytics_cloud_zeepath_unknown_item_type")
                            .context(ctx)
                            .with("zeepath", path)
                            .exception(InvalidZeePathException::new);
        }
    }

    public ZeePath toZeePath() {
        return ZeePaths.zeePath(List.of(itemType.label, id));
    }

    public ItemType getType() {
        return itemType;
    }

    public String getId() {
        return id;
    }
}

/*
 * Identifies a catalog item by type and id and converts between that pair and a ZeePath, the form
 * the connector hands out at inventory and receives back at extraction. A document is written as a
 * single segment holding its id, and every other type as two segments, type then id. parse
 * reverses this and turns any other shape into a logged InvalidZeePathException.
 */
package almero.connector.sap.bo.client.model;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.zeepath.InvalidZeePathException;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.sap.bo.client.model.xml.DataProvider;
import almero.connector.sap.bo.client.model.xml.Document;
import almero.connector.sap.bo.client.model.xml.Universe;
import almero.connector.source.ZeePath;

public class ItemRef {
  private static final SimpleLogger log = SimpleLogger.of(ItemRef.class);

  @NotNull private final ItemType itemType;
  @NotNull private final String itemId;

  /**
   * Does not check for null; the of factory does.
   */
  public ItemRef(@NotNull ItemType itemType, @NotNull String itemId) {
    this.itemType = itemType;
    this.itemId = itemId;
  }

  /**
   * Rejects a null type or id with NullPointerException.
   */
  public static ItemRef of(ItemType itemType, String itemId) {
    return new ItemRef(Objects.requireNonNull(itemType), Objects.requireNonNull(itemId));
  }

  public static ItemRef parse(TracingContext ctx, ZeePath path) throws InvalidZeePathException {
    var elements = ZeePaths.segments(path);

    if (elements.size() == 1) {
      // A single segment is a document id
      var itemId = elements.get(0);
      return ItemRef.of(ItemType.DOCUMENT, itemId);
    } else if (elements.size() == 2) {
      try {
        // The type segment is matched case-insensitively against ItemType constant names, so
        // universe and UNIVERSE both give UNIVERSE. parse only reads back what toZeePath writes if
        // ItemType.toString uppercases to the constant name.
        var itemType = ItemType.valueOf(elements.get(0).toUpperCase(Locale.ROOT));
        var itemId = elements.get(1);
        return ItemRef.of(itemType, itemId);
      } catch (IllegalArgumentException e) {
        // an unknown item type is a malformed path
      }
    }

    // Reached for zero or more than two segments, and for an unknown type segment.
    throw log.entry("sap_business_object_zeepath_malformed")
        .context(ctx)
        .with("zeepath", path)
        .exception(InvalidZeePathException::new);
  }

  public static ItemRef universeItem(Universe universe) {
    return of(ItemType.UNIVERSE, universe.getId());
  }

  /**
   * Uses the provider's bare id, without the document prefix that extractDocument adds to its
   * dataset paths.
   */
  public static ItemRef dataProviderItem(DataProvider dataProvider) {
    return of(ItemType.DATA_PROVIDER, dataProvider.getId());
  }

  public static ItemRef documentItem(Document document) {
    return of(ItemType.DOCUMENT, document.getId());
  }

  public ZeePath toZeePath() {
    return itemType == ItemType.DOCUMENT
        ? ZeePaths.zeePath(List.of(itemId))
        : ZeePaths.zeePath(List.of(itemType.toString(), itemId));
  }

  public ItemType getItemType() {
    return itemType;
  }

  public String getItemId() {
    return itemId;
  }
}

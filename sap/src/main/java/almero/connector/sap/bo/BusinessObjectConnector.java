/*
 * Inventories and extracts items from a reporting repository through BusinessObjectClient.
 * doInventory lists the documents that pass the name filter and the universes that pass the path
 * filter, each as a ZeePath-based source path. doExtractItems parses such a path back into an
 * ItemRef and builds catalog items for it. A document becomes one dataset per data provider plus a
 * visualization, with a process item linking a universe to a dataset when the provider reads one.
 * A universe becomes one dataset whose fields come from its folder tree. ItemRef.toZeePath and
 * ItemRef.parse must therefore stay in step.
 */
package almero.connector.sap.bo;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.DateUtil;
import almero.connector.commons.zeepath.ZeePathProcessor;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.JVisualizationCollect;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.libs.time.TimeKeeper;
import almero.connector.sap.SapMetadata;
import almero.connector.sap.bo.client.BusinessObjectClient;
import almero.connector.sap.bo.client.BusinessObjectNameFilter;
import almero.connector.sap.bo.client.BusinessObjectUniversePathFilter;
import almero.connector.sap.bo.client.model.DataSourceType;
import almero.connector.sap.bo.client.model.ItemRef;
import almero.connector.sap.bo.client.model.ItemType;
import almero.connector.sap.bo.client.model.xml.DataProvider;
import almero.connector.sap.bo.client.model.xml.DataProviders;
import almero.connector.sap.bo.client.model.xml.Document;
import almero.connector.sap.bo.client.model.xml.Folder;
import almero.connector.sap.bo.client.model.xml.Universe;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceField;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.ZeePath;

public class BusinessObjectConnector extends JVisualizationCollect {

  private static final SimpleLogger log = SimpleLogger.of(BusinessObjectConnector.class);

  /**
   * Passed to every TracingContext this connector creates, so log entries carry the connection.
   */
  private final String connectionCode;
  private final BusinessObjectClient client;
  private final BusinessObjectNameFilter nameFilter;
  /**
   * Tested against the detailed Universe returned by getUniverseDetails, not against the list
   * entry.
   */
  private final BusinessObjectUniversePathFilter universePathFilter;

  public BusinessObjectConnector(
      @NotNull String connectionCode,
      @NotNull BusinessObjectClient client,
      @NotNull BusinessObjectNameFilter nameFilter,
      @NotNull BusinessObjectUniversePathFilter universePathFilter) {
    this.connectionCode = connectionCode;
    this.client = client;
    this.nameFilter = nameFilter;
    this.universePathFilter = universePathFilter;
  }

  // ----- INVENTORY ------

  @Override
  public Iterator<SourcePath> doInventory() {
    TracingContext ctx = TracingContext.inventory(connectionCode);
    log.entry("sap_business_object_inventory_start").context(ctx).info();
    Instant startTime = Instant.now();

    // Paths are gathered into a list first, so the whole inventory is fetched before the iterator
    // is returned and its size can be logged.
    List<SourcePath> sourcePathList = new ArrayList<>();
    // Document list entries are used as they come: the name filter runs on them, and their id
    // becomes a single-segment ZeePath.
    client.getDocumentList(ctx)
        .filter(nameFilter)
        .forEach(document -> sourcePathList.add(SourcePath.apply(ItemRef.documentItem(document).toZeePath(), document.getName())));
    // Each listed universe costs one more details call. A null result is dropped before the path
    // filter runs, so the filter is never given null.
    client.getUniverseList(ctx)
        .map(universe -> client.getUniverseDetails(ctx, universe.getId()))
        .filter(Objects::nonNull)
        .filter(universePathFilter)
        .forEach(universe -> sourcePathList.add(SourcePath.apply(ItemRef.universeItem(universe).toZeePath(), universe.getName())));

    log.entry("sap_business_object_inventory_success")
        .context(ctx)
        .startTime(startTime)
        .with("item_count", sourcePathList.size())
        .info();
    return sourcePathList.iterator();
  }

  // ----- EXTRACTION ------

  @Override
  public Iterable<SourceItem> doExtractItems(ZeePath path) {
    TracingContext ctx = TracingContext.extractItem(connectionCode, path);

    // Paths that parse to DATA_PROVIDER or DATA_PROCESS refs fail the filter and yield an empty
    // list. As ZeePathProcessorTest shows, a path the parser rejects also ends in the default
    // instead of an exception.
    var processor =
        ZeePathProcessor.<List<SourceItem>>builder("sap_business_object_extract_item")
            .parser(ItemRef::parse)
            .filter(ref -> ref.getItemType() == ItemType.DOCUMENT || ref.getItemType() == ItemType.UNIVERSE)
            .processor(ref -> ref.getItemType() == ItemType.DOCUMENT
                ? extractDocument(ctx, ref.getItemId())
                : extractUniverse(ctx, ref.getItemId()))
            .defaultResult(Collections::emptyList)
            .build();

    return processor.process(ctx, path);
  }

  /**
   * Returns nothing when the document details are missing. Otherwise it returns one dataset per
   * data provider, each followed by its lineage process when it reads a universe, with the
   * visualization last.
   */
  private List<SourceItem> extractDocument(TracingContext ctx, String documentId) {
    Document document = client.getDocumentDetails(ctx, documentId);
    if (document == null) {
      return List.of();
    }

    List<SourceItem> sourceItems = new ArrayList<>();
    List<String> datasetPaths = new ArrayList<>();
    // An absent data providers response is treated as a document with no providers.
    List<DataProvider> dataProviders = client.getDataProviders(ctx, documentId)
        .map(DataProviders::getDataProviders)
        .orElse(List.of());
    for (DataProvider dataProvider : dataProviders) {
      // List entries are only used for their id. A provider whose details come back null is
      // skipped, so it gets neither a dataset nor a place in the visualization.
      DataProvider details = client.getDataProvider(ctx, documentId, dataProvider.getId());
      if (details == null) {
        continue;
      }
      // Data provider ids (DP0, DP1...) are only unique within their document
      String itemId = documentId + "." + details.getId();
      // For document 123 and provider DP0, the dataset path carries the DATA_PROVIDER type segment
      // and the id 123.DP0.
      String datasetPath = ItemRef.of(ItemType.DATA_PROVIDER, itemId).toZeePath().escapedValue();
      DataSourceType dataSourceType = DataSourceType.fromValue(details.getDataSourceType());
      List<SourceField> fields = new ArrayList<>();
      // One field per dictionary expression; a provider without a dictionary yields a dataset with
      // no fields.
      details.getExpressions().forEach(expression -> fields.add(ConnectorBuilders.sourceField(expression.getName())
          .description(expression.getDescription())
          .dataType(expression.getDataType())
          .technicalMetadata(PropertyValueMap.create().put(SapMetadata.FORMULA_LABEL, expression.getFormulaLanguageId()))
          .build()));

      sourceItems.add(ConnectorBuilders.sourceDataset(details.getName())
          .nativePath(datasetPath)
          .fields(fields)
          .updateTime(TimeKeeper.now())
          .technicalMetadata(PropertyValueMap.create()
              .put(SapMetadata.TYPE, dataSourceType.name())
              .put(SapMetadata.ROW_COUNT, details.getRowCount() != null ? BigDecimal.valueOf(details.getRowCount()) : null)
              .put(SapMetadata.UPDATED_AT, display(details.getUpdated())))
          .build());
      // The same escaped path given as nativePath is kept, so the visualization's embedded
      // datasets match the dataset items exactly.
      datasetPaths.add(datasetPath);

      // Lineage is built only for universe-backed providers (UNX or UNV) that name their universe.
      // It links to the universe dataset only when dataSourceId equals the id that universe
      // extraction puts in that dataset's path.
      if ((dataSourceType == DataSourceType.UNX || dataSourceType == DataSourceType.UNV) && details.getDataSourceId() != null) {
        ZeePath universePath = ItemRef.of(ItemType.UNIVERSE, details.getDataSourceId()).toZeePath();
        // The process reuses the provider's item id under the DATA_PROCESS type, so its path
        // differs from the dataset's while staying unique per document.
        sourceItems.add(ConnectorBuilders.sourceProcess("load " + details.getName())
            .nativePath(ItemRef.of(ItemType.DATA_PROCESS, itemId).toZeePath().escapedValue())
            .itemReferenceIn(List.of(ConnectorBuilders.itemReference(universePath.escapedValue())))
            .itemReferenceOut(List.of(ConnectorBuilders.itemReference(datasetPath)))
            .updateTime(TimeKeeper.now())
            .build());
        log.entry("sap_business_object_data_provider_lineage")
            .context(ctx)
            .with("data_provider_id", details.getId())
            .with("universe_id", details.getDataSourceId())
            .debug();
      }
    }

    // Added after the loop so that datasetPaths holds every provider that was extracted.
    sourceItems.add(ConnectorBuilders.sourceVisualization(document.getName())
        .nativePath(ItemRef.documentItem(document).toZeePath().escapedValue())
        .embeddedDataset(datasetPaths)
        .description(document.getDescription())
        .technicalMetadata(PropertyValueMap.create()
            .put(SapMetadata.SAP_UUID, document.getCuid())
            .put(SapMetadata.PATH, document.getPath())
            .put(SapMetadata.UPDATED_AT, display(document.getUpdated()))
            .put(SapMetadata.REPORT_NB, BigDecimal.valueOf(document.getReports().size())))
        .updateTime(TimeKeeper.now())
        .build());
    return sourceItems;
  }

  private List<SourceItem> extractUniverse(TracingContext ctx, String universeId) {
    Universe universe = client.getUniverseDetails(ctx, universeId);
    if (universe == null) {
      return List.of();
    }

    List<SourceField> fields = new ArrayList<>();
    // Without an outline the universe dataset has no fields.
    if (universe.getOutline() != null) {
      addFields(universe.getOutline().getFolders(), fields);
    }
    SourceDataset dataset = ConnectorBuilders.sourceDataset(universe.getName())
        .nativePath(ItemRef.universeItem(universe).toZeePath().escapedValue())
        .fields(fields)
        .updateTime(TimeKeeper.now())
        .technicalMetadata(PropertyValueMap.create()
            .put(SapMetadata.SAP_UUID, universe.getCuid())
            .put(SapMetadata.PATH, universe.getPath())
            .put(SapMetadata.TYPE, DataSourceType.fromValue(universe.getType()).name()))
        .build();
    return List.of(dataset);
  }

  /**
   * Walks the folder tree depth first, adding a folder's own items before recursing into its
   * subfolders. For example, folder A holding item a1 and subfolder B with item b1 gives fields a1
   * then b1. Recursion stops at folders whose subfolder list is empty.
   */
  private static void addFields(List<Folder> folders, List<SourceField> fields) {
    for (Folder folder : folders) {
      folder.getItems().forEach(item -> fields.add(ConnectorBuilders.sourceField(item.getName())
          .description(item.getType())
          .dataType(item.getDataType())
          .technicalMetadata(PropertyValueMap.create().put(SapMetadata.PATH, item.getPath()))
          .build()));
      addFields(folder.getFolders(), fields);
    }
  }

  /**
   * BusinessObjects dates as DateUtil text, or as they came when they are not ISO dates.
   */
  private static String display(String date) {
    try {
      // Text with an offset, such as one ending in Z or +02:00, is reformatted through
      // DateUtil.display. Null stays null, and text without an offset or otherwise unparseable is
      // returned unchanged.
      return date != null ? DateUtil.display(OffsetDateTime.parse(date).toInstant()) : null;
    } catch (DateTimeParseException e) {
      return date;
    }
  }
}

/*
 * Connects to SAP Analytics Cloud through the REST client and turns its stories into catalogue
 * items. Inventory fetches every story and emits one source path per story, keyed by the story's
 * item-reference zee path. Extraction parses such a path, handles only story references, and
 * fetches the story again. For each story it emits one dataset per model, then one visualization
 * that embeds those datasets, then one import process for each model whose external id names a
 * query. That process links a two-segment SapBwQuery path to the model's dataset.
 */
package almero.connector.sap.sac;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.DateUtil;
import almero.connector.commons.zeepath.ZeePathProcessor;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.JVisualizationCollect;
import almero.connector.jdk.LabeledUrl;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.libs.time.TimeKeeper;
import almero.connector.sap.SapMetadata;
import almero.connector.sap.sac.client.SacRestApiClient;
import almero.connector.sap.sac.client.model.ItemRef;
import almero.connector.sap.sac.client.model.ItemType;
import almero.connector.sap.sac.client.model.Model;
import almero.connector.sap.sac.client.model.Story;
import almero.connector.source.InternItemReference;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.SourceProcess;
import almero.connector.source.SourceVisualization;
import almero.connector.source.ZeePath;

public class SacConnector extends JVisualizationCollect {

  private static final SimpleLogger log = SimpleLogger.of(SacConnector.class);

  /**
   * Used to build the tracing context of each inventory or extraction run.
   */
  private final String connectionCode;

  private final SacRestApiClient client;

  public SacConnector(
      @NotNull String connectionCode,
      @NotNull SacRestApiClient client) {
    this.connectionCode = connectionCode;
    this.client = client;
  }

  // ----- INVENTORY ------

  @Override
  public Iterator<SourcePath> doInventory() {

    TracingContext ctx = TracingContext.inventory(connectionCode);

    log.entry("sap_analytics_cloud_inventory_start")
        .context(ctx)
        .info();

    Instant startTime = Instant.now();

    // All stories are fetched and mapped before the iterator is returned, so the whole list is
    // held in memory.
    List<SourcePath> sourcePathList = this.client
        .getStories(ctx)
        .stream()
        .map(story -> sourcePath(ctx, story))
        .collect(Collectors.toList());

    log.entry("sap_analytics_cloud_inventory_success")
        .context(ctx)
        .startTime(startTime)
        .with("item_count", sourcePathList.size())
        .info();

    return sourcePathList.iterator();
  }

  private SourcePath sourcePath(TracingContext ctx, Story story) {
    log.entry("sap_analytics_story_to_source_path")
        .context(ctx)
        .with("story_id", story.getId())
        .with("story_name", story.getName())
        .with("story_model_nb", story.getModels().size())
        .info();

    // The path value is the story's zee path and its label is the story name; extraction later
    // parses this same path back into an ItemRef.
    return SourcePath.apply(ItemRef.of(ItemType.STORY, story.getId()).toZeePath(), story.getName());
  }

  // ----- EXTRACTION ------


  @Override
  public Iterable<SourceItem> doExtractItems(ZeePath path) {
    TracingContext ctx = TracingContext.extractItem(connectionCode, path);

    // Builds a processor that parses the path into an ItemRef, keeps only story references, and
    // extracts them, with an empty list as the default result.
    var processor =
        ZeePathProcessor.<List<SourceItem>>builder("sap_analytics_cloud_extract_item")
            .parser(ItemRef::parse)
            .filter(ref -> ref.getType() == ItemType.STORY)
            .processor(ref -> extractStory(ctx, ref))
            .defaultResult(Collections::emptyList)
            .build();

    return processor.process(ctx, path);
  }

  private List<SourceItem> extractStory(TracingContext ctx, ItemRef itemRef) {

    // A reference that is null is reported through the logger's exception path; if that call
    // returns, no items are produced.
    if (itemRef == null) {
      log.entry("sap_analytics_cloud_extract_item_invalid_path")
          .context(ctx)
          .exception(IllegalArgumentException::new);
      return List.of();
    }

    var story = client.getStory(ctx, itemRef.getId());

    // The client may return null for a story it could not load; that is logged and yields no items
    // instead of partial ones.
    if (story == null) {
      log.entry("sap_analytics_cloud_extract_item_failed")
          .context(ctx)
          .with("item_ref", itemRef)
          .error();
      return List.of();
    }

    // Datasets are built first because the visualization lists their native paths as embedded
    // datasets.
    List<SourceDataset> datasets = toSourceDatasets(ctx, story);
    SourceVisualization storyVisualization = toSourceVisualization(ctx, story, datasets);

    List<SourceProcess> processes = toSourceProcesses(ctx, story);
    // The result order is datasets, then the story, then processes; a story with two models, one
    // of which has a query external id, yields four items.
    List<SourceItem> sourceItems = new ArrayList<>(datasets);
    sourceItems.add(storyVisualization);
    sourceItems.addAll(processes);

    return sourceItems;
  }

  private List<SourceDataset> toSourceDatasets(TracingContext ctx, Story story) {
    List<SourceDataset> sourceItems = new ArrayList<>();

    story.getModels().forEach(model -> {
      // The only technical metadata on a model dataset is its SAP id.
      PropertyValueMap technicalMetadata = PropertyValueMap.create()
          .put(SapMetadata.SAP_ID, model.getId());

      ZeePath datasetZeepath = ItemRef.of(ItemType.MODEL, model.getId()).toZeePath();

      // The native path is the escaped model zee path, the same one the import process later names
      // as its output; no fields are provided.
      SourceDataset dataset = ConnectorBuilders.sourceDataset(getModelName(model))
          .nativePath(datasetZeepath.escapedValue())
          .fields(List.of())
          .updateTime(TimeKeeper.now())
          .technicalMetadata(technicalMetadata)
          .build();

      log.entry("sap_analytics_story_model")
          .context(ctx)
          .with("story_id", story.getId())
          .with("story_name", story.getName())
          .with("model_id", model.getId())
          .with("model_external_id", model.getExternalId())
          .with("model_description", model.getDescription())
          .debug();
      sourceItems.add(dataset);
    });

    return sourceItems;
  }

  private SourceVisualization toSourceVisualization(TracingContext ctx, Story story, List<SourceDataset> datasets) {

    return ConnectorBuilders.sourceVisualization(story.getName())
        .nativePath(ItemRef.of(ItemType.STORY, story.getId()).toZeePath().value())
        .embeddedDataset(datasets.stream()
            .map(sourceDataset -> sourceDataset.nativePath().value())
            .collect(Collectors.toList()))
        .description(story.getDescription())
        .technicalMetadata(PropertyValueMap.create()
            .put(SapMetadata.URL, new LabeledUrl(buildUriLink(ctx, client.getEndpoint(), story.getOpenURL()), story.getName()))
            .put(SapMetadata.SAP_ID, story.getId())
            .put(SapMetadata.CREATED_AT, story.getCreatedAt() != null ? DateUtil.display(Instant.parse(story.getCreatedAt())) : null)
            .put(SapMetadata.CREATED_BY, story.getCreatedBy())
            .put(SapMetadata.UPDATED_AT, story.getUpdatedAt() != null ? DateUtil.display(Instant.parse(story.getUpdatedAt())) : null)
            .put(SapMetadata.UPDATED_BY, story.getUpdatedBy()))
        .updateTime(TimeKeeper.now())
        .build();
  }

  private List<SourceProcess> toSourceProcesses(TracingContext ctx, Story story) {
    List<SourceProcess> sourceItems = new ArrayList<>();

    story.getModels()
        .forEach(model -> {
          // Built from the same model reference as the dataset, so the process output points at
          // that dataset.
          ZeePath datasetZeepath = ItemRef.of(ItemType.MODEL, model.getId()).toZeePath();
          List<InternItemReference> outputInternItemReferenceList = List.of(ConnectorBuilders.itemReference(datasetZeepath.escapedValue()));

          // Null for models without a query external id, in which case the model gets no process.
          ZeePath inputItemReference = getZeepathFromExternalId(ctx, model.getExternalId());

          if (inputItemReference != null) {
            List<InternItemReference> inputInternItemReferenceList = List.of(ConnectorBuilders.itemReference(inputItemReference.escapedValue()));

            if (!inputInternItemReferenceList.isEmpty()) {
              // The process is named "import " plus the model name, and its path uses the PROCESS
              // type with the model id, so it differs from the dataset path for the same id.
              SourceProcess sourceProcess =
                  ConnectorBuilders.sourceProcess("import " + getModelName(model))
                      .nativePath(ItemRef.of(ItemType.PROCESS, model.getId()).toZeePath().escapedValue())
                      .itemReferenceIn(inputInternItemReferenceList)
                      .itemReferenceOut(outputInternItemReferenceList)
                      .updateTime(TimeKeeper.now())
                      .build();
              sourceItems.add(sourceProcess);
              log.entry("sap_analytics_model_lineage")
                  .context(ctx)
                  .with("model_id", model.getId())
                  .with("model_external_id", model.getExternalId())
                  .with("model_description", model.getDescription())
                  .debug();
            }
          }
        });

    return sourceItems;
  }

  /**
   * Prefers a non-empty description and falls back to the model id; a null model gives a null
   * name.
   */
  private String getModelName(Model model) {

    if (model == null) {
      return null;
    }

    String description = model.getDescription();
    return description != null && !description.isEmpty() ? description : model.getId();
  }

  private ZeePath getZeepathFromExternalId(TracingContext ctx, String externalId) {
    // Only external ids that contain "query" produce lineage; any other id, or null, is skipped.
    if (externalId == null || !externalId.contains("query")) {
      log.entry("sap_analytics_model_lineage_skipped")
          .context(ctx)
          .with("external_id", externalId)
          .debug();

      return null;
    }

    // Takes the text between the last '[' and the last ']'; for example, "x query [Q1]" gives
    // "Q1", and an id lacking a ']' makes substring throw.
    String queryId = externalId.substring(externalId.lastIndexOf("[") + 1, externalId.lastIndexOf("]"));
    ArrayList<String> segments = new ArrayList<>();
    segments.add("SapBwQuery");
    segments.add(queryId);

    // The input path has two segments, SapBwQuery and the query id.
    ZeePath zeepath = ZeePaths.zeePath(segments);

    log.entry("sap_analytics_model_lineage")
        .context(ctx)
        .with("external_id", externalId)
        .with("query_id", queryId)
        .with("generated_zeepath", zeepath.escapedValue())
        .debug();

    return zeepath;
  }

  /**
   * Builds the story's web link from the host's root and the endpoint, returning null when that
   * fails.
   */
  public static URI buildUriLink(TracingContext ctx,
                                 String hostname,
                                 String storyEndpoint) {
    try {
      log.entry("sap_analytics_cloud_build_story_uri")
          .context(ctx)
          .with("hostname", hostname)
          .with("story_endpoint", storyEndpoint)
          .debug();

      URI hostUri = URI.create(hostname);
      // Leading slashes are stripped because URI.resolve treats "//x" as a reference with its own
      // host, and the stripped endpoint is then resolved against "/". For example, a host whose
      // path is "/tenant" and the endpoint "/sap/x" give that host with the path "/sap/x", so the
      // host's own path is dropped.
      String cleanedEndpoint = storyEndpoint.replaceAll("^/+", "");
      return hostUri.resolve("/").resolve(cleanedEndpoint);
    } catch (Exception e) {
      log.entry("sap_analytics_cloud_unable_to_build_uri")
          .context(ctx)
          .with("hostname", hostname)
          .with("story_endpoint", storyEndpoint)
          .error(e);
    }

    return null;
  }
}

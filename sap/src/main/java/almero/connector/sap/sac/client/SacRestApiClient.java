/*
 * Fetches SAP Analytics Cloud stories over REST and serves single stories from a cache keyed by
 * story id. getStories calls the stories API and asks for models to be included. loadCache is
 * passed to ZeeCache.of as the loader, and it writes each returned story as JSON bytes into the
 * story table. getStory reads that table and turns the bytes back into a Story. The constructor
 * only passes a supplier to Lazy.of and makes no request itself.
 */
package almero.connector.sap.sac.client;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.cache.CacheData;
import almero.connector.commons.cache.CacheReload;
import almero.connector.commons.cache.ZeeCache;
import almero.connector.commons.cache.ZeeCacheConfig;
import almero.connector.commons.cache.ZeeCacheTable;
import almero.connector.commons.cache.ZeeCacheTableWriter;
import almero.connector.commons.cache.ZeeCacheWriter;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestRequest;
import almero.connector.commons.json.JsonMapper;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Lazy;
import almero.connector.commons.util.Pair;
import almero.connector.sap.sac.client.model.Story;

@SuppressWarnings("NotNullFieldNotInitialized")
public class SacRestApiClient {
    private static final SimpleLogger log = SimpleLogger.of(SacRestApiClient.class);

    private final RestClient restClient;
    private final String endpoint;

    /**
     * These headers are sent on every stories request, and getStories is their only user.
     */
    private static final List<Pair<String, String>> DEFAULT_HEADERS = Pair.listOf(
            "x-csrf-token", "fetch",
            "x-sap-sac-custom-auth", "true"
    );

    private static final String API_STORIES = "/api/v1/stories";
    private static final int APPLICATION_VERSION = 1;
    /**
     * The writer in loadCache and the reader in getStory share this table name. If the names did
     * not match, getStory would log the table as undefined and return null.
     */
    public static final String STORY_TABLE = "story";
    private final CacheReload shouldReload = CacheReload.noReload();

    private final Lazy<ZeeCache> cache;

    public SacRestApiClient(@NotNull RestClient restClient, @NotNull String endpoint, @NotNull ZeeCacheConfig cacheConfig) {
        this.restClient = restClient;
        this.endpoint = endpoint;
        // The supplier captures cacheConfig, shouldReload and this::loadCache, and getStory
        // reaches the cache only through cache.get().
        this.cache = Lazy.of(() -> ZeeCache.of(APPLICATION_VERSION, cacheConfig, shouldReload, this::loadCache));
    }

    @NotNull
    public List<Story> getStories(@NotNull TracingContext ctx) {
        try {
            // The include=models parameter is sent with each request, and Story.getModels is the
            // field that can receive the included models.
            List<Pair<String, String>> queryParams = List.of(Pair.of("include", "models"));
            var stories = restClient.get(RestRequest.builder(new TypeReference<List<Story>>() {
                    })
                    .ctx(ctx)
                    .path(API_STORIES)
                    .queryParams(queryParams)
                    .headers(DEFAULT_HEADERS)
                    .build());
            // A null body gives an empty list. Any exception is logged and thrown again, so a
            // failed call never loads an empty cache table.
            if (stories != null) {
                log.entry("sap_analytics_cloud_get_dataviz_success")
                        .context(ctx)
                        .with("stories_count", stories.size())
                        .debug();
                return stories;
            }
            return List.of();
        } catch (Exception e) {
            log.entry("sap_analytics_cloud_get_dataviz_list_failed")
                    .context(ctx)
                    .error(e);
            throw e;
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    private void loadCache(ZeeCacheWriter writer) {
        // The context comes from TracingContext.get() rather than from a parameter, because the
        // loader takes only the writer.
        TracingContext ctx = TracingContext.get();
        log.entry("sap_analytics_cloud_load_cache_start")
                .context(ctx)
                .info();
        ZeeCacheTableWriter storyTable = writer.table(STORY_TABLE);

        List<Story> storyList = getStories(ctx);
        for (Story story : storyList) {
            // Each key is the story's id, matching the storyId that getStory looks up.
            storyTable.add(story.getId(), JsonMapper.of().writeAsBytes(story));
        }
        log.entry("sap_analytics_cloud_load_cache_success")
                .context(ctx)
                .info();
    }

    @Nullable
    public Story getStory(@NotNull TracingContext ctx, @NotNull String storyId) {
        log.entry("sap_analytics_cloud_get_story_table")
                .context(ctx)
                .with("story_id", storyId)
                .debug();
        // The lookup runs through ctx.with. loadCache, which the cache may call from inside this
        // lookup, reads its context through TracingContext.get().
        return ctx.with(() -> {
            ZeeCacheTable table = cache.get().getTable(STORY_TABLE);
            if (table == null) {
                log.entry("sap_analytics_cloud_story_table_undefined")
                        .context(ctx)
                        .with("key", STORY_TABLE)
                        .with("story", storyId)
                        .error();
                return null;
            } else {
                CacheData storyData = table.get(storyId);
                // A missing id logs an error and returns null rather than throwing.
                if (storyData == null) {
                    log.entry("sap_analytics_cloud_story_not_found")
                            .context(ctx)
                            .with("story", storyId)
                            .error();
                    return null;
                }
                // The bytes are read back with JsonMapper, just as loadCache wrote them, so the
                // renamed Story properties round-trip.
                return JsonMapper.of().readFromBytes(storyData.bytes(), Story.class);

            }
        });
    }

}

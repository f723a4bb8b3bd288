// Stand-in for the host's connector SDK.
package almero.connector.jdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.ZeePath;

/** A visualization connector; the host calls inventory(), then extractItems(path) for each path. */
public abstract class JVisualizationCollect {
    public abstract Iterator<SourcePath> doInventory();

    public abstract Iterable<SourceItem> doExtractItems(ZeePath path);

    public List<SourcePath> inventory() {
        List<SourcePath> paths = new ArrayList<>();
        doInventory().forEachRemaining(paths::add);
        return paths;
    }

    public List<SourceItem> extractItems(ZeePath path) {
        List<SourceItem> items = new ArrayList<>();
        doExtractItems(path).forEach(items::add);
        return items;
    }
}

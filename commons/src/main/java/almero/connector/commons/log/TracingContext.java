package almero.connector.commons.log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.common.ItemDesignator;

/**
 * What a connector is doing (creation, inventory, extraction of an item), attached to its log
 * entries. The context of the running task is also the thread's current context inside with().
 */
public final class TracingContext {

    private static final TracingContext NONE = new TracingContext(null, null, null);
    private static final ThreadLocal<TracingContext> CURRENT = new ThreadLocal<>();

    @Nullable
    private final String connection;
    @Nullable
    private final String task;
    @Nullable
    private final ItemDesignator item;

    private TracingContext(@Nullable String connection, @Nullable String task, @Nullable ItemDesignator item) {
        this.connection = connection;
        this.task = task;
        this.item = item;
    }

    public static TracingContext newConnector(String connectionCode) {
        return new TracingContext(connectionCode, "new_connector", null);
    }

    public static TracingContext inventory(String connectionCode) {
        return new TracingContext(connectionCode, "inventory", null);
    }

    public static TracingContext extractItem(String connectionCode, ItemDesignator itemDesignator) {
        return new TracingContext(connectionCode, "extract_item", itemDesignator);
    }

    /**
     * @return the context that with() made current on this thread, else an empty context
     */
    @NotNull
    public static TracingContext get() {
        TracingContext ctx = CURRENT.get();
        return ctx != null ? ctx : NONE;
    }

    /**
     * Runs the supplier with this context as the thread's current context.
     */
    public <T> T with(Supplier<T> supplier) {
        TracingContext previous = CURRENT.get();
        CURRENT.set(this);
        try {
            return supplier.get();
        } finally {
            if (previous != null) {
                CURRENT.set(previous);
            } else {
                CURRENT.remove();
            }
        }
    }

    Map<String, Object> fields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (connection != null) {
            fields.put("connection", connection);
        }
        if (task != null) {
            fields.put("task", task);
        }
        if (item != null) {
            fields.put("item", item);
        }
        return fields;
    }
}

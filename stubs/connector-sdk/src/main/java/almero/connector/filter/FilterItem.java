// Stand-in for the host's connector SDK.
package almero.connector.filter;

import java.util.List;
import java.util.Optional;

/** What a filter is matched against: values by key. */
public record FilterItem(List<FilterKeyValue> values) {
    public FilterItem {
        values = List.copyOf(values);
    }

    public static FilterItem of(FilterKeyValue... values) {
        return new FilterItem(List.of(values));
    }

    /** The text of the first value with this key. */
    public Optional<String> text(FilterKey key) {
        return values.stream().filter(v -> v.key().equals(key)).map(v -> v.value().text()).findFirst();
    }
}

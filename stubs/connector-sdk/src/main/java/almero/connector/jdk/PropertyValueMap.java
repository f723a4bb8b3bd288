// Stand-in for the host's connector SDK.
package almero.connector.jdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import almero.connector.ConnectorConfigurationException;
import almero.connector.source.SecretSourceConnectionConfigurationProperty;
import almero.connector.source.SourceConnectionConfigurationProperty;

/** Typed values by property: a connection's settings, or an item's technical metadata. */
public final class PropertyValueMap {
    private final Map<SourceConnectionConfigurationProperty<?>, Object> values;

    private PropertyValueMap(Map<SourceConnectionConfigurationProperty<?>, Object> values) {
        this.values = values;
    }

    public static PropertyValueMap create() {
        return new PropertyValueMap(new LinkedHashMap<>());
    }

    /** Stores the value; a null value is skipped. */
    public <T> PropertyValueMap put(SourceConnectionConfigurationProperty<T> property, T value) {
        if (value != null) {
            values.put(property, value);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(SourceConnectionConfigurationProperty<T> property) {
        return Optional.ofNullable((T) values.get(property));
    }

    public <T> T getRequired(SourceConnectionConfigurationProperty<T> property) {
        return get(property).orElseThrow(() -> new ConnectorConfigurationException(
                "Missing required setting '" + property.key() + "' (" + property.label() + ")"));
    }

    public Map<SourceConnectionConfigurationProperty<?>, Object> asMap() {
        return Collections.unmodifiableMap(values);
    }

    /** Unmodifiable copy, kept by built items. */
    PropertyValueMap frozen() {
        return new PropertyValueMap(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyValueMap m && values.equals(m.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.entrySet().stream()
                .map(e -> e.getKey().key() + "=" + (e.getKey() instanceof SecretSourceConnectionConfigurationProperty ? "****" : e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }
}

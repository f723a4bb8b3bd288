// Stand-in for the host's connector SDK.
package almero.connector.common;

/** Reference to an item by identification properties; the data source is optional (null). */
public record ItemReference(ItemIdentifier itemIdentifier, DataSourceIdentifier dataSourceIdentifier) {
    public static ItemReference of(ItemIdentifier itemIdentifier) {
        return new ItemReference(itemIdentifier, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ItemIdentifier itemIdentifier;
        private DataSourceIdentifier dataSourceIdentifier;

        public Builder itemIdentifier(ItemIdentifier value) {
            itemIdentifier = value;
            return this;
        }

        public Builder dataSourceIdentifier(DataSourceIdentifier value) {
            dataSourceIdentifier = value;
            return this;
        }

        public ItemReference build() {
            return new ItemReference(itemIdentifier, dataSourceIdentifier);
        }
    }
}

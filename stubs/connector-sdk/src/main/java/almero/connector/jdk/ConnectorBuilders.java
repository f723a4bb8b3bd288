// Stand-in for the host's connector SDK.
package almero.connector.jdk;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import almero.connector.source.ConnectorId;
import almero.connector.source.ConnectorType;
import almero.connector.source.InternItemReference;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceField;
import almero.connector.source.SourceProcess;
import almero.connector.source.SourcePropertyForm;
import almero.connector.source.SourceSection;
import almero.connector.source.SourceVisualization;
import almero.connector.source.ZeePath;
import almero.connector.spi.SourceConnectorConfiguration;

/** Builders of the SDK's value objects. Native paths are given as escaped ZeePaths. */
public final class ConnectorBuilders {
    private ConnectorBuilders() {
    }

    public static ConfigurationBuilder sourceConnectorConfiguration(ConnectorId id) {
        return new ConfigurationBuilder(id);
    }

    public static FormBuilder sourcePropertyForm(UUID id) {
        return new FormBuilder(id);
    }

    public static SectionBuilder sourceSection(String name) {
        return new SectionBuilder(name);
    }

    public static DatasetBuilder sourceDataset(String name) {
        return new DatasetBuilder(name);
    }

    public static VisualizationBuilder sourceVisualization(String name) {
        return new VisualizationBuilder(name);
    }

    public static ProcessBuilder sourceProcess(String name) {
        return new ProcessBuilder(name);
    }

    public static FieldBuilder sourceField(String name) {
        return new FieldBuilder(name);
    }

    public static InternItemReference itemReference(String escapedZeePath) {
        return InternItemReference.apply(ZeePath.parse(escapedZeePath));
    }

    public static final class ConfigurationBuilder {
        private final ConnectorId id;
        private ConnectorType type;
        private Class<?> connectorClass;
        private SourcePropertyForm form;
        private final List<SourceConnectionConfigurationProperty<?>> technicalMetadata = new ArrayList<>();
        private String itemCode;

        private ConfigurationBuilder(ConnectorId id) {
            this.id = id;
        }

        public ConfigurationBuilder connectorType(ConnectorType value) {
            type = value;
            return this;
        }

        public ConfigurationBuilder connectorClass(Class<?> value) {
            connectorClass = value;
            return this;
        }

        public ConfigurationBuilder dataStorageForm(SourcePropertyForm value) {
            form = value;
            return this;
        }

        public ConfigurationBuilder technicalMetadata(SourceConnectionConfigurationProperty<?> value) {
            technicalMetadata.add(value);
            return this;
        }

        public ConfigurationBuilder itemCode(String value) {
            itemCode = value;
            return this;
        }

        public SourceConnectorConfiguration build() {
            return new SourceConnectorConfiguration(id, type, connectorClass, form, technicalMetadata, itemCode);
        }
    }

    public static final class FormBuilder {
        private final UUID id;
        private String label;
        private final List<SourceSection> sections = new ArrayList<>();

        private FormBuilder(UUID id) {
            this.id = id;
        }

        public FormBuilder label(String value) {
            label = value;
            return this;
        }

        public FormBuilder section(SourceSection value) {
            sections.add(value);
            return this;
        }

        public SourcePropertyForm build() {
            return new SourcePropertyForm(id, label, sections);
        }
    }

    public static final class SectionBuilder {
        private final String name;
        private final List<SourceConnectionConfigurationProperty<?>> properties = new ArrayList<>();

        private SectionBuilder(String name) {
            this.name = name;
        }

        public SectionBuilder property(SourceConnectionConfigurationProperty<?> value) {
            properties.add(value);
            return this;
        }

        public SourceSection build() {
            return new SourceSection(name, properties);
        }
    }

    public abstract static class Base<B extends Base<B>> {
        final String name;
        ZeePath nativePath;
        String description;
        PropertyValueMap technicalMetadata = PropertyValueMap.create();

        Base(String name) {
            this.name = name;
        }

        @SuppressWarnings("unchecked")
        B self() {
            return (B) this;
        }

        public B nativePath(String escapedZeePath) {
            nativePath = ZeePath.parse(escapedZeePath);
            return self();
        }

        public B description(String value) {
            description = value;
            return self();
        }

        public B technicalMetadata(PropertyValueMap value) {
            technicalMetadata = value;
            return self();
        }

        PropertyValueMap metadata() {
            return technicalMetadata.frozen();
        }
    }

    public abstract static class ItemBase<B extends ItemBase<B>> extends Base<B> {
        Instant updateTime;

        ItemBase(String name) {
            super(name);
        }

        public B updateTime(Instant value) {
            updateTime = value;
            return self();
        }
    }

    public static final class DatasetBuilder extends ItemBase<DatasetBuilder> {
        private List<SourceField> fields = List.of();

        private DatasetBuilder(String name) {
            super(name);
        }

        public DatasetBuilder fields(List<SourceField> value) {
            fields = value;
            return this;
        }

        public SourceDataset build() {
            return new SourceDataset(name, nativePath, description, fields, updateTime, metadata());
        }
    }

    public static final class VisualizationBuilder extends ItemBase<VisualizationBuilder> {
        private List<String> embeddedDatasets = List.of();

        private VisualizationBuilder(String name) {
            super(name);
        }

        /** Native paths of the datasets the visualization shows. */
        public VisualizationBuilder embeddedDataset(List<String> value) {
            embeddedDatasets = value;
            return this;
        }

        public SourceVisualization build() {
            return new SourceVisualization(name, nativePath, description, embeddedDatasets, updateTime, metadata());
        }
    }

    public static final class ProcessBuilder extends ItemBase<ProcessBuilder> {
        private List<InternItemReference> in = List.of();
        private List<InternItemReference> out = List.of();

        private ProcessBuilder(String name) {
            super(name);
        }

        public ProcessBuilder itemReferenceIn(List<InternItemReference> value) {
            in = value;
            return this;
        }

        public ProcessBuilder itemReferenceOut(List<InternItemReference> value) {
            out = value;
            return this;
        }

        public SourceProcess build() {
            return new SourceProcess(name, nativePath, description, in, out, updateTime, metadata());
        }
    }

    public static final class FieldBuilder extends Base<FieldBuilder> {
        private String dataType;

        private FieldBuilder(String name) {
            super(name);
        }

        public FieldBuilder dataType(String value) {
            dataType = value;
            return this;
        }

        public SourceField build() {
            return new SourceField(name, description, dataType, metadata());
        }
    }
}

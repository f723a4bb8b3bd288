// Stand-in for the host scanner that loads connector plug-ins: pf4j loads the plug-ins of a folder, the
// JConnectorFactory of the connection file's connector_id makes a connector from the file's settings,
// then the inventory and the extraction of each listed path are printed.
package almero.connector.stubs.scanner;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

import almero.connector.jdk.JConnectorFactory;
import almero.connector.jdk.JVisualizationCollect;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.InternItemReference;
import almero.connector.source.SecretSourceConnectionConfigurationProperty;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceField;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.SourceProcess;
import almero.connector.source.SourceVisualization;

public final class Scanner {
    private static final String USAGE = "usage: java -jar scanner.jar --plugins <folder> --connection <file.properties>";

    public static void main(String[] args) {
        Path plugins = null;
        Path connection = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--plugins" -> plugins = Path.of(args[i + 1]);
                case "--connection" -> connection = Path.of(args[i + 1]);
                default -> plugins = connection = null;
            }
        }
        if (args.length != 4 || plugins == null || connection == null) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Properties file = new Properties();
        try (Reader reader = Files.newBufferedReader(connection)) {
            file.load(reader);
        } catch (Exception e) {
            System.err.println("cannot read connection file " + connection + ": " + e);
            System.exit(2);
        }
        String connectorId = file.getProperty("connector_id", "").trim();
        if (connectorId.isEmpty()) {
            System.err.println("connection file " + connection + " has no connector_id\n" + USAGE);
            System.exit(2);
        }
        String name = connection.getFileName().toString().replaceFirst("\\.[^.]*$", "");

        PluginManager pluginManager = new DefaultPluginManager(plugins.toAbsolutePath());
        int status = 0;
        try {
            pluginManager.loadPlugins();
            pluginManager.startPlugins();
            pluginManager.getPlugins().forEach(p -> System.out.println("plugin " + p.getPluginId() + " "
                    + p.getDescriptor().getVersion() + " " + p.getPluginState()));
            List<JConnectorFactory> factories = pluginManager.getExtensions(JConnectorFactory.class);
            List<String> ids = factories.stream().map(f -> f.configuration().connectorId().value()).toList();
            System.out.println("factories " + ids);
            JConnectorFactory factory = factories.stream()
                    .filter(f -> f.configuration().connectorId().value().equals(connectorId))
                    .findFirst().orElse(null);
            if (factory == null) {
                System.err.println("no factory for connector_id '" + connectorId + "' in " + plugins + " (found " + ids + ")");
                status = 1;
            } else {
                Thread.currentThread().setContextClassLoader(factory.getClass().getClassLoader());
                run(factory, settings(factory, file), name);
            }
        } catch (Throwable e) {
            System.err.println("connector error: " + e);
            for (Throwable c = e.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
                System.err.println("  caused by: " + c);
            }
            status = 1;
        } finally {
            pluginManager.stopPlugins();
        }
        System.exit(status);
    }

    /** The file's keys (but connector_id) typed by the factory's settings form; unknown keys are reported. */
    private static PropertyValueMap settings(JConnectorFactory factory, Properties file) {
        Map<String, SourceConnectionConfigurationProperty<?>> form = factory.configuration().dataStorageForm().sections()
                .stream().flatMap(s -> s.properties().stream())
                .collect(Collectors.toMap(p -> p.key().value(), p -> p, (a, b) -> a));
        PropertyValueMap settings = PropertyValueMap.create();
        for (String key : file.stringPropertyNames().stream().sorted().toList()) {
            SourceConnectionConfigurationProperty<?> property = form.get(key);
            if (key.equals("connector_id")) {
                continue;
            } else if (property == null) {
                System.err.println("unknown setting '" + key + "' (not in the settings form of "
                        + factory.configuration().connectorId().value() + "), skipped");
            } else {
                put(settings, property, file.getProperty(key).trim());
            }
        }
        return settings;
    }

    private static <T> void put(PropertyValueMap settings, SourceConnectionConfigurationProperty<T> property, String text) {
        settings.put(property, property.parse(text));
    }

    private static void run(JConnectorFactory factory, PropertyValueMap settings, String name) {
        System.out.println("connection " + name + " " + settings);
        JVisualizationCollect connector = factory.newConnector(settings, name);
        List<SourcePath> paths = connector.inventory();
        System.out.println("inventory: " + paths.size() + " path(s)");
        paths.forEach(p -> System.out.println("  " + p.path().escapedValue() + "  " + p.name()));
        for (SourcePath path : paths) {
            List<SourceItem> items = connector.extractItems(path.path());
            System.out.println("extract " + path.path().escapedValue() + ": " + items.size() + " item(s)");
            items.forEach(Scanner::print);
        }
    }

    private static void print(SourceItem item) {
        System.out.println("  " + item.kind() + " " + item.name());
        System.out.println("    native path: " + item.nativePath().escapedValue());
        line("    description: ", item.description());
        line("    updated: ", item.updateTime());
        metadata("    ", item.technicalMetadata());
        if (item instanceof SourceDataset d) {
            for (SourceField f : d.fields()) {
                System.out.println("    field " + f.name() + " : " + f.dataType()
                        + (f.description() == null || f.description().isEmpty() ? "" : " -- " + f.description()));
                metadata("      ", f.technicalMetadata());
            }
        } else if (item instanceof SourceVisualization v) {
            v.embeddedDatasets().forEach(e -> System.out.println("    embedded dataset: " + e));
        } else if (item instanceof SourceProcess p) {
            p.itemReferenceIn().forEach(r -> System.out.println("    in: " + reference(r)));
            p.itemReferenceOut().forEach(r -> System.out.println("    out: " + reference(r)));
        }
    }

    private static void metadata(String indent, PropertyValueMap metadata) {
        if (metadata != null) {
            metadata.asMap().forEach((k, v) -> System.out.println(indent + k.key().value() + " = "
                    + (k instanceof SecretSourceConnectionConfigurationProperty ? "****" : v)));
        }
    }

    private static String reference(InternItemReference r) {
        return r.path().escapedValue() + (r.connectionAlias().isDefined() ? " (connection " + r.connectionAlias().get() + ")" : "");
    }

    private static void line(String label, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            System.out.println(label + value);
        }
    }
}

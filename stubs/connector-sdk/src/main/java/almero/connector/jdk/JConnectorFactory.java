// Stand-in for the host's connector SDK.
package almero.connector.jdk;

import org.pf4j.ExtensionPoint;

import almero.connector.spi.SourceConnectorConfiguration;

/** A plug-in's connector factory, found by the host as a pf4j extension. */
public abstract class JConnectorFactory implements ExtensionPoint {
    public abstract SourceConnectorConfiguration configuration();

    public abstract JVisualizationCollect newConnector(PropertyValueMap configuration, String name);
}

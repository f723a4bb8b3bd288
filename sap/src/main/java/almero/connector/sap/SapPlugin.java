/*
 * PF4J plugin class for the SAP connector; it only logs a debug message when created.
 */
package almero.connector.sap;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public class SapPlugin extends Plugin {
  public SapPlugin(PluginWrapper wrapper) {
    super(wrapper);
    log.debug("Sap Plugin created");
  }
}

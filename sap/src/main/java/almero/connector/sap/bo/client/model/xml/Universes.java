/*
 * Jackson XML root model of a universes element whose repeated universe children are read directly
 * into a list.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;
import java.util.StringJoiner;

@JacksonXmlRootElement(localName = "universes")
public class Universes {

  /**
   * Unwrapped, so each universe element is a direct child of the root element.
   */
  @JacksonXmlProperty(localName = "universe")
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<Universe> universes;

  /**
   * Returns the field as stored, so it stays null when no list was set and callers must handle
   * that.
   */
  public List<Universe> getUniverses() {
    return universes;
  }

  public void setUniverse(List<Universe> universes) {
    this.universes = universes;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Universes.class.getSimpleName() + "[", "]")
            .add("universes=" + universes)
            .toString();
  }
}

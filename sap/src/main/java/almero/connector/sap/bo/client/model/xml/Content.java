/*
 * Sits between AuthEntry and the attributes, mapping the attrs child element.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.StringJoiner;

public class Content {

  /**
   * The Java name differs from the XML element name attrs.
   */
  @JacksonXmlProperty(localName = "attrs")
  private AuthAttributes attributes;

  public AuthAttributes getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Content.class.getSimpleName() + "[", "]")
        .add("attributes=" + attributes)
        .toString();
  }
}

/*
 * Maps the root entry element of a response down to its content child, which in turn leads to the
 * attributes.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.StringJoiner;

@JacksonXmlRootElement(localName = "entry")
public class AuthEntry {

  /**
   * Null when the entry has no content element.
   */
  @JacksonXmlProperty(localName = "content")
  private Content content;

  public Content getContent() {
    return content;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", AuthEntry.class.getSimpleName() + "[", "]")
        .add("content=" + content)
        .toString();
  }
}

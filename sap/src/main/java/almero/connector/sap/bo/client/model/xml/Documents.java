/*
 * Maps a documents response whose document children repeat directly under the root.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;
import java.util.StringJoiner;

@JacksonXmlRootElement(localName = "documents")
public class Documents {

  /**
   * useWrapping false reads the repeated document elements without a nested list element.
   */
  @JacksonXmlProperty(localName = "document")
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<Document> documents;

  /**
   * Returns the field as read, which is null when the response holds no document element.
   */
  public List<Document> getDocuments() {
    return documents;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Documents.class.getSimpleName() + "[", "]")
        .add("documents=" + documents)
        .toString();
  }
}

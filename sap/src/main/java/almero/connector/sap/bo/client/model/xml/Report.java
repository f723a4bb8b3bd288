/*
 * Maps one report of a document; the connector uses only the number of reports, not their ids or
 * names.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.StringJoiner;

public class Report {

  @JacksonXmlProperty(localName = "id")
  private String id;

  @JacksonXmlProperty(localName = "name")
  private String name;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Report.class.getSimpleName() + "[", "]")
        .add("id=" + id)
        .add("name=" + name)
        .toString();
  }
}

/*
 * Maps a document XML element, read both from list responses and as details. The id goes into
 * ZeePaths and the cuid into the SAP_UUID metadata. The connector only counts the reports.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;
import java.util.StringJoiner;

@JacksonXmlRootElement(localName = "document")
public class Document {

  /**
   * The id used in this connector's paths and client calls.
   */
  @JacksonXmlProperty(localName = "id")
  private String id;

  /**
   * The id the connector stores as SAP_UUID metadata.
   */
  @JacksonXmlProperty(localName = "cuid")
  private String cuid;

  @JacksonXmlProperty(localName = "name")
  private String name;

  @JacksonXmlProperty(localName = "description")
  private String description;

  @JacksonXmlProperty(localName = "path")
  private String path;

  @JacksonXmlProperty(localName = "updated")
  private String updated;

  /**
   * Reports sit inside a reports wrapper element, one report element each.
   */
  @JacksonXmlProperty(localName = "report")
  @JacksonXmlElementWrapper(localName = "reports")
  private List<Report> reports;

  public String getId() {
    return id;
  }

  public String getCuid() {
    return cuid;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getPath() {
    return path;
  }

  public String getUpdated() {
    return updated;
  }

  /**
   * Returns the field as read, so it is null when no reports element was present, unlike the list
   * getters that default to empty.
   */
  public List<Report> getReports() {
    return reports;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Document.class.getSimpleName() + "[", "]")
        .add("id=" + id)
        .add("cuid=" + cuid)
        .add("name=" + name)
        .add("description=" + description)
        .add("path=" + path)
        .add("updated=" + updated)
        .add("reports=" + reports)
        .toString();
  }
}

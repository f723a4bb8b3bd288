package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;
import java.util.StringJoiner;

@JacksonXmlRootElement(localName = "document")
public class Document {

  @JacksonXmlProperty(localName = "id")
  private String id;

  @JacksonXmlProperty(localName = "cuid")
  private String cuid;

  @JacksonXmlProperty(localName = "name")
  private String name;

  @JacksonXmlProperty(localName = "folderId")
  private String folderId;

  @JacksonXmlProperty(localName = "description")
  private String description;

  @JacksonXmlProperty(localName = "path")
  private String path;

  @JacksonXmlProperty(localName = "updated")
  private String updated;

  @JacksonXmlProperty(localName = "report")
  @JacksonXmlElementWrapper(localName = "reports")
  private List<Report> reports;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getCuid() {
    return cuid;
  }

  public void setCuid(String cuid) {
    this.cuid = cuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFolderId() {
    return folderId;
  }

  public void setFolderId(String folderId) {
    this.folderId = folderId;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getUpdated() {
    return updated;
  }

  public void setUpdated(String updated) {
    this.updated = updated;
  }

  public List<Report> getReports() {
    return reports;
  }

  public void setReports(List<Report> reports) {
    this.reports = reports;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Document.class.getSimpleName() + "[", "]")
        .add("id=" + id)
        .add("cuid=" + cuid)
        .add("name=" + name)
        .add("folderId=" + folderId)
        .add("description=" + description)
        .add("path=" + path)
        .add("updated=" + updated)
        .add("reports=" + reports)
        .toString();
  }
}

package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.StringJoiner;

@JacksonXmlRootElement(localName = "universe")
public class Universe {

  @JacksonXmlProperty(localName = "id")
  private String id;

  @JacksonXmlProperty(localName = "cuid")
  private String cuid;

  @JacksonXmlProperty(localName = "name")
  private String name;

  @JacksonXmlProperty(localName = "type")
  private String type;

  @JacksonXmlProperty(localName = "folderId")
  private String folderId;

  @JacksonXmlProperty(localName = "path")
  private String path;

  @JacksonXmlProperty(localName = "outline")
  private Outline outline;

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

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getFolderId() {
    return folderId;
  }

  public void setFolderId(String folderId) {
    this.folderId = folderId;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public Outline getOutline() {
    return outline;
  }

  public void setOutline(Outline outline) {
    this.outline = outline;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Universe.class.getSimpleName() + "[", "]")
        .add("id=" + id)
        .add("cuid=" + cuid)
        .add("name=" + name)
        .add("type=" + type)
        .add("folderId=" + folderId)
        .add("path=" + path)
        .add("outline=" + outline)
        .toString();
  }
}

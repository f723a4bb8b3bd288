/*
 * Maps a universe XML element, read from the universe list and as details. The id goes into
 * ZeePaths, the cuid into SAP_UUID metadata, and the outline supplies the fields of the universe
 * dataset.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.StringJoiner;

@JacksonXmlRootElement(localName = "universe")
public class Universe {

  /**
   * Used in paths and detail calls, and matched against a data provider's dataSourceId for
   * lineage.
   */
  @JacksonXmlProperty(localName = "id")
  private String id;

  @JacksonXmlProperty(localName = "cuid")
  private String cuid;

  @JacksonXmlProperty(localName = "name")
  private String name;

  /**
   * Raw text, converted by DataSourceType.fromValue into the TYPE metadata.
   */
  @JacksonXmlProperty(localName = "type")
  private String type;

  @JacksonXmlProperty(localName = "path")
  private String path;

  /**
   * Null when the element is absent; the connector then builds the universe dataset without
   * fields.
   */
  @JacksonXmlProperty(localName = "outline")
  private Outline outline;

  public String getId() {
    return id;
  }

  public String getCuid() {
    return cuid;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getPath() {
    return path;
  }

  public Outline getOutline() {
    return outline;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Universe.class.getSimpleName() + "[", "]")
        .add("id=" + id)
        .add("cuid=" + cuid)
        .add("name=" + name)
        .add("type=" + type)
        .add("path=" + path)
        .add("outline=" + outline)
        .toString();
  }
}

/*
 * Maps one item of a universe outline folder. type and dataType are attributes, name and path are
 * child elements, and the connector turns each item into a source field.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.StringJoiner;

public class Item {

  /**
   * The connector uses this as the field description, not as its data type.
   */
  @JacksonXmlProperty(isAttribute = true)
  private String type;

  @JacksonXmlProperty(isAttribute = true)
  private String dataType;

  @JacksonXmlProperty(localName = "name")
  private String name;

  /**
   * Stored by the connector under the PATH metadata of the field.
   */
  @JacksonXmlProperty(localName = "path")
  private String path;

  public String getType() {
    return type;
  }

  public String getDataType() {
    return dataType;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Item.class.getSimpleName() + "[", "]")
        .add("type=" + type)
        .add("dataType=" + dataType)
        .add("name=" + name)
        .add("path=" + path)
        .toString();
  }
}

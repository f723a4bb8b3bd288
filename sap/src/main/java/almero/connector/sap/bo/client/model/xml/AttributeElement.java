/*
 * Maps an element that carries name and type as XML attributes and its value as text content. An
 * element written with name="x" and type="string" around the text v gives those three values.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.util.StringJoiner;

public class AttributeElement {

  @JacksonXmlProperty(isAttribute = true)
  private String name;

  @JacksonXmlProperty(isAttribute = true)
  private String type;

  /**
   * The element's text body rather than a child element; setValue lets callers replace it after
   * reading.
   */
  @JacksonXmlText
  private String value;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", AttributeElement.class.getSimpleName() + "[", "]")
        .add("name=" + name)
        .add("type=" + type)
        .add("value=" + value)
        .toString();
  }
}

/*
 * Maps one expression of a data provider's dictionary, which the connector turns into a source
 * field. dataType is an XML attribute, and the other values are child elements.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.StringJoiner;

public class Expression {

  /**
   * Read from an attribute of the expression element, not from a child element.
   */
  @JacksonXmlProperty(isAttribute = true)
  private String dataType;

  @JacksonXmlProperty(localName = "name")
  private String name;

  @JacksonXmlProperty(localName = "description")
  private String description;

  /**
   * Stored by the connector under the FORMULA_LABEL metadata.
   */
  @JacksonXmlProperty(localName = "formulaLanguageId")
  private String formulaLanguageId;

  public String getDataType() {
    return dataType;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getFormulaLanguageId() {
    return formulaLanguageId;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Expression.class.getSimpleName() + "[", "]")
        .add("dataType=" + dataType)
        .add("name=" + name)
        .add("description=" + description)
        .add("formulaLanguageId=" + formulaLanguageId)
        .toString();
  }
}

package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.StringJoiner;

public class Expression {

  @JacksonXmlProperty(isAttribute = true)
  private String dataType;

  @JacksonXmlProperty(isAttribute = true)
  private String qualification;

  @JacksonXmlProperty(localName = "id")
  private String id;

  @JacksonXmlProperty(localName = "name")
  private String name;

  @JacksonXmlProperty(localName = "description")
  private String description;

  @JacksonXmlProperty(localName = "dataSourceObjectId")
  private String dataSourceObjectId;

  @JacksonXmlProperty(localName = "formulaLanguageId")
  private String formulaLanguageId;

  public String getDataType() {
    return dataType;
  }

  public String getQualification() {
    return qualification;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getDataSourceObjectId() {
    return dataSourceObjectId;
  }

  public String getFormulaLanguageId() {
    return formulaLanguageId;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Expression.class.getSimpleName() + "[", "]")
        .add("dataType=" + dataType)
        .add("qualification=" + qualification)
        .add("id=" + id)
        .add("name=" + name)
        .add("description=" + description)
        .add("dataSourceObjectId=" + dataSourceObjectId)
        .add("formulaLanguageId=" + formulaLanguageId)
        .toString();
  }
}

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

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public String getQualification() {
    return qualification;
  }

  public void setQualification(String qualification) {
    this.qualification = qualification;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDataSourceObjectId() {
    return dataSourceObjectId;
  }

  public void setDataSourceObjectId(String dataSourceObjectId) {
    this.dataSourceObjectId = dataSourceObjectId;
  }

  public String getFormulaLanguageId() {
    return formulaLanguageId;
  }

  public void setFormulaLanguageId(String formulaLanguageId) {
    this.formulaLanguageId = formulaLanguageId;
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

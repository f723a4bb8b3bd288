/*
 * Maps a dataprovider XML element. The same class reads list entries, of which the connector uses
 * only the id, and full details, from which it builds a dataset, its fields and universe lineage.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;
import java.util.StringJoiner;

@JacksonXmlRootElement(localName = "dataprovider")
public class DataProvider {

  @JacksonXmlProperty(localName = "id")
  private String id;

  @JacksonXmlProperty(localName = "name")
  private String name;

  /**
   * Read by the connector as a universe id when the source type is UNX or UNV, to build lineage.
   */
  @JacksonXmlProperty(localName = "dataSourceId")
  private String dataSourceId;

  /**
   * Raw text, converted by DataSourceType.fromValue before use.
   */
  @JacksonXmlProperty(localName = "dataSourceType")
  private String dataSourceType;

  /**
   * Kept as text; the connector reformats it and falls back to the raw value.
   */
  @JacksonXmlProperty(localName = "updated")
  private String updated;

  /**
   * Boxed, so it is null when the element is absent.
   */
  @JacksonXmlProperty(localName = "rowCount")
  private Long rowCount;

  /**
   * Expressions sit inside a dictionary wrapper element, one expression element each.
   */
  @JacksonXmlProperty(localName = "expression")
  @JacksonXmlElementWrapper(localName = "dictionary")
  private List<Expression> expressions;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDataSourceId() {
    return dataSourceId;
  }

  public String getDataSourceType() {
    return dataSourceType;
  }

  public String getUpdated() {
    return updated;
  }

  public Long getRowCount() {
    return rowCount;
  }

  public List<Expression> getExpressions() {
    // Returns an empty list when no dictionary was read, so callers iterate without a null check.
    if (expressions == null) {
      return List.of();
    }
    return expressions;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", DataProvider.class.getSimpleName() + "[", "]")
        .add("id=" + id)
        .add("name=" + name)
        .add("dataSourceId=" + dataSourceId)
        .add("dataSourceType=" + dataSourceType)
        .add("updated=" + updated)
        .add("rowCount=" + rowCount)
        .add("expressions=" + expressions)
        .toString();
  }
}

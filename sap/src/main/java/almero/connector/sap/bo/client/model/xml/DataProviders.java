/*
 * Maps a dataproviders response whose dataprovider children repeat directly under the root, with
 * no extra wrapper element.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;
import java.util.StringJoiner;

@JacksonXmlRootElement(localName = "dataproviders")
public class DataProviders {

  /**
   * useWrapping false makes Jackson read the repeated children directly rather than from a nested
   * list element.
   */
  @JacksonXmlProperty(localName = "dataprovider")
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<DataProvider> dataProviders;

  public List<DataProvider> getDataProviders() {
    // An empty list when no dataprovider element was present.
    if (dataProviders == null) {
      return List.of();
    }
    return dataProviders;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", DataProviders.class.getSimpleName() + "[", "]")
        .add("dataProviders=" + dataProviders)
        .toString();
  }
}

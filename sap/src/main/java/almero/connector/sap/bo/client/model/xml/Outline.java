/*
 * XML model of an outline whose folder elements appear directly under it and are read into a list.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;
import java.util.StringJoiner;

public class Outline {

  @JacksonXmlProperty(localName = "folder")
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<Folder> folders;

  /**
   * An unset list is reported as an empty immutable list, so callers can iterate without a null
   * check.
   */
  public List<Folder> getFolders() {
    if (folders == null) {
      return List.of();
    }
    return folders;
  }

  public void setUniverse(List<Folder> folders) {
    this.folders = folders;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Outline.class.getSimpleName() + "[", "]")
            .add("folders=" + folders)
            .toString();
  }
}

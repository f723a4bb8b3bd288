/*
 * Maps one node of a universe outline: its items and nested folders appear as repeated child
 * elements, forming a tree that the connector flattens into fields.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;
import java.util.StringJoiner;

public class Folder {

  /**
   * Repeated item elements directly inside the folder, with no wrapper.
   */
  @JacksonXmlProperty(localName = "item")
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<Item> items;

  @JacksonXmlProperty(localName = "folder")
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<Folder> folders;

  public List<Item> getItems() {
    if (items == null) {
      return List.of();
    }
    return items;
  }

  /**
   * Returns an empty list when there are no subfolders, which ends the connector's recursion at
   * leaf folders.
   */
  public List<Folder> getFolders() {
    if (folders == null) {
      return List.of();
    }
    return folders;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", Folder.class.getSimpleName() + "[", "]")
        .add("items=" + items)
        .add("folders=" + folders)
        .toString();
  }
}

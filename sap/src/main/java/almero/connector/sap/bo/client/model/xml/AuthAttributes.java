/*
 * Jackson XML model of an attrs element holding repeated attr children and a namespace attribute,
 * with lookup and update of single attributes by name, ignoring case.
 */
package almero.connector.sap.bo.client.model.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;
import java.util.StringJoiner;

import org.jetbrains.annotations.Nullable;

@JacksonXmlRootElement(localName = "attrs")
public class AuthAttributes {

  /**
   * Without wrapping, the attr elements sit directly under attrs and are not nested in an extra
   * list element.
   */
  @JacksonXmlProperty(localName = "attr")
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<AttributeElement> attributes;

  /**
   * Written as an XML attribute on attrs with this default; the field has no accessor and is left
   * out of toString.
   */
  @JacksonXmlProperty(isAttribute = true)
  private String xmlns = "http://www.sap.com/rws/bip";

  @Nullable
  public AttributeElement getAttribute(final String id) {
    return (attributes == null)
        ? null
        : attributes.stream().filter(f -> f.getName().equalsIgnoreCase(id)).findFirst().orElse(null);
  }

  /**
   * Sets the value on every attribute whose name matches, not only the first; an unset list leaves
   * nothing changed.
   */
  public void setAttributeByKey(final String key, final String value) {
    if (attributes != null) {
      attributes
          .stream()
          .filter(f -> f.getName().equalsIgnoreCase(key))
          .forEach(attribute -> attribute.setValue(value));
    }
  }

  public List<AttributeElement> getAttributes() {
    return attributes;
  }

  public void setAttributes(List<AttributeElement> attributes) {
    this.attributes = attributes;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", AuthAttributes.class.getSimpleName() + "[", "]")
        .add("attributes=" + attributes)
        .toString();
  }
}

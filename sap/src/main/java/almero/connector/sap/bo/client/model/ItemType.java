/*
 * Item kinds whose text form is the lowercase constant name.
 */
package almero.connector.sap.bo.client.model;

import java.util.Locale;

public enum ItemType {
  DATA_PROCESS,
  DATA_PROVIDER,
  UNIVERSE,
  DOCUMENT;

  @Override
  public String toString() {
    // Locale.ROOT keeps the result independent of the default locale, e.g. DATA_PROVIDER prints as
    // "data_provider".
    return name().toLowerCase(Locale.ROOT);
  }
}

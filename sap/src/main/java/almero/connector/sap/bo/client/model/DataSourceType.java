/*
 * Maps data source type codes to constants without regard to case, returning UNKNOWN for null or
 * any code not in the table.
 */
package almero.connector.sap.bo.client.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum DataSourceType {

  UNX("unx"),
  UNV("unv"),
  BEX("bex"),
  EXCEL("excel"),
  FHSQL("fhsql"),
  WEBI("webi"),
  UNKNOWN("unknown");

  private final String value;
  private static final Map<String, DataSourceType> LOOKUP;

  static {
    final Map<String, DataSourceType> hashMap = new HashMap<>();

    for (DataSourceType dataSourceType : DataSourceType.values()) {
      // Keys are stored lowercased and input is lowercased before lookup, so "BEX" and "Bex" both
      // resolve to BEX.
      hashMap.put(dataSourceType.value.toLowerCase(), dataSourceType);
    }

    LOOKUP = Collections.unmodifiableMap(hashMap);
  }

  DataSourceType(String value) {
    this.value = value;
  }

  public static DataSourceType fromValue(String value) {
    if (value == null) {
      return UNKNOWN;
    }
    // Unrecognised codes fall back instead of throwing; for example "xls" yields UNKNOWN.
    return LOOKUP.getOrDefault(value.toLowerCase(), UNKNOWN);
  }
}

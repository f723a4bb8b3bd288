/*
 * Selects SAP business object documents by name with a configured filter expression. The
 * configuration factory reads the filter string, parses it against the shared name key, and wraps
 * the result. The predicate then tests each document by presenting its name as a text value under
 * that same key.
 */
package almero.connector.sap.bo.client;

import java.util.Objects;
import java.util.function.Predicate;

import lombok.val;

import scala.util.Try;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.filter.Filter;
import almero.connector.filter.FilterConfiguration;
import almero.connector.filter.FilterItem;
import almero.connector.filter.FilterKey;
import almero.connector.filter.FilterKeyValue;
import almero.connector.filter.FilterParser;
import almero.connector.filter.FilterValue;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.sap.bo.client.model.xml.Document;

public class BusinessObjectFilter implements Predicate<Document> {

  private static final SimpleLogger log = SimpleLogger.of(BusinessObjectFilter.class);

  /**
   * Shared by the parser and by test, so that filter expressions naming this key are matched
   * against document names.
   */
  public static final FilterKey nameKey = FilterKey.of("name");

  private final Filter filter;

  private BusinessObjectFilter(Filter filter) {
    this.filter = Objects.requireNonNull(filter);
  }

  public static BusinessObjectFilter of(Filter filter) {
    return new BusinessObjectFilter(filter);
  }

  public static BusinessObjectFilter of(TracingContext ctx, PropertyValueMap configuration) {
    // A missing setting is read as an empty string, so absent and blank filters take the same
    // path.
    String filterString = configuration.get(FilterConfiguration.filterConf()).orElse("");

    if (filterString.isEmpty()) {
      return new BusinessObjectFilter(Filter.always());
    }

    // Parsing returns a Try, so syntax errors arrive as a failure rather than a thrown exception.
    Try<Filter> filter = FilterParser.of(nameKey).parse(filterString);
    if (filter.isSuccess()) {
      return new BusinessObjectFilter(filter.get());
    } else {
      // A bad filter stops configuration with a ConnectorConfigurationException, and the failed
      // Try is logged under "filter".
      throw log.entry("sap_business_object_filter_parsing_failed")
          .context(ctx)
          .with("filter", filter)
          .exception(ConnectorConfigurationException::new);
    }
  }

  @Override
  public boolean test(Document document) {
    // Each document becomes a single-item input whose only entry is its name as text.
    return filter.matches(
        FilterItem.of(FilterKeyValue.of(nameKey, FilterValue.text(document.getName()))));
  }
}

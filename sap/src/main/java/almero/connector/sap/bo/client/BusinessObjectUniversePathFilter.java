/*
 * Decides whether a Universe passes a configured text filter applied to its path. The
 * configuration factory reads the filter string and parses it against the universe_path key,
 * falling back to an always-matching filter when the string is empty. The test method compares
 * with that fallback before anything else, so an unfiltered setup accepts every universe.
 * Otherwise the universe's path becomes a single key-value item that the parsed filter matches.
 */
package almero.connector.sap.bo.client;

import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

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
import almero.connector.sap.bo.client.model.xml.Universe;

public class BusinessObjectUniversePathFilter implements Predicate<Universe> {

  private static final SimpleLogger log = SimpleLogger.of(BusinessObjectUniversePathFilter.class);

  /**
   * Parsing and matching both use this key, so filter expressions can only refer to the universe
   * path under this name.
   */
  public static final FilterKey universeItemPathKey = FilterKey.of("universe_path");

  private final Filter filter;

  private BusinessObjectUniversePathFilter(@NotNull Filter filter) {
    this.filter = filter;
  }

  public static BusinessObjectUniversePathFilter of(Filter filter) {
    return new BusinessObjectUniversePathFilter(Objects.requireNonNull(filter));
  }

  public static BusinessObjectUniversePathFilter of(
      TracingContext ctx, PropertyValueMap configuration) {
    // An absent setting becomes the empty string here, so it takes the same branch as an
    // explicitly empty one.
    String filterString = configuration.get(FilterConfiguration.filterConf()).orElse("");

    if (filterString.isEmpty()) {
      log.entry("sap_business_object_universe_path_filter_string_empty")
          .context(ctx)
          .debug();
      return BusinessObjectUniversePathFilter.of(Filter.always());
    }

    // The parse result is a Scala Try, so a malformed expression is reported as a failure value
    // and must be checked with isSuccess before get.
    Try<Filter> filter = FilterParser.of(universeItemPathKey).parse(filterString);
    if (filter.isSuccess()) {
      log.entry("sap_business_object_universe_path_filter_parsing_success")
          .context(ctx)
          .with("filter", filter)
          .debug();
      return BusinessObjectUniversePathFilter.of(filter.get());
    }

    // A parse failure is reported through the logger's exception path with
    // ConnectorConfigurationException; if that call returns, the always-matching filter is used.
    log.entry("sap_business_object_universe_path_filter_parsing_failed")
        .context(ctx)
        .with("filter", filter)
        .exception(ConnectorConfigurationException::new);
    return BusinessObjectUniversePathFilter.of(Filter.always());
  }

  @Override
  public boolean test(Universe universe) {
    // This check must come before the null-path check, otherwise an unfiltered setup would drop
    // universes that have no path.
    if (isAlways()) {
      return true;
    }

    if (universe.getPath() == null) {
      // we don't have a path, so we can't know what to do: let's just skip this item
      return false;
    }

    log.entry("sap_business_object_universe_path")
        .with("universe_path", universe.getPath())
        .with("filter", filter)
        .debug();

    // The path is wrapped as a text value under universe_path, the same key the parser was given,
    // so the expression's conditions apply to it.
    return this.filter.matches(
        FilterItem.of(FilterKeyValue.of(universeItemPathKey, FilterValue.text(universe.getPath()))));
  }

  /**
   * Relies on Filter equality, since a fresh Filter.always() instance is compared with the stored
   * one rather than checked by identity.
   */
  private boolean isAlways() {
    return Filter.always().equals(filter);
  }
}

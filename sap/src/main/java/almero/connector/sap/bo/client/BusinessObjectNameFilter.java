/*
 * Tests a Document by wrapping its name as a text value under the "name" key and passing it to a
 * Filter. The factory reads the filter expression from the configuration. An empty or absent
 * expression gives Filter.always(). Text that parses gives the parsed filter, and a parse failure
 * also ends in Filter.always().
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
import almero.connector.sap.bo.client.model.xml.Document;

public class BusinessObjectNameFilter implements Predicate<Document> {

    private final static SimpleLogger log = SimpleLogger.of(BusinessObjectNameFilter.class);
    /**
     * The parser and test() share this key, so parsed conditions and tested values refer to the
     * same field.
     */
    public final static FilterKey nameKey = FilterKey.of("name");

    private final Filter filter;

    private BusinessObjectNameFilter(@NotNull Filter filter) {
        this.filter = filter;
    }

    public static BusinessObjectNameFilter of(Filter filter) {
        return new BusinessObjectNameFilter(Objects.requireNonNull(filter));
    }

    public static BusinessObjectNameFilter of(TracingContext ctx, PropertyValueMap configuration) {
        // An absent property is read as an empty string.
        String filterString = configuration.get(FilterConfiguration.filterConf()).orElse("");
        if(filterString.isEmpty()){
            return new BusinessObjectNameFilter(Filter.always());
        }

        Try<Filter> filter = FilterParser.of(nameKey).parse(filterString);
        if(filter.isSuccess()){
            return new BusinessObjectNameFilter(filter.get());
        }

        log.entry("sap_business_object_name_filter_parsing_failed")
                .context(ctx)
                .with("filter", filter)
                .exception(ConnectorConfigurationException::new);

        // On a parse failure, the returned filter is Filter.always().
        return new BusinessObjectNameFilter(Filter.always());
    }

    @Override
    public boolean test(Document document) {
        // Each document is tested as a single key-value item holding its name.
        return filter.matches(FilterItem.of(
                FilterKeyValue.of(nameKey, FilterValue.text(document.getName()))));
    }


}

/*
 * Declares the typed technical metadata properties that the connectors attach to extracted items.
 * Each one pairs a fixed UUID with a snake_case key and a display label, and its type decides what
 * kind of value can be put into it.
 */
package almero.connector.sap;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.NumberSourceConnectionConfigurationProperty;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.StringSourceConnectionConfigurationProperty;
import almero.connector.source.UrlSourceConnectionConfigurationProperty;

/**
 * Technical metadata that the SAP connectors set on the items they extract.
 */
public class SapMetadata {

    /**
     * Filled with the cuid of documents and universes, not with the id used in their paths.
     */
    public static final StringSourceConnectionConfigurationProperty SAP_UUID = SourceConnectionConfigurationProperty.string(
            UUID.fromString("0b31f1e7-980c-414f-8242-2229cf32af35"), ConfigPropertyKey.of("sap_uuid"), "SAP UUID");

    public static final StringSourceConnectionConfigurationProperty SAP_ID = SourceConnectionConfigurationProperty.string(
            UUID.fromString("2c0223b5-931d-4f60-9d7c-a87927813be8"), ConfigPropertyKey.of("sap_id"), "SAP ID");

    /**
     * Holds the path of a document or universe, and also the path of each universe field.
     */
    public static final StringSourceConnectionConfigurationProperty PATH = SourceConnectionConfigurationProperty.string(
            UUID.fromString("dcc0a79d-5a7a-49c7-b92a-98d133b26c2a"), ConfigPropertyKey.of("path"), "Path");

    /**
     * Receives the name of a DataSourceType constant for both data provider datasets and
     * universes.
     */
    public static final StringSourceConnectionConfigurationProperty TYPE = SourceConnectionConfigurationProperty.string(
            UUID.fromString("29bd8bc1-8138-4056-8ee5-49f2e6ae66a1"), ConfigPropertyKey.of("type"), "Type");

    /**
     * URL-typed, unlike the string properties around it.
     */
    public static final UrlSourceConnectionConfigurationProperty URL = SourceConnectionConfigurationProperty.url(
            UUID.fromString("bcc9a653-7879-4ad4-a79c-c32bdd2c7316"), ConfigPropertyKey.of("url"), "URL");

    /**
     * Dates are held as plain text; UPDATED_AT receives either DateUtil text or the raw server
     * value when it could not be parsed.
     */
    public static final StringSourceConnectionConfigurationProperty CREATED_AT = SourceConnectionConfigurationProperty.string(
            UUID.fromString("6220f787-0f85-4463-b869-9dbd6bbce88c"), ConfigPropertyKey.of("created_at"), "Created at");

    public static final StringSourceConnectionConfigurationProperty CREATED_BY = SourceConnectionConfigurationProperty.string(
            UUID.fromString("d9e3c623-95c4-4019-92a9-5e6835cc0eb4"), ConfigPropertyKey.of("created_by"), "Created by");

    public static final StringSourceConnectionConfigurationProperty UPDATED_AT = SourceConnectionConfigurationProperty.string(
            UUID.fromString("d4bc8b59-eb34-4cba-b7e0-9fddfdd846c7"), ConfigPropertyKey.of("updated_at"), "Updated at");

    public static final StringSourceConnectionConfigurationProperty UPDATED_BY = SourceConnectionConfigurationProperty.string(
            UUID.fromString("e36945ff-0868-4dc4-8a0a-8da93d8157fa"), ConfigPropertyKey.of("updated_by"), "Updated by");

    /**
     * Stores the formulaLanguageId of each data provider expression.
     */
    public static final StringSourceConnectionConfigurationProperty FORMULA_LABEL = SourceConnectionConfigurationProperty.string(
            UUID.fromString("bb60bb82-b6f6-4968-b95b-1f3c6c564645"), ConfigPropertyKey.of("formula_label"), "Formula");

    /**
     * Number-typed: the connector converts the Long row count to BigDecimal and puts null when the
     * count is absent.
     */
    public static final NumberSourceConnectionConfigurationProperty ROW_COUNT = SourceConnectionConfigurationProperty.number(
            UUID.fromString("35fc2af9-ffab-4d07-ac9b-0df7e210ca3e"), ConfigPropertyKey.of("row_count"), "Row count");

    /**
     * Set from the size of a document's report list.
     */
    public static final NumberSourceConnectionConfigurationProperty REPORT_NB = SourceConnectionConfigurationProperty.number(
            UUID.fromString("b59a09d8-f845-434b-a2c9-336a8b30ec2b"), ConfigPropertyKey.of("report_nb"), "Number of reports");
}

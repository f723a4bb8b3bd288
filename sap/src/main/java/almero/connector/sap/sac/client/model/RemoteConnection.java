/*
 * Holds the connection details of a story model, which Jackson binds through
 * ImmutableRemoteConnection in both directions. Every property is marked nullable, so code reading
 * a connection must check each value, including name, host and connection type. The port is kept
 * as a string rather than a number.
 */
package almero.connector.sap.sac.client.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.immutables.ImmutablePojo;

@JsonSerialize(as = ImmutableRemoteConnection.class)
@JsonDeserialize(as = ImmutableRemoteConnection.class)
@ImmutablePojo
public interface RemoteConnection {
    @SuppressWarnings("unused") @Nullable String getClient();
    @Nullable String getConnectionType();
    @SuppressWarnings("unused") @Nullable String getSystemType();
    @Nullable String getName();
    @SuppressWarnings("unused") @Nullable String getProtocol();
    @SuppressWarnings("unused") @Nullable String getLanguage();
    @SuppressWarnings("unused") @Nullable String getDatabase();
    @SuppressWarnings("unused") @Nullable String getPathPrefix();
    @Nullable String getHost();
    @SuppressWarnings("unused") @Nullable String getPort();
    @SuppressWarnings("unused") @Nullable String getScpAccount();
}

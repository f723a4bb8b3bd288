/*
 * Describes a model attached to a story, which Jackson binds through ImmutableModel in both
 * directions. Only the id is required, and the remote connection, when present, holds the
 * connection details.
 */
package almero.connector.sap.sac.client.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.immutables.ImmutablePojo;

@JsonSerialize(as = ImmutableModel.class)
@JsonDeserialize(as = ImmutableModel.class)
@ImmutablePojo
public interface Model {
  @Nullable String getDescription();
  @NotNull String getId();
  @SuppressWarnings("unused") @Nullable String getExternalId();
  @SuppressWarnings("unused") @Nullable RemoteConnection getRemoteConnection();
}

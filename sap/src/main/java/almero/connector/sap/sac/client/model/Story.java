/*
 * Describes a story as returned by the stories API and as cached by SacRestApiClient, and Jackson
 * binds it through ImmutableStory.
 */
package almero.connector.sap.sac.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import almero.connector.commons.immutables.ImmutablePojo;

@JsonSerialize(as = ImmutableStory.class)
@JsonDeserialize(as = ImmutableStory.class)
@ImmutablePojo
public interface Story {
    @NotNull String getId();
    @NotNull String getName();

    String getDescription();
    String getCreatedBy();
    /**
     * The JSON names created, changedBy and changed map to createdAt, updatedBy and updatedAt, for
     * both reading and writing.
     */
    @JsonProperty("created") String getCreatedAt();
    @JsonProperty("changedBy") String getUpdatedBy();
    @JsonProperty("changed") String getUpdatedAt();
    String getOpenURL();
    List<Model> getModels();
}

/*
 * JSON envelope of the upgrade report.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import io.swagger.annotations.ApiModel;

import java.util.List;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@ApiModel(description = "The upgrade report: the spaces with workflow history and the figures over them.")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
public class RestUpgradeResponse {
    /**
     * Serialized as spaces and metadata, not the Java field names, so renaming the fields leaves
     * the JSON keys unchanged.
     */
    @JsonProperty("spaces")
    private List<RestSpaceUpgrade> restSpaceUpgradeList;
    @JsonProperty("metadata")
    private RestUpgradeMetadata restUpgradeMetadata;
}

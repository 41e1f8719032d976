/*
 * Wraps the started pre-checks in one JSON object under the field name preChecks.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import io.swagger.annotations.ApiModel;

import java.util.List;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@ApiModel(description = "The pre-checks started, one per space key given.")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
public class RestSpacePreCheckRunResponse {
    private List<RestPreCheck> preChecks;
}

/*
 * REST view of a space's pre-check. The constructor copies the domain PreCheck and turns its
 * status enum into its name, and Jackson serializes the fields directly through field visibility.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@ApiModel(description = "The document activity pre-check of a space.")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@NoArgsConstructor
public class RestPreCheck {
    @ApiModelProperty(value = "space key", example = "DEMO")
    private String spaceKey;
    @ApiModelProperty(value = "NOT_RUN, IN_PROGRESS, SUCCESS, FAIL or CANCEL", example = "SUCCESS")
    private String status;
    @ApiModelProperty(value = "start of the last run, epoch milliseconds", example = "1773417600000")
    private Date startedAt;
    @ApiModelProperty(value = "duration of the last finished run, milliseconds", example = "2150")
    private Long duration;
    @ApiModelProperty(value = "pages that failed the last run", example = "1")
    private Integer numErrors;
    @ApiModelProperty(value = "whether support files of the space can be downloaded", example = "true")
    private Boolean support;
    /**
     * A primitive, so it reads 0 rather than absent when no progress is known.
     */
    @ApiModelProperty(value = "progress of the run, percent", example = "100")
    private int progress;

    /**
     * spaceKey is not set here and stays null unless it is set afterwards; the task id has no
     * field and is never exposed.
     */
    public RestPreCheck(PreCheck preCheck) {
        // The status must be non-null, and a fresh PreCheck starts at NOT_RUN.
        setStatus(preCheck.getStatus().name());
        setStartedAt(preCheck.getStartedAt());
        setDuration(preCheck.getDuration());
        setNumErrors(preCheck.getNumErrors());
        setSupport(preCheck.getSupport());
        setProgress(preCheck.getProgress());
    }
}

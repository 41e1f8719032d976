/*
 * Carries instance-wide workflow statistics for the upgrade as a REST body, with no logic of its
 * own. Lombok supplies accessors, equality and toString, and Jackson reads the fields directly.
 * All values are boxed types, so any field the caller leaves unset stays null, which is distinct
 * from zero.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@ApiModel(description = "These are the workflow related statistics of the spaces that have or have had workflows.")
@JsonAutoDetect( fieldVisibility = JsonAutoDetect.Visibility.ANY )
@EqualsAndHashCode
@Data
@ToString
public class RestUpgradeMetadata
{
    @ApiModelProperty( value = "the total number of pages with workflows history", example = "3" )
    private Long totalPagesWithHistory;
    @ApiModelProperty( value = "the total number of spaces with workflow history", example = "2" )
    private Long totalSpacesWithHistory;
    @ApiModelProperty( value = "total spaces", example = "2" )
    private Long totalSpaces;
    /**
     * This is a Double, not a Long, because a median over an even number of spaces can fall
     * between two counts: spaces with 1 and 2 pages give 1.5.
     */
    @ApiModelProperty( value = "the median number of pages with workflow per space", example = "1.5" )
    private Double medianPagesWithWorkflowPerSpace;
    @ApiModelProperty( value = "the largest amount of pages with workflow per space", example = "2" )
    private Long highestNumPagesWithWorkflowPerSpace;
    @ApiModelProperty( value = "total spaces checked for the upgrade", example = "2" )
    private Long totalUpgradeSpacesChecked;
    @ApiModelProperty( value = "total document activity entries", example = "3" )
    private Long totalDocActivityEntries;
}

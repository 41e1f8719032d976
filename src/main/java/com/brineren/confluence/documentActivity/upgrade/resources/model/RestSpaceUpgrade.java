/*
 * Describes one space's upgrade status as a REST body: its name, key and a link, how many of its
 * pages have workflow history against its page total, and a nested pre-check result. The copying
 * constructor fills every field from a SpaceUpgrade and its space. The no-argument constructor and
 * Lombok accessors leave the fields for Jackson to fill, and Jackson reads the fields directly
 * rather than through getters.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@ApiModel(description = "This is the specification of the space with the data about the workflows and the pages.")
@JsonAutoDetect( fieldVisibility = JsonAutoDetect.Visibility.ANY )
@Data
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class RestSpaceUpgrade
{
    @ApiModelProperty( value = "space name", example = "demo space name", required = true )
    private String name;
    @ApiModelProperty( value = "space key", example = "DEMO", required = true )
    private String key;
    @ApiModelProperty( value = "space home url", example = "/display/DEMO/demo", required = true )
    private String home;
    @ApiModelProperty( value = "number of pages with a workflow history in the space", example = "4", required = true )
    private long numPagesWithHistory;
    @ApiModelProperty( value = "the total number of pages in the space", example = "5", required = true )
    private long totalPages;
    private RestPreCheck preCheck;

    /**
     * Calls spaceUpgrade.getSpace() several times, so both spaceUpgrade and its space must be
     * non-null or this throws a NullPointerException.
     */
    public RestSpaceUpgrade( final SpaceUpgrade spaceUpgrade )
    {
        setName( spaceUpgrade.getSpace().getName() );
        setKey( spaceUpgrade.getSpace().getKey() );
        // A space without a home page falls back to its browse URL path, so home still gets a path
        // in that case.
        setHome( spaceUpgrade.getSpace().getHomePage() != null ? spaceUpgrade.getSpace().getHomePage().getUrlPath() : spaceUpgrade.getSpace().getBrowseUrlPath() );
        setNumPagesWithHistory( spaceUpgrade.getTotalPagesWithActivity() );
        setTotalPages( spaceUpgrade.getTotalPages() );
        // Wraps the domain pre-check in its REST model so the nested object is serialised with the
        // same field rules as this class.
        setPreCheck( new RestPreCheck( spaceUpgrade.getPreCheck() ) );
    }
}

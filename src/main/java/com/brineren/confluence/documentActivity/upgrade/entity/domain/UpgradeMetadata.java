/*
 * Holds the report's figures as boxed numbers with no defaults, so any of them may be null.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import lombok.Data;

/**
 * The figures of the upgrade report.
 */
@Data
public class UpgradeMetadata {
    private Long totalPagesWithHistory;
    private Long totalSpacesWithHistory;
    private Long totalSpaces;
    /**
     * The only fractional figure, because the median of an even count can fall between two counts.
     */
    private Double medianPagesWithWorkflowPerSpace;
    private Long highestNumPagesWithWorkflowPerSpace;
    private Long totalUpgradeSpacesChecked;
    private Long totalDocActivityEntries;
}

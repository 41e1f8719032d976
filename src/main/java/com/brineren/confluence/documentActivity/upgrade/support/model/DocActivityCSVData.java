/*
 * Holds a page's document activity CSV as one string, which getText returns.
 */
package com.brineren.confluence.documentActivity.upgrade.support.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

/**
 * The CSV of a page's document activity.
 */
@Data
@Builder
public class DocActivityCSVData implements SupportData {
    private String csv;

    @Override
    public String getText() {
        // The CSV is returned unchanged, so a csv never set returns null.
        return csv;
    }
}

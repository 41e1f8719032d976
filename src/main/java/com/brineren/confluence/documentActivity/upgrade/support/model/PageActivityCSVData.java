package com.brineren.confluence.documentActivity.upgrade.support.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

/**
 * The CSV of a page's legacy activity report.
 */
@Data
@Builder
public class PageActivityCSVData implements SupportData {
    private String csv;

    @Override
    public String getText() {
        return csv;
    }
}

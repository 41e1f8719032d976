package com.brineren.confluence.documentActivity.upgrade.support.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

/**
 * Where a page's two activity CSVs first differ.
 */
@Data
@Builder
public class DiffData implements SupportData {
    private String content;

    @Override
    public String getText() {
        return content;
    }
}

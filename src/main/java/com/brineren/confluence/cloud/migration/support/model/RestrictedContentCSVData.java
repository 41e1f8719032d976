package com.brineren.confluence.cloud.migration.support.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

/**
 * The restricted content of a migration as CSV.
 */
@Data
@Builder
public class RestrictedContentCSVData implements SupportData {
    private String csv;

    @Override
    public String getText() {
        return csv;
    }
}

package com.brineren.confluence.cloud.migration.support.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

/**
 * The restricted content of a migration as JSON.
 */
@Data
@Builder
public class RestrictedContentJSONData implements SupportData {
    private String json;

    @Override
    public String getText() {
        return json;
    }
}

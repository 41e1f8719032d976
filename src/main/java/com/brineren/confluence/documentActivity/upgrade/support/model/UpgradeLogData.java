package com.brineren.confluence.documentActivity.upgrade.support.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * The messages of a space's pre-check run, one a line.
 */
@Data
@Builder
public class UpgradeLogData implements SupportData {
    private List<String> messages;

    @Override
    public String getText() {
        return String.join("\n", messages) + "\n";
    }
}

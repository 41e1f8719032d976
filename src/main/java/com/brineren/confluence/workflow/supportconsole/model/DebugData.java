package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

/**
 * What the plug-in stores for a page: the page, its current workflow state and its stored workflow history.
 */
@Data
@Builder
public class DebugData implements SupportData {
    private long pageId;
    private String title;
    private String spaceKey;
    private int version;
    private String currentState;
    private String history;

    @Override
    public String getText() {
        return "Page id: " + pageId + "\nTitle: " + title + "\nSpace: " + spaceKey + "\nVersion: " + version
                + "\nCurrent state: " + currentState + "\nWorkflow history: " + history + "\n";
    }
}

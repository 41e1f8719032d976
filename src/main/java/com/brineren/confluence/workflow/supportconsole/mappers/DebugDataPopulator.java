/*
 * Maps a page to a DebugData snapshot for a support file. The page's id, title, space key and
 * version come from the page object. The current workflow state and the stored history are read
 * raw from the content property manager, under the keys StateAccessor defines. The result's
 * getText is what the support file holds.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.DebugData;

/**
 * The debug data of a page, read from its content properties as they are stored.
 */
public class DebugDataPopulator implements SupportConsoleReportDataPopulator<DebugData, AbstractPage> {

    private final ContentPropertyManager contentPropertyManager;

    public DebugDataPopulator(ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    @Override
    public DebugData populateForTarget(AbstractPage page) {
        // The current state is read as a string property and the history as a text property. If
        // either comes back null, the string concatenation in getText prints it as the word null.
        return DebugData.builder()
                .pageId(page.getId())
                .title(page.getTitle())
                .spaceKey(page.getSpaceKey())
                .version(page.getVersion())
                .currentState(contentPropertyManager.getStringProperty(page, StateAccessor.CURRENT_STATE_KEY))
                .history(contentPropertyManager.getTextProperty(page, StateAccessor.HISTORY_KEY))
                .build();
    }
}

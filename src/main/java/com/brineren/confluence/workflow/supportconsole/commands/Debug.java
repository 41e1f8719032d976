package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

/**
 * The debug file of a page: what the plug-in stores for it.
 */
public class Debug extends SupportCommand<SupportData> {
    public Debug(SupportPresenter supportPresenter) {
        super(supportPresenter, "debug.txt");
    }
}

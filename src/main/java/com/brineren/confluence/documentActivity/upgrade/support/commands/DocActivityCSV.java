package com.brineren.confluence.documentActivity.upgrade.support.commands;

import com.brineren.confluence.documentActivity.upgrade.support.model.DocActivityCSVData;
import com.brineren.confluence.workflow.supportconsole.commands.SupportCommand;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

/**
 * The CSV of a page's document activity, as a pre-check generated it.
 */
public class DocActivityCSV extends SupportCommand<DocActivityCSVData> {
    public DocActivityCSV(SupportPresenter supportPresenter) {
        super(supportPresenter, "doc-activity.csv");
    }
}

/*
 * A support command for a page's legacy activity report CSV: its base class gets the presenter and
 * the name "page-activity.csv", with PageActivityCSVData as the data type.
 */
package com.brineren.confluence.documentActivity.upgrade.support.commands;

import com.brineren.confluence.documentActivity.upgrade.support.model.PageActivityCSVData;
import com.brineren.confluence.workflow.supportconsole.commands.SupportCommand;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

/**
 * The CSV of a page's legacy activity report.
 */
public class PageActivityCSV extends SupportCommand<PageActivityCSVData> {
    public PageActivityCSV(SupportPresenter supportPresenter) {
        super(supportPresenter, "page-activity.csv");
    }
}

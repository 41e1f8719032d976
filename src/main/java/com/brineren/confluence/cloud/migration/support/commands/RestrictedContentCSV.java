/*
 * Binds a support command to RestrictedContentCSVData, whose text is its csv string, under the
 * file name restricted-content.csv. Presenting that data is left to the given SupportPresenter,
 * through the base class.
 */
package com.brineren.confluence.cloud.migration.support.commands;

import com.brineren.confluence.cloud.migration.support.model.RestrictedContentCSVData;
import com.brineren.confluence.workflow.supportconsole.commands.SupportCommand;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

/**
 * The migration support file listing restricted content as CSV.
 */
public class RestrictedContentCSV extends SupportCommand<RestrictedContentCSVData> {
    public RestrictedContentCSV(SupportPresenter supportPresenter) {
        super(supportPresenter, "restricted-content.csv");
    }
}

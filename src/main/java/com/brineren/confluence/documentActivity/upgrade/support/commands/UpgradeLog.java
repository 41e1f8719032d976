/*
 * A support command for a space's pre-check errors: its base class gets the presenter and the name
 * "upgrade.log", with UpgradeLogData, whose text puts one message per line, as the data type.
 */
package com.brineren.confluence.documentActivity.upgrade.support.commands;

import com.brineren.confluence.documentActivity.upgrade.support.model.UpgradeLogData;
import com.brineren.confluence.workflow.supportconsole.commands.SupportCommand;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

/**
 * The errors of a space's pre-check run.
 */
public class UpgradeLog extends SupportCommand<UpgradeLogData> {
    public UpgradeLog(SupportPresenter supportPresenter) {
        super(supportPresenter, "upgrade.log");
    }
}

/*
 * Declares a support command over DiffData under the output name diff.txt, with all behaviour
 * inherited from SupportCommand.
 */
package com.brineren.confluence.documentActivity.upgrade.support.commands;

import com.brineren.confluence.documentActivity.upgrade.support.model.DiffData;
import com.brineren.confluence.workflow.supportconsole.commands.SupportCommand;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

/**
 * Where a page's two activity CSVs first differ.
 */
public class Diff extends SupportCommand<DiffData> {
    public Diff(SupportPresenter supportPresenter) {
        // The name is fixed, so every Diff run uses the same file name.
        super(supportPresenter, "diff.txt");
    }
}

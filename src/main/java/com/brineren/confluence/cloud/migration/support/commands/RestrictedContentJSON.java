/*
 * Binds a support command to RestrictedContentJSONData, whose text is its json string, under the
 * file name restricted-content.json. Presenting that data is left to the given SupportPresenter,
 * through the base class.
 */
package com.brineren.confluence.cloud.migration.support.commands;

import com.brineren.confluence.cloud.migration.support.model.RestrictedContentJSONData;
import com.brineren.confluence.workflow.supportconsole.commands.SupportCommand;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

/**
 * The migration support file listing restricted content as JSON.
 */
public class RestrictedContentJSON extends SupportCommand<RestrictedContentJSONData> {
    public RestrictedContentJSON(SupportPresenter supportPresenter) {
        super(supportPresenter, "restricted-content.json");
    }
}

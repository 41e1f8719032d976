/*
 * Runs the parent's execute and discards its result, always returning SUCCESS. Exceptions from the
 * parent still propagate.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.brineren.confluence.workflow.actions.AbstractWorkflowDataAction;

public class WorkflowsUsageAction extends AbstractWorkflowDataAction {
    @Override
    public String execute() throws Exception {
        super.execute();

        return SUCCESS;
    }
}

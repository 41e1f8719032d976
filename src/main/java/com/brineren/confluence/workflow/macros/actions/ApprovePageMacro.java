/*
 * Approves the current page through ApprovalManager when the approve-page macro runs. execute
 * reads an optional comment, plus a required approval name when in a workflow action or inside a
 * workflow macro. It then passes these, the page and getApproveFlag's value to approve. Workflow
 * errors are reported through the inherited logMessage, and on the normal path the macro renders
 * nothing.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.opensymphony.util.TextUtils;

import java.util.Map;

public class ApprovePageMacro extends IpcMacro {

    public static final String PARAM_COMMENT="comment";

    protected ApprovalManager approvalManager;

    protected String childApprovedState;
    
    @Override
    protected String getName() {
        return "approve-page";
    }

    /**
     * Uses the currently authenticated user as the approver; the four trailing booleans are fixed
     * in this call.
     */
    protected void approve(String approvalName, String comment, AbstractPage page, boolean approved) throws WorkflowException {
        approvalManager.approvePage(page, approvalName, approved, comment, AuthenticatedUserThreadLocal.get(), true, false, false, false );
    }

    /**
     * Value handed to approve as the approved flag; it is true in this class.
     */
    protected boolean getApproveFlag() {
        return true;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        checkRunMode(renderContext);

        try {
            String approvalName=null;
            String comment = (String)parameters.get(PARAM_COMMENT);
            // we answer to ipc requests too
            if(inWorkflowAction(renderContext) || inWorkflowMacro(renderContext)) {
                approvalName=(String)parameters.get("0");
                if( ! TextUtils.stringSet(approvalName) ) {
                    throw new MacroException("approvalName not provided");
                }
            }
            // Assumes the render context is a PageContext; the cast fails for any other context.
            AbstractPage page = (AbstractPage)((PageContext)renderContext).getEntity();
            boolean approved = getApproveFlag();
            ValueStore valueStore = getValueStore(renderContext);
            // References to the value store in the comment are replaced before approving.
            // getValueStore throws WorkflowException when no store is set, and that exception is
            // caught below.
            if( comment != null ) {
                comment = valueStore.replaceReferences(comment);
            }

            approve(approvalName, comment, page, approved);
        } catch( WorkflowException e ) {
            logMessage(renderContext, e);
        }
        return "";
    }

    /**
     * A "workflow" render-context parameter marks rendering inside a workflow macro.
     */
    private boolean inWorkflowMacro(RenderContext renderContext) {
        return renderContext.getParam("workflow")!=null;
    }

    public void setApprovalManager(ApprovalManager approvalManager) {
        this.approvalManager = approvalManager;
    }
}

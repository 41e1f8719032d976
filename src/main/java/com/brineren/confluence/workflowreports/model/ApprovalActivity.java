package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The decision of an approver on an approval check. The signature mode is the text telling how it was signed, empty
 * when it was not.
 */
@Getter
@AllArgsConstructor
public class ApprovalActivity implements Activity {
    private final ApprovalCheck approvalCheck;
    private final Approver approver;
    private final String signatureMode;

    @Override
    public Date getDate() {
        return approver.getDate();
    }

    @Override
    public String getPerformer() {
        return approver.getUsername();
    }

    @Override
    public String getComment() {
        return approver.getComment();
    }

    @Override
    public String getActivityKey() {
        return "approval";
    }
}

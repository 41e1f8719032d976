package com.brineren.confluence.documentActivity.domain.entities;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The kind of an action: what it concerns (its type) and what happened to it (its subtype).
 */
@Data
@AllArgsConstructor
public class ActionType {
    private Type type;
    private Subtype subtype;

    public enum Type {
        PAGE, COMMENT, APPROVAL, STATE, TASK, READ_CONFIRMATION
    }

    public enum Subtype {
        PAGE_CREATED, PAGE_UPDATED,
        APPROVAL_APPROVED, APPROVAL_REJECTED, APPROVAL_ASSIGNED, APPROVAL_UNASSIGNED,
        STATE_TRANSITION, STATE_OVERRIDE, STATE_INIT, STATE_EXPIRED, STATE_EXPIRY_UPDATE, STATE_EXPIRY_REMOVED,
        TASK_ASSIGNMENT, TASK_UNASSIGNMENT, TASK_COMPLETION, TASK_CREATION, TASK_UPDATE, TASK_DELETION,
        TASK_DUE_DATE, TASK_DUE_DATE_DELETED, TASK_DUE_DATE_EXPIRED,
        READACK_COMPLETED
    }
}

package com.brineren.confluence.documentActivity.domain.entities;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One fact about an action: a text value (a name, a comment, a date in epoch milliseconds...) or the users it
 * concerns (its participants, e.g. the users assigned).
 */
@Data
@AllArgsConstructor
public class ActionDetail {
    private Type type;
    private String value;
    private List<Actor> participants = new ArrayList<>();

    public enum Type {
        PAGE_COMMENT, PAGE_VERSION_COMMENT,
        STATE_NAME, STATE_SOURCE, STATE_COMMENT, NEW_EXPIRY_DATE,
        APPROVAL_NAME, APPROVAL_ROLE, APPROVAL_COMMENT, APPROVAL_SIGNATURE_TYPE, APPROVAL_SIGNATURE_MODE,
        APPROVAL_USER_ASSIGNED, APPROVAL_USER_UNASSIGNED,
        TASK_NAME, TASK_DESCRIPTION, TASK_COMMENT, TASK_USER_ASSIGNED, TASK_DUE_DATE
    }
}

package com.brineren.workflow.model;

/**
 * What an approver gave to sign a decision: nothing, the password alone, or the username and the password.
 */
public enum SignatureType {
    NONE, PASSWORD, USERID_AND_PASSWORD
}

package com.brineren.confluence.ipc.api.contracts;

import com.brineren.workflow.WorkflowException;

/**
 * Credential checks offered to other apps: the one who signs must be the current user and give
 * their second credential.
 */
public interface CredentialManager {

    /**
     * True when the name is the current user's.
     */
    boolean checkUserCredential(String user);

    /**
     * True when the password (or code, depending on the e-signature mode) is the current user's.
     */
    boolean checkPasswordCredential(String password) throws WorkflowException;
}

/*
 * Carries a new expiry date for one user's signing token; the validator rejects it when it is
 * absent, when the key names no user, or when the date is not after now.
 */
package com.brineren.confluence.workflow.esignatures.model;

import java.util.Date;

/**
 * An administrator's new expiry date for a user's signing token.
 */
public class TokenExpiryDateUpdateRequest {

    private String userKey;
    private Date expiryDate;

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }
}

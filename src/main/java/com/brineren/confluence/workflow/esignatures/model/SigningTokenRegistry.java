package com.brineren.confluence.workflow.esignatures.model;

import java.util.Date;

/**
 * What may be shown or changed of a user's signing token: never its secret. As a change, the
 * fields left null stay as they are.
 */
public class SigningTokenRegistry {

    private String userKey;
    private Integer failedAttempts;
    private Date creationTimestamp;
    private Date expiryTimestamp;

    public void updateFailedAttempts() {
        failedAttempts = failedAttempts == null ? 1 : failedAttempts + 1;
    }

    public void clearFailedAttempts() {
        failedAttempts = 0;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public Integer getFailedAttempts() {
        return failedAttempts;
    }

    public void setFailedAttempts(Integer failedAttempts) {
        this.failedAttempts = failedAttempts;
    }

    public Date getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Date creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Date getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(Date expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }
}

package com.brineren.confluence.workflow.esignatures.ao.entity;

import java.util.Date;

/**
 * A user's signing token: the secret of their authenticator, failed code attempts since the last
 * valid one, and when it was created and expires (no expiry: it does not expire).
 */
public class BaseSigningTokenRecord {

    private int id;
    private String userKey;
    private String secretKey;
    private int failedAttempts;
    private Date creationTimestamp;
    private Date expiryTimestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    public void setFailedAttempts(int failedAttempts) {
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

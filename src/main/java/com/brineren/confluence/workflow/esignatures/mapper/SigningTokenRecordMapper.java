/*
 * Copies a stored token record into a new SigningTokenRegistry field by field, leaving out the id
 * and the secret key.
 */
package com.brineren.confluence.workflow.esignatures.mapper;

import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;

public final class SigningTokenRecordMapper {

    private SigningTokenRecordMapper() {
    }

    /**
     * Everything but the secret.
     */
    public static SigningTokenRegistry recordToSigningTokenRegistry(BaseSigningTokenRecord record) {
        // A new registry is made on each call, and a null record throws a NullPointerException at
        // the first getter.
        final SigningTokenRegistry registry = new SigningTokenRegistry();
        registry.setUserKey(record.getUserKey());
        registry.setFailedAttempts(record.getFailedAttempts());
        registry.setCreationTimestamp(record.getCreationTimestamp());
        registry.setExpiryTimestamp(record.getExpiryTimestamp());
        return registry;
    }
}

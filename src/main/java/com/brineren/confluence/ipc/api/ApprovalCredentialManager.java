/*
 * Checks approval credentials against the user logged in on the current thread. A user check is a
 * case-insensitive name comparison. A password check follows the configured e-signature mode: in
 * Confluence mode it is a normal login via UserAccessor, with the thread's user put back
 * afterwards; in OTP mode it validates a time-based code against the user's stored signing token
 * and records the success or failure on that token. Any other mode, or a missing user name or
 * password, yields false.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.ipc.api.contracts.CredentialManager;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.mapper.SigningTokenRecordMapper;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.brineren.workflow.WorkflowException;
import com.opensymphony.util.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovalCredentialManager implements CredentialManager {

    private static final Logger log = LoggerFactory.getLogger(ApprovalCredentialManager.class);

    /**
     * Supplies the configured credential mode string that decides which check
     * checkPasswordCredential runs.
     */
    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;

    /**
     * Reads, updates and purges the per-user signing token records used in OTP mode.
     */
    private final ESignaturesService eSignaturesService;

    private final UserAccessor userAccessor;

    private final SystemInformationService systemInformationService;

    private final DarkFeatureManager darkFeatureManager;

    public ApprovalCredentialManager(ESignaturesConfigurationManager eSignaturesConfigurationManager, ESignaturesService eSignaturesService, UserAccessor userAccessor, SystemInformationService systemInformationService, DarkFeatureManager darkFeatureManager) {
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.eSignaturesService = eSignaturesService;
        this.userAccessor = userAccessor;
        this.systemInformationService = systemInformationService;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    public boolean checkUserCredential(final String user) {
        // A null or empty name is rejected outright, so the comparison below never sees an empty
        // string. For example, "JDoe" matches a logged-in "jdoe".
        if(TextUtils.stringSet(user)) {
            return user.equalsIgnoreCase(AuthenticatedUserThreadLocal.getUsername());
        } else {
            return false;
        }
    }

    @Override
    public boolean checkPasswordCredential(final String password) throws WorkflowException {
        final String userName = AuthenticatedUserThreadLocal.getUsername();

        // Both a logged-in user name and a non-empty password are required before any credential
        // backend is consulted.
        if (!(TextUtils.stringSet(userName) && TextUtils.stringSet(password))) {
            return false;
        } else {
            final String credentials = eSignaturesConfigurationManager.getESignaturesCredentials();
            
            if (credentials.equals(ESignatureCredentials.Credentials.CONFLUENCE.getValue())) {
                // The user captured here is what the finally block restores, and it runs even if
                // authenticate throws.
                final ConfluenceUser authenticatedUser = AuthenticatedUserThreadLocal.get();
                final boolean authenticated;
                try {
                    authenticated = userAccessor.authenticate(userName, password);
                } finally {
                    // if userAccessor.authenticate cleared AuthenticatedUserThreadLocal, restore it here
                    if (AuthenticatedUserThreadLocal.get() == null) {
                        log.debug("AWP-8483: AuthenticatedUser is null after userAccessor.authenticate");
                        AuthenticatedUserThreadLocal.set(authenticatedUser);
                    }
                }
                return authenticated;

            } else if (credentials.equals(ESignatureCredentials.Credentials.OTP.getValue())) {
                // No token record for the user means OTP is not set up, so the check fails without
                // touching any failed-attempt counter.
                final BaseSigningTokenRecord baseSigningTokenRecord = getSigningTokenRecordApproval();
                if(baseSigningTokenRecord == null)
                {
                    return false;
                }
                // The password is treated as a one-time code and checked against the secret stored
                // on the record.
                boolean isValidCredentials = new TOTPHelper().isValid(baseSigningTokenRecord.getSecretKey(), password);
                // The counter is persisted on both outcomes before the result is returned.
                updateSigningTokenRecord(isValidCredentials, baseSigningTokenRecord);
                return isValidCredentials;
            }
            // A mode matching neither known value is treated as a failed check.
            return false;
        }
    }

    /*
        Clears the failed attempts counter on a valid credential, increases it otherwise.
    */
    private void updateSigningTokenRecord(boolean isValidCredential, BaseSigningTokenRecord baseSigningTokenRecord) {
        // The record is converted to the registry model, and that model, not the record, is
        // changed and sent back to the service.
        final SigningTokenRegistry signingTokenRegistry = SigningTokenRecordMapper.recordToSigningTokenRegistry(baseSigningTokenRecord);

        if(isValidCredential) {
            signingTokenRegistry.clearFailedAttempts();
        } else {
            signingTokenRegistry.updateFailedAttempts();
        }
        // A failure to save is only logged, so the verification result returned by the caller
        // still stands.
        try {
            eSignaturesService.updateSigningTokeRecord(signingTokenRegistry);
        } catch (Exception e) {
            log.error("Could not update signing record when checking approval credentials! id : {}", baseSigningTokenRecord.getId(), e);
        }
    }

    private BaseSigningTokenRecord getSigningTokenRecordApproval() throws WorkflowException
    {
        // Called only after checkPasswordCredential has confirmed that a user name is set on the
        // thread.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        final BaseSigningTokenRecord baseSigningTokenRecord;

        try{
            baseSigningTokenRecord = eSignaturesService.getSigningTokenRecord(user.getKey().getStringValue());
        }catch( AESEncryptionException ex){
            log.error("Error parsing user OTP secret key, removing key for user: " + user.getKey().getStringValue());
            eSignaturesService.purgeSigningToken(user.getKey().getStringValue());
            String errorMessage = ConfluenceActionSupport.getTextStatic("brineren.esignatures.signing.otp.error.encryption");
            throw new WorkflowException(errorMessage);

        }

        // May be null when the user has no record, which the caller treats as a failed check.
        return baseSigningTokenRecord;
    }
}

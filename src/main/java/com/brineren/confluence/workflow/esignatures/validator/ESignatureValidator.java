package com.brineren.confluence.workflow.esignatures.validator;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.workflow.esignatures.model.TokenExpiryDateUpdateRequest;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.opensymphony.util.TextUtils;

import java.util.Date;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Checks what an administrator sends about a user's signing token. A failing check keeps its
 * localized message for getJSONError, until the next check.
 */
public class ESignatureValidator {

    private final UserAccessor userAccessor;
    private String error;

    /**
     * The checks here are of users and dates; codes are the TOTP helper's own to check.
     */
    public ESignatureValidator(TOTPHelper totpHelper, UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /**
     * True when the key is set and is a user's key.
     */
    public boolean isUserValid(String userKey) {
        if (!TextUtils.stringSet(userKey) || userKey.isBlank()) {
            return fail("brineren.esignatures.validation.user.empty");
        }
        if (userAccessor.getUserByKey(new UserKey(userKey)) == null) {
            return fail("brineren.esignatures.validation.user.unknown", userKey);
        }
        return true;
    }

    /**
     * True when the request is missing, its user is not valid, or its expiry date is missing or
     * past.
     */
    public boolean isInvalidValidUpdateRequest(TokenExpiryDateUpdateRequest request) {
        if (request == null) {
            return !fail("brineren.esignatures.validation.request.empty");
        }
        if (!isUserValid(request.getUserKey())) {
            return true;
        }
        if (request.getExpiryDate() == null) {
            return !fail("brineren.esignatures.validation.expiry.empty");
        }
        if (!request.getExpiryDate().after(new Date())) {
            return !fail("brineren.esignatures.validation.expiry.past");
        }
        return false;
    }

    /**
     * The last failed check, as {"status": 400, "message": ...}.
     */
    public String getJSONError() {
        return new JSONObject()
                .put("status", Response.Status.BAD_REQUEST.getStatusCode())
                .put("message", error)
                .toString();
    }

    private boolean fail(String key, Object... args) {
        error = ConfluenceActionSupport.getTextStatic(key, args);
        return false;
    }
}

/*
 * REST model of the e-signature settings: the credentials mode is fixed by the constructor, while
 * the list of SigningTokenRegistry entries is set afterwards and is null until then.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;

import java.util.List;

/**
 * The e-signature settings: the credentials mode and the signing tokens of the users.
 */
public class RestESignatures {

    private final String credentials;
    private List<SigningTokenRegistry> userEsignatureData;

    public RestESignatures(String credentials) {
        this.credentials = credentials;
    }

    public String getCredentials() {
        return credentials;
    }

    public List<SigningTokenRegistry> getUserEsignatureData() {
        return userEsignatureData;
    }

    public void setUserEsignatureData(List<SigningTokenRegistry> userEsignatureData) {
        this.userEsignatureData = userEsignatureData;
    }
}

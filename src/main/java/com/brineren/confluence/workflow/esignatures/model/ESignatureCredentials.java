package com.brineren.confluence.workflow.esignatures.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * The credential a signer gives besides their user name: their Confluence password, or a one-time
 * code of their signing token. Also the body of a request that changes the mode.
 */
public class ESignatureCredentials {

    public enum Credentials {
        CONFLUENCE("confluence"),
        OTP("otp");

        private final String value;

        Credentials(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        /**
         * The mode of that value, in any case, or null for anything else.
         */
        @JsonCreator
        public static Credentials fromString(String value) {
            for (Credentials credentials : values()) {
                if (credentials.value.equalsIgnoreCase(value)) {
                    return credentials;
                }
            }
            return null;
        }
    }

    private Credentials credentials;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
}

package com.brineren.confluence.workflow.esignatures.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * The credentials e-signatures are made with: the user's wiki password, or a one-time code of a signing token.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESignatureCredentials {
    private Credentials credentials;

    public enum Credentials {
        CONFLUENCE("confluence"), OTP("otp");

        private final String value;

        Credentials(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        /** The credentials of that value, in any case; null for any other text. */
        @JsonCreator
        public static Credentials fromString(String value) {
            for (Credentials credentials : values()) {
                if (credentials.value.equalsIgnoreCase(value == null ? null : value.trim())) {
                    return credentials;
                }
            }
            return null;
        }
    }
}

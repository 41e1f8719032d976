package com.brineren.confluence.workflow.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * The decision of one user on an approval: approved or rejected, when, with what comment, under which role, and how it
 * was signed (signature type, e.g. PASSWORD, and credentials mode, e.g. confluence or otp; both null when unsigned).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Approver {
    private String username;
    private boolean approved;
    private Date date;
    private String comment;
    private String role;
    private String signatureType;
    private String signatureMode;
}

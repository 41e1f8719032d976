package com.brineren.confluence.cloud.migration.entity;

/**
 * Where a space's task that attaches the workflow activity CSVs stands.
 */
public enum AttachActivityTaskStatus {
    NOT_RUN("Not run"), IN_PROGRESS("In progress"), COMPLETED("Completed"), FAIL("Failed");

    private final String value;

    AttachActivityTaskStatus(String value) {
        this.value = value;
    }

    /** The status as shown to users. */
    public String getValue() {
        return value;
    }
}

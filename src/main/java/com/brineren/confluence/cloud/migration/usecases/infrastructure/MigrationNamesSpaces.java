package com.brineren.confluence.cloud.migration.usecases.infrastructure;

/**
 * The mapping namespaces of the migration gateway, and the prefix of the user ids of the users namespace.
 */
public enum MigrationNamesSpaces {
    USERS_KEY("identity:user"),
    USERS_KEY_PREFIX("confluence.userkey/"),
    CONFLUENCE_PAGES("confluence:page"),
    CONFLUENCE_BLOGPOST("confluence:blogpost");

    private final String value;

    MigrationNamesSpaces(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

package com.brineren.confluence.dataextractor;

import java.util.List;

/**
 * The JSON content properties the data extractor writes on a page, and the groups it updates them by (the names
 * DefaultDataExtractorManager switches on).
 */
public final class JsonContentPropertiesKeys {
    private static final List<String> GROUPS = List.of("workflows", "readacks", "tasks");
    /** The global model version comes first, so that a page whose clearing stops half-way reads as not populated. */
    private static final List<String> ALL = List.of("comalaworkflowsglobalmodelversion",
            "comalaworkflows", "comalaworkflowsapprovals", "comalaworkflowsapprovedapprovals", "comalaworkflowspendingapprovals",
            "comalaworkflowsrejectedapprovals", "comalaworkflowspendingapprovers", "comalaworkflowsfinishedapprovers",
            "comalaworkflowslastfinalversionapprovers", "comalaworflowscurrentmodelversion",
            "readack", "comalaworkflowstasks", "comalaworkflowstaskscurrentmodelversion");

    private JsonContentPropertiesKeys() {
    }

    /** The groups of an update of all properties, in the order they are written. */
    public static List<String> getGroupsOfJsonCPs() {
        return GROUPS;
    }

    /** Every key the data extractor writes. */
    public static List<String> getAllJsonCPs() {
        return ALL;
    }
}

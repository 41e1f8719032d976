package com.brineren.confluence.states.model;

/**
 * Why a page entered a state other than through a transition of its workflow. The i18n name is the key of the text
 * shown for the reason.
 */
public enum StateChangeReason {
    ADMIN_OVERRIDE("com.brineren.workflows.stateChangeReason.adminOverride"),
    SPACE_INITIALISE("com.brineren.workflows.stateChangeReason.spaceInitialise");

    private final String i18nName;

    StateChangeReason(String i18nName) {
        this.i18nName = i18nName;
    }

    public String getI18nName() {
        return i18nName;
    }
}

package com.brineren.confluence.workflow.supportconsole.model.contract;

/**
 * The content of one support file.
 */
public interface SupportData {
    /** The text the file holds. */
    String getText();
}

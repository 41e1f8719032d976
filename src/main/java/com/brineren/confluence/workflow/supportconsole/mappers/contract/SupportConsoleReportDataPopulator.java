package com.brineren.confluence.workflow.supportconsole.mappers.contract;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

/**
 * Gathers the support data of a target (e.g. a page).
 */
public interface SupportConsoleReportDataPopulator<D extends SupportData, T> {
    D populateForTarget(T target);
}

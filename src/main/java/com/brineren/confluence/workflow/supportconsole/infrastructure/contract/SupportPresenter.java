package com.brineren.confluence.workflow.supportconsole.infrastructure.contract;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Lays support data out as a file.
 */
public interface SupportPresenter {
    /** Writes the data as the file of that name in the folder (created when missing) and gives the file. */
    Path present(Path folder, String fileName, SupportData data) throws IOException;
}

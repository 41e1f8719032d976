/*
 * Base of the support-console commands: each subclass fixes a file name when it is built, and
 * generateSupportFile passes the folder, that name and the data to the shared SupportPresenter,
 * returning the path it gives back.
 */
package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.io.IOException;
import java.nio.file.Path;

/**
 * One kind of support file, written under its own name through the presenter.
 */
public abstract class SupportCommand<D extends SupportData> {

    private final SupportPresenter supportPresenter;
    private final String fileName;

    protected SupportCommand(SupportPresenter supportPresenter, String fileName) {
        this.supportPresenter = supportPresenter;
        this.fileName = fileName;
    }

    /**
     * An IOException from the presenter passes to the caller.
     */
    public Path generateSupportFile(D data, Path folder) throws IOException {
        return supportPresenter.present(folder, fileName, data);
    }
}

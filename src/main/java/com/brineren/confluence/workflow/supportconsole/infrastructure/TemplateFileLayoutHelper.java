/*
 * Implements the presenter contract by turning the data's text into a file inside the given
 * folder.
 */
package com.brineren.confluence.workflow.supportconsole.infrastructure;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes support files as UTF-8 text; a file of the same name is replaced.
 */
public class TemplateFileLayoutHelper implements SupportPresenter {

    @Override
    public Path present(Path folder, String fileName, SupportData data) throws IOException {
        // The folder is created first, and one that already exists is accepted, so the write below
        // also works on a fresh folder.
        Files.createDirectories(folder);
        // Files.writeString returns the path it wrote to, so the caller gets
        // folder.resolve(fileName).
        return Files.writeString(folder.resolve(fileName), data.getText(), StandardCharsets.UTF_8);
    }
}

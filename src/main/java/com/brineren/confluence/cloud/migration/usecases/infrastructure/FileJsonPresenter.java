package com.brineren.confluence.cloud.migration.usecases.infrastructure;

import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Data as a new JSON file in the server's temporary folder, removed when the server stops.
 */
public class FileJsonPresenter implements Presenter<File> {
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public File present(Object data) {
        try {
            File file = File.createTempFile("workflows-migration-", ".json");
            file.deleteOnExit();
            objectMapper.writeValue(file, data);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

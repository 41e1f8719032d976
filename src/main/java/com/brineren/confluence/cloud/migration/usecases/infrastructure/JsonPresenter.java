/*
 * Renders any object as a JSON string with one Jackson ObjectMapper per presenter. The IOException
 * that Jackson declares is rethrown unchecked, so present needs no throws clause.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure;

import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Data as JSON text.
 */
public class JsonPresenter implements Presenter<String> {
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String present(Object data) {
        try {
            return objectMapper.writeValueAsString(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

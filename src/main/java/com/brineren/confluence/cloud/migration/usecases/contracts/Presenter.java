package com.brineren.confluence.cloud.migration.usecases.contracts;

/**
 * Lays data out for sending: as text, as a file...
 */
public interface Presenter<T> {
    T present(Object data);
}

package com.brineren.confluence.dataextractor.model.version;

/**
 * The version of the whole set of JSON content properties the data extractor writes. A page whose stored global model
 * version differs is not populated yet: raise it when the properties change shape.
 */
public final class GlobalContentPropertyModelVersion {
    public static final int CONTENT_PROPERTY_MODEL_VERSION = 1;

    private GlobalContentPropertyModelVersion() {
    }
}

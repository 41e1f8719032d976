package com.brineren.confluence.metadata;

import com.atlassian.confluence.core.ContentEntityObject;

/**
 * Reads a named metadata value of a content item.
 */
public interface MetadataAccessor {

    /**
     * @param ceo the content that holds the value
     * @param value the name of the value
     * @param loopIterations how many lookups led to this one; a top-level call passes 0
     * @return the value as text, never null: "" when there is none
     */
    String getValue(ContentEntityObject ceo, String value, int loopIterations);
}

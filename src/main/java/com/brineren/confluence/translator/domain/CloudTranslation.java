package com.brineren.confluence.translator.domain;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * A Cloud workflow and the messages about what of the Server workflow it could not keep, by kind of message.
 */
@Getter
@Builder
public class CloudTranslation {
    private final Map<String, Object> workflow;
    private final Map<String, Set<Object>> messages;

    /** Adds the entries to the messages of that kind. */
    public void addErrors(String kind, Set<Object> entries) {
        messages.computeIfAbsent(kind, key -> new HashSet<>()).addAll(entries);
    }
}

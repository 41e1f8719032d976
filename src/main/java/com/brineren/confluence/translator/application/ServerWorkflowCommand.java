package com.brineren.confluence.translator.application;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * A Server workflow to translate, in its JSON form read as a map.
 */
@Getter
@Builder
public class ServerWorkflowCommand {
    private final Map<String, Object> workflow;
}

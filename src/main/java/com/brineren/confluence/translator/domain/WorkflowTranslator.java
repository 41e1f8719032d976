package com.brineren.confluence.translator.domain;

import com.brineren.confluence.translator.application.ServerWorkflowCommand;

/**
 * Turns a Server workflow into its Cloud form.
 */
public interface WorkflowTranslator {
    CloudTranslation handle(ServerWorkflowCommand command);
}

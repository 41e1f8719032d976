/*
 * Wraps the command's workflow map in a ServerWorkflow and returns its Cloud translation.
 */
package com.brineren.confluence.translator.application;

import com.brineren.confluence.translator.domain.CloudTranslation;
import com.brineren.confluence.translator.domain.ServerWorkflow;
import com.brineren.confluence.translator.domain.WorkflowTranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerWorkflowTranslator implements WorkflowTranslator {

    private static final Logger log = LoggerFactory.getLogger(ServerWorkflowTranslator.class);

    @Override
    public CloudTranslation handle(ServerWorkflowCommand command){
        // The builder creates a fresh wrapper for each call, so no state carries over between
        // commands.
        return ServerWorkflow.builder().workflow(command.getWorkflow()).build().toCloud();
    }

}

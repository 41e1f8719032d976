/*
 * Exposes a JSON POST endpoint that converts a workflow written in server wiki markup into the
 * cloud workflow format. translate runs four steps in order: it parses the markup, serialises the
 * parsed workflow to JSON, hands that JSON as a map to the WorkflowTranslator, and checks the
 * result against the bundled cloud JSON schema. The nested classes are the request and response
 * bodies. parseValidation turns schema failures into localized text, so raw validator output is
 * never sent back.
 */
package com.brineren.confluence.translator.infrastructure;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.translator.application.ServerWorkflowCommand;
import com.brineren.confluence.translator.domain.CloudTranslation;
import com.brineren.confluence.translator.domain.WorkflowTranslator;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/translator/translate")
public class TranslateResource {

    private static final Logger log = LoggerFactory.getLogger(TranslateResource.class);

    private final WorkflowMarkupManager workflowMarkupManager;
    private final WorkflowTranslator workflowTranslator;

    public TranslateResource(WorkflowMarkupManager workflowMarkupManager, WorkflowTranslator workflowTranslator) {
        this.workflowMarkupManager = workflowMarkupManager;
        this.workflowTranslator = workflowTranslator;
    }

    /**
     * <p>Translate a Server Workflow to Cloud</p>
     *
     * @request.representation.doc
     * #representation(TranslateRequest)
     *
     * @response.representation.200.doc
     * #representation(TranslateResponse)
     * @response.representation.400.qname BadRequest
     * @response.representation.400.doc
     * #description(The workflow is not valid)
     * @response.representation.500.qname InternalServerError
     * @response.representation.500.doc
     * #description(There was an error while translating this workflow)
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @WorkflowsAppRequired // checks that workflows app is installed
    @StatusCodes({
            // These codes feed the generated API documentation only; the status each branch really
            // returns is chosen in the body of translate.
            @ResponseCode( code = 200, condition = "Workflow translated successfully" ),
            @ResponseCode( code = 400, condition = "Workflow is not valid" ),
            @ResponseCode( code = 500, condition = "There was an error translating the workflow" )
    })
    @TypeHint(TranslateResponse.class)
    public Response translate(TranslateRequest request) {
        try {
            // Parse errors come back on the Workflow as an error message rather than as an
            // exception, so they must be checked before anything else runs.
            Workflow workflow = workflowMarkupManager.parseFromWikiMarkup(request.markup());
            // A blank or whitespace-only message counts as success, so the flow continues to
            // conversion.
            if (StringUtils.isNotBlank(workflow.getErrorMessage())) {
                return Response.status(Response.Status.BAD_REQUEST).entity(workflow.getErrorMessage()).build();
            }
            // The workflow is turned into a JSON string and then into a plain Map, because the
            // translator command takes untyped map data rather than the Workflow object.
            String jsonWorkflowString = workflowMarkupManager.convertToJson(workflow);
            CloudTranslation cloudTranslation = workflowTranslator.handle(ServerWorkflowCommand.builder()
                    .workflow(new JSONObject(jsonWorkflowString).toMap())
                    .build());
            // The translated map is turned back into JSON text and validated against the cloud
            // schema resource on the classpath. A present Optional holds the validator's failure
            // message.
            Optional<String> validationException = workflowMarkupManager.validateJsonMarkup(new JSONObject(cloudTranslation.getWorkflow()).toString(), "/workflows/cloud-schema-workflow.json");
            if (validationException.isPresent()) {
                // A schema failure means the translator produced bad output, not that the caller
                // sent bad input, so it is reported as 500 instead of 400.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(parseValidation(validationException.get())).build();
            }

            // A successful response wraps both the translated workflow map and the translator's
            // grouped messages.
            return Response.ok(new TranslateResponse(CloudTranslationDto.builder()
                    .workflow(cloudTranslation.getWorkflow())
                    .messages(cloudTranslation.getMessages())
                    .build())).build();
        } catch (Exception e) {
            // The request's Lombok toString includes the full markup, so the log entry shows
            // exactly which input failed.
            log.error(MessageFormat.format("There was an error translating the workflow: {0}", request), e);
            // Exception text is HTML-escaped before it is returned, so for example "<b>" becomes
            // "&lt;b&gt;".
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        }
    }

    @XmlAccessorType(XmlAccessType.PROPERTY)
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static final class TranslateRequest {
        private String markup;

        /**
         * This record-style accessor is what translate calls. Lombok also generates getMarkup and
         * setMarkup, which the PROPERTY access type uses for binding.
         */
        public String markup() {
            return markup;
        }
    }

    @XmlAccessorType(XmlAccessType.PROPERTY)
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static final class TranslateResponse {
        private CloudTranslationDto cloudTranslation;
    }

    @XmlAccessorType(XmlAccessType.PROPERTY)
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CloudTranslationDto {
        private Map<String, Object> workflow;
        private Map<String, Set<Object>> messages;
    }

    /**
     * Only the schema failure for an empty states array gets its own message. Any other validation
     * text falls back to the generic error key.
     */
    private String parseValidation(String validationException) {
        if (validationException.contains("#/states: expected minimum item count: 1, found: 0")) {
            return ConfluenceActionSupport.getTextStatic("workflows.translator.cloud.validation.states.error");
        }
        return ConfluenceActionSupport.getTextStatic("workflows.translator.cloud.validation.error");
    }

}

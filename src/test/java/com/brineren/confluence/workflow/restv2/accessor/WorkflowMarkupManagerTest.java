package com.brineren.confluence.workflow.restv2.accessor;

import com.brineren.confluence.workflow.Workflow;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.State;
import com.brineren.workflow.model.WorkflowParameterType;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class WorkflowMarkupManagerTest
{
    private final WorkflowMarkupManager manager = new WorkflowMarkupManager();

    private static final String MARKUP = "{workflow:name=Review|description=Two steps|disabled=true|adminusers=bob}\n"
            + "{workflowparameter:Approvers|type=user|description=Who approves}alice{workflowparameter}\n"
            + "{workflowparameter:Hidden|edit=false}x{workflowparameter}\n"
            + "{state:Draft|submit=Check|colour=#ccc}{task:Proofread}{task}{state}\n"
            + "{state:Check|approved=Done|rejected=Draft|duedate=P2D}\n"
            + "{approval:Sign|users=@Approvers@, bob|groups=reviewers|minimum=2|assignable=true|hideselection=true}{approval}\n"
            + "{state}\n{state:Done|final=true}{state}\n"
            + "{trigger:pageapproved|approval=Sign}{set-state:Done}{send-email:to=bob}Hi{send-email}{trigger}\n"
            + "{workflow}";

    @Test
    void readsStatesApprovalsParametersAndOtherMacros()
    {
        Workflow workflow = manager.parseFromWikiMarkup(MARKUP);
        assertNull(workflow.getErrorMessage());
        assertEquals("Review", workflow.getName());
        assertEquals("Two steps", workflow.getDescription());
        assertFalse(workflow.isActive());
        assertEquals(List.of("Draft", "Check", "Done"), workflow.getStateNames());
        State check = workflow.getState("Check");
        assertEquals(Map.of("approved", "Done", "rejected", "Draft"), check.getTransitions());
        assertEquals("P2D", check.getDueDate());
        Approval sign = check.getApproval("Sign");
        assertEquals(List.of("@Approvers@", "bob"), sign.getUsers());
        assertEquals(2, sign.getMinimum());
        assertTrue(sign.isAssignable());
        assertTrue(workflow.getState("Done").isFinal());
        assertEquals("task", workflow.getState("Draft").getElements().get(0).getMacro());
        assertEquals(WorkflowParameterType.USER, workflow.getParameters().get(0).getType());
        assertEquals("alice", workflow.getParameters().get(0).getValue());
        assertFalse(workflow.getParameters().get(1).isEditable());
        assertEquals(Map.of("Approvers", "alice", "Hidden", "x"), workflow.getProperties());
        // A trigger's body is kept as written, with its own bodiless macros.
        assertEquals("pageapproved", workflow.getTriggers().get(0).getValue());
        assertEquals("{set-state:Done}{send-email:to=bob}Hi{send-email}", workflow.getTriggers().get(0).getBody());
    }

    @Test
    void jsonUsesTheTranslatorsKeys()
    {
        JSONObject json = new JSONObject(manager.convertToJson(manager.parseFromWikiMarkup(MARKUP)));
        assertFalse(json.getBoolean("active"));
        assertFalse(json.has("disabled"));
        assertEquals("bob", json.getString("adminUsers"));
        JSONObject check = json.getJSONArray("states").getJSONObject(1);
        assertEquals("Done", check.getJSONObject("transitions").getString("approved"));
        assertEquals("P2D", check.getString("dueDate"));
        JSONObject sign = check.getJSONArray("approvals").getJSONObject(0);
        assertEquals(List.of("@Approvers@", " bob"), sign.getJSONObject("users").getJSONArray("items").toList());
        assertEquals("2", sign.getString("minimum"));
        assertTrue(sign.getBoolean("assignable"));
        assertEquals("true", sign.getString("hideSelection"));
        assertEquals("Proofread", json.getJSONArray("states").getJSONObject(0).getJSONArray("tasks").getJSONObject(0).getString("name"));
        assertEquals("Sign", json.getJSONArray("triggers").getJSONObject(0).getString("approval"));
        assertEquals("user", json.getJSONArray("parameters").getJSONObject(0).getString("type"));
    }

    @Test
    void reportsWhatIsWrongInsteadOfThrowing()
    {
        Map<String, String> errors = Map.of(
                "no macro at all", "The markup has no {workflow} macro",
                "{workflow:name=W}{state:A}{state}", "The macro {workflow} is not closed",
                "{workflow:name=W}{state:A}{workflow}", "The macro {state} A is not closed",
                "{workflow:description=x}{workflow}", "The workflow has no name",
                "{workflow:name=W}{state:A|submit=B}{state}{workflow}", "The state A goes on submit to B, which is not a state of the workflow",
                "{workflow:name=W}{state:A}{state}{state:A}{state}{workflow}", "The state A is defined twice",
                "{workflow:name=W}{approval:X}{approval}{workflow}", "The approval X is not inside a state",
                "{workflow:name=W}{workflowparameter:P|type=colour}{workflowparameter}{workflow}", "The parameter P has an unknown type: colour");
        errors.forEach((markup, error) -> assertEquals(error, manager.parseFromWikiMarkup(markup).getErrorMessage(), markup));
        assertNull(manager.parseFromWikiMarkup("{workflow:name=Empty}{workflow}").getErrorMessage(), "no states is not an error");
    }

    @Test
    void setsAndRemovesAParameterOfTheWorkflowMacro()
    {
        String disabled = manager.setWorkflowAttribute("x {workflow:Plain}{state:A}{state}{workflow}", "disabled", "true");
        assertEquals("x {workflow:Plain|disabled=true}{state:A}{state}{workflow}", disabled);
        assertFalse(manager.parseFromWikiMarkup(disabled).isActive());
        assertEquals("x {workflow:Plain}{state:A}{state}{workflow}", manager.setWorkflowAttribute(disabled, "disabled", null));
    }
}

/*
 * Checks that a WorkflowAction survives a round trip through JAXB XML and through Jackson with the
 * JAXB annotation introspector, keeping field names such as eSignature and the insertion order of
 * its params map. action() builds one sample, assertSame checks the fields that matter on the
 * result of each round trip, and MapOfListXMLAdapter is also tested on its own, including null
 * input.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.PageStatus;
import com.brineren.workflow.model.PageWorkflowParameter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.bind.JAXBContext;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class WorkflowActionTest
{
    private static WorkflowAction action()
    {
        WorkflowAction action = new WorkflowAction();
        action.setStates(List.of("Draft", "Review"));
        action.setPageStatus(new PageStatus("Draft", false));
        action.setContributors(new UsersQuerySearchResults(List.of(new User("alice", "Alice")), 1));
        action.setESignature("password");
        // A LinkedHashMap fixes the key order Users then Groups, which the round-trip assertions
        // compare against.
        action.params = new LinkedHashMap<>();
        action.params.put("Users", List.of(new PageWorkflowParameter("Users", "alice,bob")));
        action.params.put("Groups", List.of(new PageWorkflowParameter("Groups", "reviewers")));
        return action;
    }

    private static void assertSame(WorkflowAction back)
    {
        assertEquals(List.of("Draft", "Review"), back.getStates());
        assertEquals("password", back.getESignature());
        assertEquals("alice", back.getContributors().getUsers().get(0).getName());
        // Copying keySet into a list compares the keys in iteration order, so a map that lost
        // insertion order fails here.
        assertEquals(List.of("Users", "Groups"), List.copyOf(back.params.keySet()));
        assertEquals("alice,bob", back.params.get("Users").get(0).getValue());
    }

    @Test
    void marshalsToXmlWithItsFieldNamesAndBack() throws Exception
    {
        JAXBContext jaxb = JAXBContext.newInstance(WorkflowAction.class);
        StringWriter xml = new StringWriter();
        jaxb.createMarshaller().marshal(action(), xml);
        assertTrue(xml.toString().contains("<eSignature>password</eSignature>"), xml.toString());
        // The params map must appear as entry elements with a key attribute, each holding
        // parameter elements with name and value.
        assertTrue(xml.toString().contains("<params><entry key=\"Users\"><parameter><name>Users</name><value>alice,bob</value>"));
        assertSame((WorkflowAction) jaxb.createUnmarshaller().unmarshal(new StringReader(xml.toString())));
    }

    @Test
    void marshalsToJsonWithItsFieldNamesAndBack() throws Exception
    {
        ObjectMapper mapper = new ObjectMapper().setAnnotationIntrospector(new JaxbAnnotationIntrospector());
        String json = mapper.writeValueAsString(action());
        assertTrue(json.contains("\"eSignature\":\"password\""), json);
        // In JSON the same shape appears: an entry array of objects, each with a key and a
        // parameter array.
        assertTrue(json.contains("\"params\":{\"entry\":[{\"key\":\"Users\",\"parameter\":[{\"name\":\"Users\",\"value\":\"alice,bob\"}]}"));
        assertSame(mapper.readValue(json, WorkflowAction.class));
    }

    @Test
    void adapterKeepsKeysInOrderAndNull()
    {
        MapOfListXMLAdapter adapter = new MapOfListXMLAdapter();
        Map<String, List<PageWorkflowParameter>> params = action().params;
        assertEquals(List.of("Users", "Groups"), List.copyOf(adapter.unmarshal(adapter.marshal(params)).keySet()));
        // Null in either direction gives null rather than an empty map.
        assertNull(adapter.marshal(null));
        assertNull(adapter.unmarshal(null));
    }
}

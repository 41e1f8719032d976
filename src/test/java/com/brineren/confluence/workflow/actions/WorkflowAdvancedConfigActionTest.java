/*
 * Drives the advanced-configuration admin screens through TestHost.action. advancedconfig shows
 * the stored settings and editadvancedconfig renders the form. saveadvancedconfig stores the
 * posted fields only when confirm is true, then shows the result. The test registers itself with
 * the EventPublisher and keeps each WorkflowAdvancedConfigurationUpdatedEvent. That lets it check
 * that a save with changed values sends one event holding the old and new values as strings, while
 * an unchanged, unconfirmed or refused save sends none.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.workflow.event.admin.WorkflowAdvancedConfigurationUpdatedEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class WorkflowAdvancedConfigActionTest
{
    private static final String ACTIONS = "/admin/plugins/workflows/";

    private Host host;
    /**
     * Filled by onUpdate in delivery order, so each test sees only the saves it made itself.
     */
    private final List<WorkflowAdvancedConfigurationUpdatedEvent> events = new ArrayList<>();

    @EventListener
    public void onUpdate(WorkflowAdvancedConfigurationUpdatedEvent event)
    {
        events.add(event);
    }

    @BeforeEach
    void boot() throws Exception
    {
        host = TestHost.boot();
        // Registration is what routes the update events to onUpdate.
        host.context.getBean(EventPublisher.class).register(this);
    }

    private String save(String... parameters) throws Exception
    {
        // Parameters alternate name and value; the request runs as the admin user.
        return TestHost.action(host, "admin", ACTIONS + "saveadvancedconfig", parameters).body();
    }

    @Test
    void administratorViewsEditsAndSavesTheSettings() throws Exception
    {
        String view = TestHost.action(host, "admin", ACTIONS + "advancedconfig").body();
        // Before any save, the view shows the default of 500.
        assertTrue(view.contains("<span id=\"cacheProductionWorkflows\">500</span>"), view);
        // The view also carries a licence status block.
        assertTrue(view.contains("<strong>No valid licence</strong>"), "the licence server's answer");
        assertTrue(TestHost.action(host, "admin", ACTIONS + "editadvancedconfig").body()
                .contains("<input id=\"cacheGlobalWorkflows\" name=\"cacheGlobalWorkflows\" value=\"50\">"));

        // Every field is posted, each at its default except cacheGlobalWorkflows and the
        // impersonators group.
        String[] changed = {"confirm", "true", "cacheProductionWorkflows", "500", "cacheGlobalWorkflows", "77",
                "cacheGlobalWorkflowNames", "50", "userSearchMinCharacters", "2", "dataExtractorBatch", "100",
                "expirationJobBatch", "100", "maxHandledUsers", "500", "maxAllowedApproversToShow", "15",
                "impersonatorsGroup", "workflow-impersonators"};
        assertTrue(save(changed).contains("<span id=\"cacheGlobalWorkflows\">77</span>"));
        assertEquals(1, events.size());
        // Event maps hold values as strings: old 50, new 77.
        assertEquals("50", events.get(0).getOldConfiguration().get("cacheGlobalWorkflows"));
        assertEquals("77", events.get(0).getNewConfiguration().get("cacheGlobalWorkflows"));
        assertEquals("workflow-impersonators", events.get(0).getNewConfiguration().get("impersonatorsGroup"));

        // Posting the same values again leaves the store unchanged.
        save(changed);
        assertEquals(1, events.size(), "an unchanged save sends no event");
        String again = TestHost.action(host, "admin", ACTIONS + "advancedconfig").body();
        assertTrue(again.contains("<span id=\"cacheGlobalWorkflows\">77</span>"));
        assertTrue(again.contains("<span id=\"impersonatorsGroup\">workflow-impersonators</span>"));
    }

    @Test
    void saveWithoutConfirmStoresNothing() throws Exception
    {
        // Without confirm, the save page still echoes the posted value in its form.
        assertTrue(save("cacheGlobalWorkflows", "77").contains("value=\"77\""), "the form keeps what was sent");
        // The stored value is still the default.
        assertTrue(TestHost.action(host, "admin", ACTIONS + "advancedconfig").body()
                .contains("<span id=\"cacheGlobalWorkflows\">50</span>"));
        assertTrue(events.isEmpty());
    }

    @Test
    void unknownImpersonatorsGroupIsStoredEmpty() throws Exception
    {
        // The first save stores a group the host knows and sends event 0.
        save("confirm", "true", "impersonatorsGroup", "workflow-impersonators");
        // A group the host does not know is stored as an empty string. That differs from the
        // stored group, so a second event is sent.
        assertTrue(save("confirm", "true", "impersonatorsGroup", "no-such-group")
                .contains("<span id=\"impersonatorsGroup\"></span>"));
        assertEquals("", events.get(1).getNewConfiguration().get("impersonatorsGroup"));
    }

    @Test
    void onlyAdministratorsReachTheScreen() throws Exception
    {
        // A non-admin gets 403 both for viewing and for saving, and the refused save sends no
        // event.
        assertEquals(403, TestHost.action(host, "bob", ACTIONS + "advancedconfig").status());
        assertEquals(403, TestHost.action(host, "bob", ACTIONS + "saveadvancedconfig", "confirm", "true").status());
        assertTrue(events.isEmpty());
    }
}

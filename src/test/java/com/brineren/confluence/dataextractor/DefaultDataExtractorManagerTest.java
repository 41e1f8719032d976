/*
 * Tests the extractor that writes JSON content properties onto a page from its workflow state,
 * approvals, tasks and read confirmations. It clears those properties on a page without a workflow
 * and stamps a global model version property once every update has succeeded. Writes run as a user
 * found by impersonation, and the thread's signed-in user is restored afterwards. Populator tasks
 * run as long-running tasks for a space or for the pages not yet populated. Every test sets the
 * thread-local user through signIn, and signOut clears it after each test.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.EntityManager;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultDataExtractorManagerTest
{
    /**
     * Key of the property holding {"version":n}. Its absence after a call means the call did not
     * complete every update.
     */
    private static final String GLOBAL = "comalaworkflowsglobalmodelversion";

    @AfterEach
    void signOut()
    {
        // The authenticated user is thread-local, so it is cleared here to stop one test's user
        // reaching the next test on the same thread.
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void updatesAllPropertiesOfAWorkflowPageAndClearsThoseOfAPageWithout() throws Exception
    {
        Host host = TestHost.boot();
        DataExtractorManager manager = host.context.getBean(DataExtractorManager.class);
        signIn(host, "bob");

        // Page 1001 is in state Review of the workflow Reviewed Procedure, so every workflow
        // property is filled.
        assertTrue(manager.updateAllContentProperties(page(host, 1001)));
        JSONObject workflows = new JSONObject(property(host, 1001, "comalaworkflows").getValue());
        assertEquals("Review", workflows.getString("state"));
        assertEquals("Reviewed Procedure", workflows.getString("workflow"));
        assertEquals("[\"alice\"]", approvers(host, 1001, "comalaworkflowspendingapprovers"));
        assertEquals("[\"admin\"]", approvers(host, 1001, "comalaworkflowsfinishedapprovers"));
        assertEquals("[\"admin\",\"bob\"]", approvers(host, 1001, "comalaworkflowslastfinalversionapprovers"));
        assertEquals(1, new JSONObject(property(host, 1001, "comalaworkflowsrejectedapprovals").getValue()).getJSONArray("approvals").length());
        assertEquals("{\"version\":1}", property(host, 1001, GLOBAL).getValue());
        // Calling the two-argument form again rewrites the global property, and its content
        // property version rises from 1 to 2.
        assertTrue(manager.updateAllContentProperties(page(host, 1001), false));
        assertEquals(2, property(host, 1001, GLOBAL).getVersion());

        // With no signed-in user, the update on page 1003, which has no workflow here, still
        // succeeds and leaves every JSON property absent.
        signIn(host, null);
        assertTrue(manager.updateAllContentProperties(page(host, 1003)));
        for (String key : JsonContentPropertiesKeys.getAllJsonCPs())
            assertNull(property(host, 1003, key), key);
    }

    @Test
    void aPageWithAWorkflowOfItsOwnIsReadAgainstIt() throws Exception
    {
        Host host = TestHost.boot();
        signIn(host, "bob");
        ContentPropertyManager properties = host.context.getBean(ContentPropertyManager.class);
        // The page's own workflow needs at least two approvals in Review. The history holds one
        // approval by alice, so the approval stays pending and is read against "Own" rather than
        // against any space workflow.
        properties.setTextProperty(page(host, 1003), AdhocWorkflowManager.WORKFLOW_KEY,
                "{workflow:name=Own}{state:Review|approved=Done}{approval:Review|minimum=2}{approval}{state}{state:Done|final=true}{state}{workflow}");
        properties.setTextProperty(page(host, 1003), StateAccessor.HISTORY_KEY, "[{\"name\":\"Review\",\"version\":1,\"date\":\"2026-05-12T10:00:00.000+0000\","
                + "\"approvals\":[{\"name\":\"Review\",\"version\":1,\"approvers\":[{\"username\":\"alice\",\"approved\":true,\"date\":\"2026-05-12T11:00:00.000+0000\"}]}]}]");
        assertTrue(host.context.getBean(DataExtractorManager.class).updateAllContentProperties(page(host, 1003)));
        assertEquals("Own", new JSONObject(property(host, 1003, "comalaworkflows").getValue()).getString("workflow"));
        assertEquals(1, new JSONObject(property(host, 1003, "comalaworkflowspendingapprovals").getValue()).getJSONArray("approvals").length(),
                "one approver of a minimum of two");
    }

    /** Order: current user, last modifier, creator, edit restriction users, then the impersonators group only without a user. */
    @Test
    void impersonatesTheFirstUserWithEditPermissionAndRestoresTheThreadUser() throws Exception
    {
        Host host = TestHost.boot();
        DefaultDataExtractorManager manager = host.context.getBean(DefaultDataExtractorManager.class);
        List<ConfluenceUser> writers = new ArrayList<>();
        // The manager's service field is replaced by a subclass that records the thread user at
        // each write. Each successful update writes twice, which is why the expected list holds
        // the writer twice.
        manager.jsonContentPropertyService = new JsonContentPropertyService(host.context.getBean(ContentPropertyService.class))
        {
            @Override
            public boolean updateOrCreate(AbstractPage page, Content content, String key, String json)
            {
                writers.add(AuthenticatedUserThreadLocal.get());
                return super.updateOrCreate(page, content, key, json);
            }
        };
        // Each case is the signed-in user, the page id, and the expected writer. A null writer
        // means no candidate can edit the page, so nothing is written and the call returns false.
        String[][] cases = {{"admin", "1001", "admin"}, {null, "1001", "bob"}, {null, "1002", "alice"}, {"bob", "1004", "admin"},
                {null, "1005", null}, {"bob", "1005", null}};
        for (int setGroup = 0; setGroup < 2; setGroup++)
        {
            for (String[] c : cases)
            {
                writers.clear();
                signIn(host, c[0]);
                boolean updated = manager.updateReadAckContentProperties(page(host, Long.parseLong(c[1])));
                // In the second round the impersonators group is set. So {null, 1005, null} is
                // written as alice, while {bob, 1005, null} still fails because a user is signed
                // in.
                String expected = setGroup == 1 && c[0] == null && c[2] == null ? "alice" : c[2];
                assertEquals(expected != null, updated, c[1] + " as " + c[0]);
                assertEquals(expected == null ? List.of() : List.of(user(host, expected), user(host, expected)), writers);
                // After every call, whether or not impersonation happened, the thread user is back
                // to the signed-in one.
                assertEquals(user(host, c[0]), AuthenticatedUserThreadLocal.get());
            }
            // Setting the group at the end of the first round makes the second round run the same
            // cases with it.
            host.context.getBean(WorkflowAdvancedConfigurationManager.class).setAdminImpersonatorsGroup("workflow-impersonators");
        }
    }

    @Test
    void updatesOnlyKnownGroupsAndStampsTheGlobalVersionOnlyAfterAllSucceeded() throws Exception
    {
        Host host = TestHost.boot();
        DefaultDataExtractorManager manager = host.context.getBean(DefaultDataExtractorManager.class);
        signIn(host, "alice");

        // Only the readacks and tasks groups are written, so the main workflow property stays
        // absent.
        assertTrue(manager.updateContentProperties(page(host, 1001), List.of("readacks", "tasks"), true));
        assertTrue(property(host, 1001, "readack").getValue().contains("\"confirmedBy\":[\"bob\"]"));
        assertTrue(property(host, 1001, "comalaworkflowstasks").getValue().contains("Attach the audit checklist"));
        assertNull(property(host, 1001, "comalaworkflows"));
        assertTrue(manager.clearAllContentProperties(page(host, 1001)));
        for (String key : JsonContentPropertiesKeys.getAllJsonCPs())
            assertNull(property(host, 1001, key), key);

        // One unknown group name makes the call return false, and the global stamp is withheld
        // even though "tasks" is known.
        assertFalse(manager.updateContentProperties(page(host, 1002), List.of("tasks", "unknown"), true));
        assertNull(property(host, 1002, GLOBAL));
        // After page 1002's states are replaced with an empty list, a full update also fails and
        // the page still gets no global stamp.
        host.context.getBean(StateAccessor.class).saveStates(page(host, 1002), List.of());
        assertFalse(manager.updateAllContentProperties(page(host, 1002)));
        assertNull(property(host, 1002, GLOBAL));
        // A null page gives false instead of an exception.
        assertFalse(manager.clearAllContentProperties(null));
    }

    @Test
    void populatorTasksUpdateTheSpaceAndThePendingPagesUnlessReadOnly() throws Exception
    {
        Host host = TestHost.boot();
        DataExtractorManager manager = host.context.getBean(DataExtractorManager.class);
        // The impersonators group is set so that pages no candidate user can edit can still be
        // written by the task.
        host.context.getBean(WorkflowAdvancedConfigurationManager.class).setAdminImpersonatorsGroup("workflow-impersonators");
        var space = host.context.getBean(SpaceManager.class).getSpace("DX");

        // In read-only mode the task stops before its first page and reports itself as
        // unsuccessful.
        host.context.getBean(AccessModeService.class).setReadOnlyAccessModeEnabled(true);
        LongRunningTask stopped = await(host, manager.launchPopulatorTaskForSpace(space));
        assertFalse(stopped.isSuccessful());
        assertEquals("The site is read-only: stopped after 0 pages", stopped.getCurrentStatus());
        assertNull(property(host, 1001, GLOBAL));
        host.context.getBean(AccessModeService.class).setReadOnlyAccessModeEnabled(false);

        LongRunningTask task = await(host, manager.launchPopulatorTaskForSpace(space));
        assertTrue(task.isSuccessful());
        assertEquals(100, task.getPercentageComplete());
        // Space DX has four pages, all updated. Page 1005 succeeds here because the impersonators
        // group is set.
        assertEquals("Updated 4 of 4 pages; 0 failed", task.getCurrentStatus());
        assertEquals("Draft", new JSONObject(property(host, 1005, "comalaworkflows").getValue()).getString("state"));

        signIn(host, "admin");
        // The four DX pages now carry the global stamp, so they drop out of the pending pages. The
        // expected count is every page with a state that admin can view, minus four.
        long pending = pagesWithState(host) - 4;
        assertEquals("Updated " + pending + " of " + pending + " pages; 0 failed",
                await(host, manager.launchPopulatorTaskForNotPopulatedPages()).getCurrentStatus());
        assertNull(property(host, 401, GLOBAL));
    }

    /** A failed search is tried again at the same offset; the pending pages are gathered 200 at a time. */
    @Test
    void pendingPagesSearchRetriesAndPages() throws Exception
    {
        Host host = TestHost.boot();
        EntityManager store = host.context.getBean(EntityManager.class);
        PlatformTransactionManager transactions = host.context.getBean(PlatformTransactionManager.class);
        var space = host.context.getBean(SpaceManager.class).getSpace("DY");
        // Pages 5000 to 5199 are persisted in DY in one transaction. Each then gets a current
        // state, which adds 200 pending pages.
        new TransactionTemplate(transactions).executeWithoutResult(status -> {
            for (long id = 5000; id < 5200; id++)
            {
                Page page = new Page();
                page.setId(id);
                page.setSpace(space);
                store.persist(page);
            }
        });
        for (long id = 5000; id < 5200; id++)
            host.context.getBean(ContentPropertyManager.class).setStringProperty(page(host, id), StateAccessor.CURRENT_STATE_KEY, "Draft");
        List<Integer> starts = new ArrayList<>();
        // The search records the start offset of every request and throws only on the first one.
        CQLSearchService flaky = new CQLSearchService(store, transactions, host.context.getBean(ContentPropertyManager.class),
                host.context.getBean(PermissionManager.class))
        {
            @Override
            public PageResponse<Content> searchContent(String cql, SimplePageRequest request, Expansion... expansions)
            {
                starts.add(request.getStart());
                if (starts.size() == 1)
                    throw new IllegalStateException("search index busy");
                return super.searchContent(cql, request, expansions);
            }
        };
        // A child context makes the failing search the primary CQLSearchService, so a new
        // DefaultDataExtractorManager gets it while every other bean comes from the host context.
        AnnotationConfigApplicationContext wiring = new AnnotationConfigApplicationContext();
        wiring.setParent(host.context);
        wiring.registerBean("flakySearch", CQLSearchService.class, () -> flaky, definition -> definition.setPrimary(true));
        wiring.registerBean(DefaultDataExtractorManager.class);
        wiring.refresh();
        signIn(host, "admin");

        LongRunningTask task = await(host, wiring.getBean(DefaultDataExtractorManager.class).launchPopulatorTaskForNotPopulatedPages());
        // The failed search at offset 0 is repeated at 0, and the next request starts at 200.
        assertEquals(List.of(0, 0, 200), starts);
        // every page with a state, the 200 new ones included, is updated or cleared; 1005 is editable by no candidate
        long pending = pagesWithState(host);
        // No impersonators group is set in this test, so page 1005 is the one failure.
        assertEquals("Updated " + (pending - 1) + " of " + pending + " pages; 1 failed", task.getCurrentStatus());
    }

    /** The pages with a current state that admin may view, as the pending-pages search sees them. */
    private static long pagesWithState(Host host)
    {
        // Takes the entity ids of every property row with the current-state key, then keeps those
        // pages admin has VIEW permission on.
        return host.context.getBean(EntityManager.class).createQuery(
                "select entityId from BucketPropertySetItem where key = :key", Long.class)
                .setParameter("key", StateAccessor.CURRENT_STATE_KEY).getResultList().stream()
                .filter(id -> host.context.getBean(PermissionManager.class).hasPermission(
                        host.context.getBean(UserAccessor.class).getUserByName("admin"), Permission.VIEW, page(host, id)))
                .count();
    }

    private static LongRunningTask await(Host host, LongRunningTaskId id) throws InterruptedException
    {
        LongRunningTask task = host.context.getBean(LongRunningTaskManager.class).getLongRunningTask(id);
        // Polls every 100 ms for at most 600 rounds, about 60 seconds, then fails if the task has
        // not completed.
        for (int i = 0; i < 600 && !task.isComplete(); i++)
            Thread.sleep(100);
        assertTrue(task.isComplete());
        return task;
    }

    private static void signIn(Host host, String name)
    {
        AuthenticatedUserThreadLocal.set(user(host, name));
    }

    private static ConfluenceUser user(Host host, String name)
    {
        return host.context.getBean(UserAccessor.class).getUserByName(name);
    }

    private static AbstractPage page(Host host, long id)
    {
        return host.context.getBean(PageManager.class).getAbstractPage(id);
    }

    private static JsonContentProperty property(Host host, long pageId, String key)
    {
        // Reads the property through the content property service by content id. The tests treat a
        // null result as "property absent".
        return host.context.getBean(ContentPropertyService.class).find(page(host, pageId).getContentId(), key);
    }

    private static String approvers(Host host, long pageId, String key)
    {
        return new JSONObject(property(host, pageId, key).getValue()).getJSONArray("approvers").toString();
    }
}

/*
 * Exercises DefaultWorkflowActionManager on a seeded page. A trigger runs its action markup only
 * for its own event, either at once through doAction or later through queueAction and the
 * queued-job runner; executeAction splits the markup and runs the pieces in turn. The test
 * registers itself with the EventPublisher so every WorkflowCustomEvent lands in events. Results
 * are read back as the approvers of the Review approval in the page's latest state. The signed-in
 * user lives in AuthenticatedUserThreadLocal and is cleared after each test. A configurable
 * threshold stops a run once one user fires the same trigger too often on one page.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.brineren.workflow.model.MarkupElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DefaultWorkflowActionManagerTest
{
    private Host host;
    private DefaultWorkflowActionManager actions;
    private AbstractPage page;
    private final Workflow workflow = new Workflow();
    /**
     * Filled by on in the order events are delivered, so index 0 is a test's first event.
     */
    private final List<WorkflowCustomEvent> events = new ArrayList<>();

    /**
     * Public and annotated so the publisher can call it on this registered instance.
     */
    @EventListener
    public void on(WorkflowCustomEvent event)
    {
        events.add(event);
    }

    @BeforeEach
    void boot() throws Exception
    {
        host = TestHost.boot();
        // Registering this instance is what routes published custom events to on.
        host.context.getBean(EventPublisher.class).register(this);
        actions = host.context.getBean(DefaultWorkflowActionManager.class);
        page = host.context.getBean(PageManager.class).getAbstractPage(801);
        // Actions run as the signed-in user, whose name is the one recorded on an approval.
        signIn("alice");
    }

    @AfterEach
    void signOut()
    {
        // The thread-local outlives the test, so it is cleared to keep the next test from starting
        // signed in.
        AuthenticatedUserThreadLocal.set(null);
    }

    private void signIn(String user)
    {
        AuthenticatedUserThreadLocal.set(host.context.getBean(UserAccessor.class).getUserByName(user));
    }

    private ValueStore values(String event)
    {
        // The extra map supplies the value that replaces @Lead@ in action text, which then shows
        // in approval comments.
        return host.context.getBean(ValueStoreManager.class).getValueStore(page, event, Map.of("Lead", "carol"));
    }

    private static Trigger trigger(String events, String newEvent, String action)
    {
        // Arguments are the events that fire the trigger, an optional newevent naming the event
        // published afterwards, and the action markup as the body.
        return new Trigger(new MarkupElement("trigger", events, newEvent == null ? Map.of() : Map.of("newevent", newEvent), action));
    }

    private List<String> approvers()
    {
        // Each entry is user:comment, so one check covers both who approved and the substituted
        // comment.
        Approver[] approvers = host.context.getBean(StateAccessor.class).getLatestPageState(page).getApproval("Review").getApprovers();
        return Arrays.stream(approvers).map(approver -> approver.getUsername() + ":" + approver.getComment()).toList();
    }

    @Test
    void triggerActionRunsItsMacrosNowOrFromTheQueue() throws Exception
    {
        // @Lead@ comes from the value store and @page@ from the page title; the spaces around the
        // macro are part of the body.
        Trigger approve = trigger("pageapproved", "reviewed", " {approve-page:Review|comment=For @Lead@ on @page@} ");
        actions.doAction(workflow, values("pageupdated"), approve);
        assertTrue(approvers().isEmpty(), "another event runs no action");
        // The trigger does not match this event, but one event is still published.
        assertEquals(1, events.size());

        actions.doAction(workflow, values("pageapproved"), approve);
        assertEquals(List.of("alice:For carol on Design review"), approvers());
        // The published event carries the trigger's newevent name.
        assertEquals("reviewed", events.get(1).getName());
        assertTrue(events.get(1).isSuccess());

        signIn("bob");
        // The job is queued while the second user is signed in, and that user is stored with it.
        actions.queueAction(workflow, values("pageapproved"), approve);
        assertEquals(1, approvers().size(), "queued, not run");
        signIn("admin");
        // The runner reports each job it ran with its type, page and user. The user is the one who
        // queued it, not the admin running the queue.
        assertEquals(List.of("WORKFLOW_ACTION on page 801 as bob"), host.context.getBean(QueuedJobManager.class).runQueuedJobs());
        // The queued run adds a second approver; it does not replace the first.
        assertEquals(List.of("alice:For carol on Design review", "bob:For carol on Design review"), approvers());
        assertEquals("admin", AuthenticatedUserThreadLocal.getUsername(), "the queue gives the caller back");
    }

    @Test
    void anErrorEndsTheActionAndBecomesTheEventMessage()
    {
        ValueStore values = values("pageapproved");
        // Four macros make one action: two name missing approvals, then a restriction macro, then
        // a valid approval.
        actions.executeAction(values, "{approve-page:Sign-off}{approve-page:Final<b>}{add-restriction:x}{approve-page:Review}",
                "checked", page.toPageContext());
        // Each failing macro logs its own h4 block. In the approval name the < is removed and the
        // > stays.
        String log = "h4. Workflow error:\nState Review has no approval Sign-off\n\n"
                + "h4. Workflow error:\nState Review has no approval Finalb>\n\n";
        assertEquals(log, values.getErrorMessage());
        assertEquals(log, events.get(0).getMessage());
        assertFalse(events.get(0).isSuccess());
        // The restriction macro starts a second piece. The first piece logs both errors but stops
        // the pieces after it, so the valid Review macro never runs.
        assertTrue(approvers().isEmpty(), "the piece after the error did not run");
        // The first page message holds the last error, flattened to one line without heading
        // markup.
        assertEquals("Workflow error: State Review has no approval Finalb>",
                host.context.getBean(PageMessageManager.class).getMessages(page, null).get(0).getText());
    }

    @Test
    void actionsAreCutBeforeEachRestrictionMacro()
    {
        List<String> pieces = new ArrayList<>();
        // The list names the macro openings to cut before. Each match starts a new piece,
        // including back-to-back matches.
        actions.splitActionMacros("{approve-page:A}{add-restriction:x}{add-restriction:y}", new ArrayList<>(List.of("{add-restriction")), pieces);
        assertEquals(List.of("{approve-page:A}", "{add-restriction:x}", "{add-restriction:y}"), pieces);
        pieces.clear();
        // Text before the first restriction is not split off from the macro that follows it.
        actions.splitActionMacros("h3. Done {approve-page:A}{add-restriction:x}", new ArrayList<>(List.of("{add-restriction")), pieces);
        assertEquals(List.of("h3. Done {approve-page:A}", "{add-restriction:x}"), pieces, "plain text before the first restriction stays as written");
    }

    @Test
    void pastTheThresholdOfAUserOnAPageTheWorkflowStops() throws Exception
    {
        WorkflowConfigurationManager configurations = host.context.getBean(WorkflowConfigurationManager.class);
        WorkflowConfiguration configuration = configurations.getConfiguration();
        // Stored through the configuration manager, so the action manager picks up a threshold of
        // 2 on its next call.
        configuration.setInfiniteLoopThreshold(2);
        configurations.saveConfiguration(configuration);
        Trigger trigger = trigger("pageapproved", null, "{approve-page:Review}");
        actions.doAction(workflow, values("pageapproved"), trigger);
        actions.doAction(workflow, values("pageapproved"), trigger);
        // The third identical run by one user on this page passes the threshold of 2 and throws
        // instead of running.
        WorkflowException loop = assertThrows(WorkflowException.class, () -> actions.doAction(workflow, values("pageapproved"), trigger));
        // The message ends with the page title in brackets and the offending action in a code
        // block.
        assertTrue(loop.getMessage().endsWith("on page [Design review]:\n{code}{approve-page:Review}{code}"), loop.getMessage());
        signIn("bob");
        // Counts are kept per user and page, so this user starts from zero. Two earlier runs plus
        // this one leave two approvers, so the run that threw added none.
        actions.doAction(workflow, values("pageapproved"), trigger);
        assertEquals(2, approvers().size(), "another user's count is apart");
    }
}

/*
 * Runs workflow action macros through the host's renderer and checks what they record. The
 * approve-page macro records the signed-in user's decision on the "Review" approval of page 801
 * only when the render carries the "ipc" parameter. When a page has no workflow state, it posts an
 * error message on the page instead. The pdf-export macro queues jobs, which a later run writes as
 * files. With the PDF plugin disabled it queues nothing, publishes an error event and posts a
 * warning. The test instance registers itself with the event publisher to collect those events.
 * Before each test it signs in bob; after each test it clears the signed-in user.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.stats.TrackedPluginsEnum;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;

import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ActionMacrosTest
{
    private Host host;
    private AbstractPage page;
    /**
     * The listener below fills this list. JUnit creates a new instance for each test, so the list
     * starts empty in every test.
     */
    private final List<PdfExportErrorEvent> errors = new ArrayList<>();

    /**
     * This method receives events because boot() registers this instance with the event publisher.
     */
    @EventListener
    public void on(PdfExportErrorEvent event)
    {
        errors.add(event);
    }

    @BeforeEach
    void boot() throws Exception
    {
        host = TestHost.boot();
        host.context.getBean(EventPublisher.class).register(this);
        // Most tests act on page 801. Signing in bob makes him the user behind each decision and
        // each queued job.
        page = host.context.getBean(PageManager.class).getAbstractPage(801);
        signIn("bob");
    }

    @AfterEach
    void signOut()
    {
        AuthenticatedUserThreadLocal.set(null);
    }

    private void signIn(String user)
    {
        AuthenticatedUserThreadLocal.set(host.context.getBean(UserAccessor.class).getUserByName(user));
    }

    private List<String> decisions()
    {
        // Reads the approvers of the "Review" approval in the page's latest state and formats each
        // one as "name:approved:comment", for example "bob:true:ok by bob". This lets a whole list
        // be compared in one assertion.
        Approver[] approvers = host.context.getBean(StateAccessor.class).getLatestPageState(page).getApproval("Review").getApprovers();
        return Arrays.stream(approvers).map(approver -> approver.getUsername() + ":" + approver.isApproved() + ":" + approver.getComment()).toList();
    }

    @Test
    void approvePageThroughTheRenderEndpointRecordsTheDecision() throws Exception
    {
        // Without the ipc parameter the macro renders markup with class "error" and records no
        // decision.
        assertTrue(host.render(801, "{approve-page:Review|comment=ok}", Map.of()).contains("class=\"error\""), "a plain view");
        assertTrue(decisions().isEmpty());

        // With ipc=true the macro renders to nothing, which leaves "Seen ". The @user@ in the
        // comment is replaced by the signed-in user's name.
        assertEquals("Seen ", host.render(801, "Seen {approve-page:Review|comment=ok by @user@}", Map.of("ipc", "true")));
        assertEquals(List.of("bob:true:ok by bob"), decisions());
        BandanaManager bandana = host.context.getBean(BandanaManager.class);
        // The approval also stores the page id as text and a Long value in the global context.
        assertEquals("801", bandana.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, ApprovalManager.LATEST_CONTENT_APPROVED_OR_REJECTED_KEY));
        assertTrue(bandana.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, ApprovalManager.LATEST_APPROVED_OR_REJECTED_KEY) instanceof Long);
    }

    @Test
    void aNewDecisionReplacesTheUsersLastAndAPageOutOfWorkflowIsRefused() throws Exception
    {
        ApprovalManager approvals = host.context.getBean(ApprovalManager.class);
        // The first call passes null as the approval name and the second passes "Review". Only one
        // entry remains for bob, because the later rejection replaced the earlier approval.
        approvals.approvePage(page, null, true, "first", AuthenticatedUserThreadLocal.get(), false, false, false, false);
        approvals.approvePage(page, "Review", false, "second", AuthenticatedUserThreadLocal.get(), false, false, false, false);
        assertEquals(List.of("bob:false:second"), decisions());
        // Made directly with these arguments, the decisions store nothing under the latest-content
        // key.
        assertNull(host.context.getBean(BandanaManager.class).getValue(BrinerenBandanaContext.BRINEREN_CONTEXT,
                ApprovalManager.LATEST_CONTENT_APPROVED_OR_REJECTED_KEY), "not tracked");

        // Page 101 has no workflow state. The macro renders as an empty string and its error goes
        // to the page's messages, which are read here with a null user.
        assertEquals("", host.render(101, "{approve-page}", Map.of("ipc", "true")));
        AbstractPage outOfWorkflow = host.context.getBean(PageManager.class).getAbstractPage(101);
        assertEquals("Workflow error: Page Quality policy is in no workflow state",
                host.context.getBean(PageMessageManager.class).getMessages(outOfWorkflow, null).get(0).getText());
    }

    @Test
    void theRenderEndpointShowsThePagesMessagesAfterIt() throws Exception
    {
        // The test posts to the render path over HTTP with the wiki text URL-encoded in the query.
        // The server is stopped before the assertion, so a failing check does not leave it
        // running.
        HttpServer server = TestHost.serve(host);
        String answer = TestHost.call(server, "alice", "POST", "/standin/render?pageId=904&ipc=true&wiki="
                + URLEncoder.encode("Notes {approve-page:Review}", StandardCharsets.UTF_8), null).body();
        server.stop(0);
        // The answer is the rendered text followed by the page's messages as div elements, here
        // the error for page 904.
        assertEquals("Notes \n<div class=\"page-message error\">Workflow error: Page Meeting notes is in no workflow state</div>", answer);
    }

    @Test
    void pdfExportIsQueuedWhileThePdfPluginIsEnabled(@TempDir Path exports) throws Exception
    {
        // The test later reads the export from the directory named by this property, here JUnit's
        // temporary folder.
        System.setProperty("scroll.pdf.dir", exports.toString());
        RenderContext context = page.toPageContext();
        context.addParam("ipc", "true");
        // Rendering through a context it holds lets the test read the message the macro leaves in
        // that context. An unknown template falls back to the default and leaves a user message.
        // Both this render and the next one queue a job.
        host.context.getBean(WikiStyleRenderer.class).convertWikiToXHtml(context, "{pdf-export:template=Glossy}");
        assertEquals("There is no PDF template Glossy; the default template is used.", context.getParam(AbstractActionMacro.USER_MESSAGE_KEY));
        host.render(801, "{pdf-export:template=minimal}", Map.of("ipc", "true"));

        signIn("admin");
        // The queued jobs run while admin is signed in. Two results come back, one per export, and
        // each names the action, the page and the user who queued it.
        List<String> done = host.context.getBean(QueuedJobManager.class).runQueuedJobs();
        assertEquals(2, done.size());
        assertTrue(done.get(0).startsWith("PDF_EXPORT_ACTION on page 801 as bob: "), done.get(0));
        // The file is named after the page id and version, 801-v2. Its text names the template
        // chosen, "DOC:Minimal" for "minimal", and holds the page content.
        String pdf = Files.readString(exports.resolve("801-v2.pdf"));
        assertTrue(pdf.contains("Template: DOC:Minimal") && pdf.contains("Design of the new line, second version."), pdf);

        // Registering the PDF plugin as disabled makes the next export queue nothing. Instead an
        // error event for the page's "Review" state is published, and a WARNING message is added
        // for the signed-in user.
        host.context.getBean(PluginAccessor.class).addPlugin(new Plugin(TrackedPluginsEnum.SCROLL_PDF.getKey(), "Scroll PDF Exporter", "5", PluginState.DISABLED));
        // executeAction runs the macro text against the page's value store directly, without
        // rendering the page.
        host.context.getBean(WorkflowActionManager.class).executeAction(host.context.getBean(ValueStoreManager.class)
                .getValueStore(page, null, Map.of()), "{pdf-export}", null, page.toPageContext());
        assertTrue(host.context.getBean(QueuedJobManager.class).runQueuedJobs().isEmpty());
        assertEquals("Review", errors.get(0).getState().getName());
        Message message = host.context.getBean(PageMessageManager.class).getMessages(page, AuthenticatedUserThreadLocal.get()).get(0);
        assertEquals("WARNING", message.getStyle());
        assertEquals("The PDF export needs the Scroll PDF Exporter app, which is not installed or not enabled.", message.getText());
    }
}

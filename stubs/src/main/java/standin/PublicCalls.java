// Stand-in host: the README's example of public calls; boots the wiring and calls the plug-in's public services that no screen, REST
// resource, macro or listener reaches, printing what they return. One method per part of the plug-in.
package standin;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.brineren.confluence.adhocworkflows.rest.model.Approval;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.adhocworkflows.rest.model.UsersQuerySearchResults;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.documentActivity.mapper.state.StateTransitionMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDueDateDeletionMapper;
import com.brineren.confluence.ipc.api.ApprovalCredentialManager;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.metadata.MetadataAccessor;
import com.brineren.confluence.metadata.atlassian.PagePropertiesRenderingContext;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.event.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.PageStateTransitionEvent;
import com.brineren.confluence.states.event.PageTaskDueDateDeletedEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.WorkflowConfiguration;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.stats.TrackedPluginsEnum;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.brineren.workflow.model.MarkupElement;
import com.brineren.workflow.model.PageStatus;
import com.brineren.workflow.model.PageWorkflowParameter;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class PublicCalls
{
    public static void main(String[] args) throws Exception
    {
        Host host = new Host(Path.of(args.length > 0 ? args[0] : "stubs/site.json"));
        approvalCredentials(host);
        pagePropertiesMetadata(host);
        workflowActionModel();
        workflowTriggerActions(host);
        dataExtractor(host);
        documentActivityEvents(host);
        host.context.close();
    }

    /** The approval credential check, signed in as alice: her name, then her password, then codes of her signing token. */
    static void approvalCredentials(Host host) throws Exception
    {
        ApprovalCredentialManager credentials = host.context.getBean(ApprovalCredentialManager.class);
        ESignaturesService tokens = host.context.getBean(ESignaturesService.class);
        AuthenticatedUserThreadLocal.set(host.context.getBean(UserAccessor.class).getUserByName("alice"));
        System.out.println("checkUserCredential(alice) = " + credentials.checkUserCredential("alice"));
        System.out.println("checkUserCredential(bob) = " + credentials.checkUserCredential("bob"));
        System.out.println("confluence mode: checkPasswordCredential(alice) = " + credentials.checkPasswordCredential("alice")
                + ", still signed in as " + AuthenticatedUserThreadLocal.getUsername());
        System.out.println("confluence mode: checkPasswordCredential(wrong) = " + credentials.checkPasswordCredential("wrong"));

        host.context.getBean(ESignaturesConfigurationManager.class).setESignaturesCredentials("otp");
        System.out.println("otp mode, no signing token: checkPasswordCredential(123456) = " + credentials.checkPasswordCredential("123456"));
        String code = new TOTPHelper().getCode(tokens.createSigningToken("alice"), System.currentTimeMillis());
        String wrong = String.format("%06d", (Integer.parseInt(code) + 500000) % 1000000);
        System.out.println("otp mode: checkPasswordCredential(wrong code " + wrong + ") = " + credentials.checkPasswordCredential(wrong)
                + ", failed attempts " + tokens.getUserESignatureData().get(0).getFailedAttempts());
        System.out.println("otp mode: checkPasswordCredential(current code " + code + ") = " + credentials.checkPasswordCredential(code)
                + ", failed attempts " + tokens.getUserESignatureData().get(0).getFailedAttempts());
        AuthenticatedUserThreadLocal.set(null);
    }

    /** Named page properties of page 1101 through MetadataAccessor; an unknown name and the depth limit give "". */
    static void pagePropertiesMetadata(Host host)
    {
        MetadataAccessor metadata = host.context.getBean(MetadataAccessor.class);
        var page = host.context.getBean(PageManager.class).getPage(1101);
        for (String name : List.of("Owner", "Reviewers", "Status", "Version", "Budget"))
            System.out.println("metadata " + name + " = \"" + metadata.getValue(page, name, 0) + "\"");
        System.out.println("metadata Owner at the depth limit = \""
                + metadata.getValue(page, "Owner", PagePropertiesRenderingContext.MAX_NUM_ITERATIONS) + "\"");
    }

    /** The ad hoc action REST model to XML (JAXB) and to JSON (Jackson reading the JAXB annotations, as the REST layer does), and back. */
    static void workflowActionModel() throws Exception
    {
        WorkflowAction action = new WorkflowAction();
        action.setStates(List.of("Draft", "Review"));
        action.setApprovals(List.of(new Approval("Review", false)));
        action.setPageStatus(new PageStatus("Draft", false));
        action.setContributors(new UsersQuerySearchResults(List.of(new User("alice", "Alice")), 1));
        action.setESignature("password");
        action.params = Map.of("Users", List.of(new PageWorkflowParameter("Users", "alice,bob")));

        JAXBContext jaxb = JAXBContext.newInstance(WorkflowAction.class);
        Marshaller marshaller = jaxb.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter xml = new StringWriter();
        marshaller.marshal(action, xml);
        ObjectMapper mapper = new ObjectMapper().setAnnotationIntrospector(new JaxbAnnotationIntrospector());
        String json = mapper.writeValueAsString(action);
        System.out.println("action as XML:\n" + xml + "action as JSON:\n" + json);

        WorkflowAction fromXml = (WorkflowAction) jaxb.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        WorkflowAction fromJson = mapper.readValue(json, WorkflowAction.class);
        for (WorkflowAction back : List.of(fromXml, fromJson))
            System.out.println("read back: states " + back.getStates() + ", eSignature " + back.getESignature()
                    + ", Users parameter " + back.params.get("Users").get(0).getValue());
    }

    /** Events the trigger actions publish, printed as they come. */
    public static class PrintedEvents
    {
        @EventListener
        public void on(WorkflowCustomEvent event)
        {
            System.out.println("  event " + event.getName() + " success=" + event.isSuccess() + " message=" + event.getMessage());
        }

        @EventListener
        public void on(PdfExportErrorEvent event)
        {
            System.out.println("  PdfExportErrorEvent state=" + event.getState().getName() + ": " + event.getErrorMessage());
        }
    }

    /**
     * Trigger actions of a workflow on page 801 ("Design review", in state Review): run now as alice (approve-page,
     * pdf-export queued), with an unknown approval, without an approval name, queued as bob, and without the PDF
     * plug-in; then the loop watchdog past a threshold of 3. The queue runs as the host's scheduler would run it.
     */
    static void workflowTriggerActions(Host host) throws Exception
    {
        host.context.getBean(EventPublisher.class).register(new PrintedEvents());
        Workflow workflow = host.context.getBean(WorkflowMarkupManager.class).parseFromWikiMarkup(
                "{workflow:name=Design}{workflowparameter:Lead|type=user}carol{workflowparameter}"
                + "{state:Review|approved=Published}{approval:Review}{approval}{state}{state:Published|final=true}{state}"
                + "{trigger:pageapproved|newevent=reviewed}{approve-page:Review|comment=For @Lead@: @page@ is fine}"
                + "{pdf-export:template=Corporate}{trigger}"
                + "{trigger:pageapproved|newevent=signedoff}{approve-page:Sign-off}{trigger}"
                + "{trigger:pageapproved|newevent=unnamed}{approve-page:comment=no name}{trigger}"
                + "{trigger:pageupdated|newevent=exported}{pdf-export}{trigger}{workflow}");
        WorkflowActionManager actions = host.context.getBean(WorkflowActionManager.class);
        ValueStoreManager stores = host.context.getBean(ValueStoreManager.class);
        QueuedJobManager queue = host.context.getBean(QueuedJobManager.class);
        AbstractPage page = host.context.getBean(PageManager.class).getAbstractPage(801);
        UserAccessor users = host.context.getBean(UserAccessor.class);
        List<MarkupElement> triggers = workflow.getTriggers();
        String[] runs = {"approve Review, queue a PDF", "unknown approval Sign-off", "approve-page without a name"};
        AuthenticatedUserThreadLocal.set(users.getUserByName("alice"));
        for (int i = 0; i < runs.length; i++)
        {
            System.out.println("doAction as alice on pageapproved (" + runs[i] + "):");
            ValueStore values = stores.getValueStore(page, "pageapproved", workflow.getProperties());
            actions.doAction(workflow, values, new Trigger(triggers.get(i)));
            System.out.println("  error on the value store: " + values.getErrorMessage());
        }
        AuthenticatedUserThreadLocal.set(users.getUserByName("bob"));
        actions.queueAction(workflow, stores.getValueStore(page, "pageapproved", workflow.getProperties()), new Trigger(triggers.get(0)));
        System.out.println("bob queued the first trigger; the scheduler runs the queue twice:\n  " + queue.runQueuedJobs() + "\n  " + queue.runQueuedJobs());
        for (Approver approver : host.context.getBean(StateAccessor.class).getLatestPageState(page).getApproval("Review").getApprovers())
            System.out.println("history of page 801, approval Review: " + approver.getUsername() + " approved=" + approver.isApproved() + " \"" + approver.getComment() + "\"");
        host.context.getBean(PluginAccessor.class).addPlugin(new Plugin(TrackedPluginsEnum.SCROLL_PDF.getKey(), "Scroll PDF Exporter", "5.0.0", PluginState.DISABLED));
        AuthenticatedUserThreadLocal.set(users.getUserByName("alice"));
        System.out.println("doAction as alice on pageupdated (pdf-export, the PDF plug-in disabled):");
        actions.doAction(workflow, stores.getValueStore(page, "pageupdated", workflow.getProperties()), new Trigger(triggers.get(3)));
        System.out.println("  queue run: " + queue.runQueuedJobs());
        for (Message message : host.context.getBean(PageMessageManager.class).getMessages(page, users.getUserByName("alice")))
            System.out.println("page message for alice (" + message.getStyle() + "): " + message.getText());
        WorkflowConfigurationManager configurations = host.context.getBean(WorkflowConfigurationManager.class);
        WorkflowConfiguration configuration = configurations.getConfiguration();
        configuration.setInfiniteLoopThreshold(3);
        configurations.saveConfiguration(configuration);
        AuthenticatedUserThreadLocal.set(users.getUserByName("admin"));
        try
        {
            for (int i = 1; ; i++)
            {
                System.out.println("loop threshold 3, doAction on pageviewed as admin, run " + i);
                actions.doAction(workflow, stores.getValueStore(page, "pageviewed", Map.of()), new Trigger(triggers.get(3)));
            }
        }
        catch (WorkflowException e)
        {
            System.out.println("  WorkflowException: " + e.getMessage());
        }
        AuthenticatedUserThreadLocal.set(null);
    }

    /**
     * The workflow content properties of pages (DataExtractorManager): all of them updated on a page with a workflow, on
     * one whose edit restriction makes the manager impersonate, cleared on a page without workflow; then the populator
     * tasks for the not populated pages and for a space, with their progress.
     */
    static void dataExtractor(Host host) throws InterruptedException
    {
        DataExtractorManager extractor = host.context.getBean(DataExtractorManager.class);
        PageManager pages = host.context.getBean(PageManager.class);
        UserAccessor users = host.context.getBean(UserAccessor.class);
        AuthenticatedUserThreadLocal.set(users.getUserByName("bob"));
        System.out.println("update all of page 1001 as bob: " + extractor.updateAllContentProperties(pages.getAbstractPage(1001)));
        printProperties(host, 1001);
        System.out.println("bob may edit page 1004: " + host.context.getBean(PermissionManager.class)
                .hasPermission(users.getUserByName("bob"), Permission.EDIT, pages.getAbstractPage(1004)));
        System.out.println("update all of page 1004 as bob: " + extractor.updateAllContentProperties(pages.getAbstractPage(1004))
                + ", thread user afterwards: " + AuthenticatedUserThreadLocal.get());
        printProperties(host, 1004);
        AuthenticatedUserThreadLocal.set(null);
        printProperties(host, 1003);
        System.out.println("update all of page 1003 (no workflow) with no user: " + extractor.updateAllContentProperties(pages.getAbstractPage(1003)));
        printProperties(host, 1003);

        host.context.getBean(WorkflowAdvancedConfigurationManager.class).setAdminImpersonatorsGroup("workflow-impersonators");
        AuthenticatedUserThreadLocal.set(users.getUserByName("admin"));
        awaitTask(host, "not populated pages, as admin", extractor.launchPopulatorTaskForNotPopulatedPages());
        AuthenticatedUserThreadLocal.set(null);
        awaitTask(host, "space DX, with no user", extractor.launchPopulatorTaskForSpace(host.context.getBean(SpaceManager.class).getSpace("DX")));
        ContentPropertyService properties = host.context.getBean(ContentPropertyService.class);
        StringBuilder stamped = new StringBuilder("global model version after the tasks:");
        for (long pageId : new long[]{401, 402, 1001, 1002, 1003, 1004, 1005})
        {
            JsonContentProperty version = properties.find(pages.getAbstractPage(pageId).getContentId(), "comalaworkflowsglobalmodelversion");
            stamped.append(" ").append(pageId).append(version == null ? " none," : " v" + version.getVersion() + ",");
        }
        System.out.println(stamped);
    }

    private static void printProperties(Host host, long pageId)
    {
        ContentPropertyService properties = host.context.getBean(ContentPropertyService.class);
        var page = host.context.getBean(PageManager.class).getAbstractPage(pageId);
        System.out.println("JSON content properties of page " + pageId + ":");
        for (String key : JsonContentPropertiesKeys.getAllJsonCPs())
        {
            JsonContentProperty property = properties.find(page.getContentId(), key);
            if (property != null)
                System.out.println("  " + key + " (version " + property.getVersion() + ") = " + property.getValue());
        }
    }

    private static void awaitTask(Host host, String what, LongRunningTaskId id) throws InterruptedException
    {
        LongRunningTask task = host.context.getBean(LongRunningTaskManager.class).getLongRunningTask(id);
        while (!task.isComplete())
            Thread.sleep(100);
        System.out.println("populator task for the " + what + ": id " + id + ", " + task.getName() + ": "
                + task.getPercentageComplete() + "%, " + task.getCurrentStatus() + ", successful " + task.isSuccessful());
    }

    /**
     * The document activity event mappers on page 401's history: its last transition, its first state as a blog
     * post's initial state (page 202), the removed due date of its first task, and an event they do not handle (null).
     */
    static void documentActivityEvents(Host host) throws Exception
    {
        PageManager pages = host.context.getBean(PageManager.class);
        Page page = pages.getPage(401);
        List<PageState> states = host.context.getBean(StateAccessor.class).getStates(page);
        StateTransitionMapper transitions = host.context.getBean(StateTransitionMapper.class);
        TaskDueDateDeletionMapper dueDates = host.context.getBean(TaskDueDateDeletionMapper.class);
        System.out.println("transition: " + transitions.map(new PageStateTransitionEvent(host, page, states.get(4), states.get(3))));
        System.out.println("blog post initial state: " + transitions.map(
                new BlogPostStateTransitionEvent(host, (BlogPost) pages.getAbstractPage(202), states.get(0), null)));
        System.out.println("task due date removed: " + dueDates.map(
                new PageTaskDueDateDeletedEvent(host, page, states.get(0), states.get(0).getTasks().get(0))));
        System.out.println("not a state event: " + transitions.map(
                new PageTaskDueDateDeletedEvent(host, page, states.get(0), states.get(0).getTasks().get(0))));
    }
}

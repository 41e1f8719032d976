// Stand-in host: the README's example of public calls: boots the wiring on the seed data and calls the plug-in's public services that no screen, REST resource, macro or listener reaches, printing what they return.
package standin;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.adhocworkflows.rest.model.Approval;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.adhocworkflows.rest.model.UsersQuerySearchResults;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.metadata.MetadataAccessor;
import com.brineren.confluence.metadata.atlassian.PagePropertiesRenderingContext;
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
        pagePropertiesMetadata(host);
        workflowActionModel();
        dataExtractor(host);
        host.context.close();
    }

    /** [J] Named page properties of page 1101 through MetadataAccessor; an unknown name and the depth limit give "". */
    static void pagePropertiesMetadata(Host host)
    {
        MetadataAccessor metadata = host.context.getBean(MetadataAccessor.class);
        var page = host.context.getBean(PageManager.class).getPage(1101);
        for (String name : List.of("Owner", "Reviewers", "Status", "Version", "Budget"))
            System.out.println("metadata " + name + " = \"" + metadata.getValue(page, name, 0) + "\"");
        System.out.println("metadata Owner at the depth limit = \""
                + metadata.getValue(page, "Owner", PagePropertiesRenderingContext.MAX_NUM_ITERATIONS) + "\"");
    }

    /** [J] The ad hoc action REST model to XML (JAXB) and to JSON (Jackson reading the JAXB annotations, as the REST layer does), and back. */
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

    /**
     * [I] The workflow content properties of pages (DataExtractorManager): all of them updated on a page with a workflow, on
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
}

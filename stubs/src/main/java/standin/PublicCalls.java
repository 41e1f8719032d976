// Stand-in host: the README's example of public calls: boots the wiring on the seed data and calls the plug-in's public services that no screen, REST resource, macro or listener reaches, printing what they return.
package standin;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.mapper.state.StateTransitionMapper;
import com.brineren.confluence.documentActivity.mapper.task.TaskDueDateDeletionMapper;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.event.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.PageStateTransitionEvent;
import com.brineren.confluence.states.event.PageTaskDueDateDeletedEvent;
import com.brineren.confluence.states.model.PageState;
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
        documentActivityEvents(host);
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
     * [D] The document activity event mappers on page 401's history: its last transition, its first state as a blog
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

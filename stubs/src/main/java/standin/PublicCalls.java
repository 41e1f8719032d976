// Stand-in host: the README's example of public calls; boots the wiring and calls the plug-in's public services that no screen, REST
// resource, macro or listener reaches, printing what they return. One method per part of the plug-in.
package standin;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.adhocworkflows.rest.model.Approval;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.adhocworkflows.rest.model.UsersQuerySearchResults;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.ipc.api.ApprovalCredentialManager;
import com.brineren.confluence.metadata.MetadataAccessor;
import com.brineren.confluence.metadata.atlassian.PagePropertiesRenderingContext;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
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
        host.context.close();
    }

    /** [F] The approval credential check, signed in as alice: her name, then her password, then codes of her signing token. */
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
}

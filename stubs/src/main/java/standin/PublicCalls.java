// Stand-in host: the README's example of public calls; boots the wiring and calls the plug-in's public services that no screen, REST
// resource, macro or listener reaches, printing what they return. One method per part of the plug-in.
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.ipc.api.ApprovalCredentialManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;

import java.nio.file.Path;

public class PublicCalls
{
    public static void main(String[] args) throws Exception
    {
        Host host = new Host(Path.of(args.length > 0 ? args[0] : "stubs/site.json"));
        approvalCredentials(host);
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
}

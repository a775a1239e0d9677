/* Stand-in for the maker's web service stack layer (not available): checks the security results of a request against its policy, then puts the
   identities the request proved (user name token principal, signing certificate) into a JAAS
   subject on the message context ("sin.jaas.msg.subject"). A user name token with a password
   logs in through the message login context (WSS_Message_IS); a refused login refuses the request. */
package com.zallador.wsstack.jaas.callback;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;

import org.apache.axis2.context.MessageContext;
import org.apache.rampart.PolicyBasedResultsValidator;
import org.apache.rampart.RampartException;
import org.apache.rampart.ValidatorData;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSUsernameTokenPrincipal;

public class MultiLoginPolicyValidatorCallback extends PolicyBasedResultsValidator
{
    /** The JAAS login context of message-level credentials. */
    public static final String MESSAGE_LOGIN_CONTEXT = "WSS_Message_IS";

    public void validate(ValidatorData data, Vector results) throws RampartException
    {
        super.validate(data, results);
        Subject subject = new Subject();
        // Rampart hands the security engine's results of the request, one per token or action.
        for (int i = 0; results != null && i < results.size(); i++)
        {
            WSSecurityEngineResult er = (WSSecurityEngineResult) results.get(i);
            Object principal = er.get(WSSecurityEngineResult.TAG_PRINCIPAL);
            if (principal instanceof Principal)
                subject.getPrincipals().add((Principal) principal);
            if (principal instanceof WSUsernameTokenPrincipal && ((WSUsernameTokenPrincipal) principal).getPassword() != null)
                login(subject, (WSUsernameTokenPrincipal) principal);
            Object cert = er.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
            if (cert instanceof X509Certificate)
            {
                subject.getPublicCredentials().add(cert);
                subject.getPrincipals().add(((X509Certificate) cert).getSubjectX500Principal());
            }
        }
        if (!subject.getPrincipals().isEmpty())
        {
            MessageContext mc = data.getRampartMessageData().getMsgContext();
            mc.setProperty("sin.jaas.msg.subject", subject);
        }
    }

    private static void login(Subject subject, WSUsernameTokenPrincipal token) throws RampartException
    {
        SagCredentials creds = new SagCredentials();
        creds.setUserName(token.getName());
        creds.setPassword(token.getPassword().toCharArray());
        try
        {
            new LoginContext(MESSAGE_LOGIN_CONTEXT, subject, new SagCallbackHandler(creds)).login();
        }
        catch (LoginException e)
        {
            throw new RampartException("errorProcessingUT", e);
        }
    }
}

/* Stand-in for the maker's web service stack layer (not available): checks the security results of a request against its policy, then puts the
   identities the request proved (user name token principal, signing certificate) into a JAAS
   subject on the message context ("sin.jaas.msg.subject"). */
package com.zallador.wsstack.jaas.callback;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.security.auth.Subject;

import org.apache.axis2.context.MessageContext;
import org.apache.rampart.PolicyBasedResultsValidator;
import org.apache.rampart.RampartException;
import org.apache.rampart.ValidatorData;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerResult;

public class MultiLoginPolicyValidatorCallback extends PolicyBasedResultsValidator
{
    public void validate(ValidatorData data, Vector results) throws RampartException
    {
        super.validate(data, results);
        Subject subject = new Subject();
        for (int i = 0; results != null && i < results.size(); i++)
        {
            Object r = results.get(i);
            Vector engineResults = r instanceof WSHandlerResult ? ((WSHandlerResult) r).getResults() : null;
            for (int j = 0; engineResults != null && j < engineResults.size(); j++)
            {
                WSSecurityEngineResult er = (WSSecurityEngineResult) engineResults.get(j);
                Object principal = er.get(WSSecurityEngineResult.TAG_PRINCIPAL);
                if (principal instanceof Principal)
                    subject.getPrincipals().add((Principal) principal);
                Object cert = er.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
                if (cert instanceof X509Certificate)
                {
                    subject.getPublicCredentials().add(cert);
                    subject.getPrincipals().add(((X509Certificate) cert).getSubjectX500Principal());
                }
            }
        }
        if (!subject.getPrincipals().isEmpty())
        {
            MessageContext mc = data.getRampartMessageData().getMsgContext();
            mc.setProperty("sin.jaas.msg.subject", subject);
        }
    }
}

/*
 * Rampart validation callback that first runs the inherited multi-login policy checks. It then
 * moves the authenticated JAAS subject into the invoke state and publishes the resulting current
 * user's name on the message context under is.currentUser.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.jaas.callback.MultiLoginPolicyValidatorCallback;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

import java.util.Vector;

import javax.security.auth.Subject;

import org.apache.axis2.context.MessageContext;
import org.apache.rampart.RampartException;
import org.apache.rampart.RampartMessageData;
import org.apache.rampart.ValidatorData;

public class ISPolicyValidatorCallback extends MultiLoginPolicyValidatorCallback {

	public static final String IS_USER = "is.currentUser";
	
    @Override
    public void validate(ValidatorData data, Vector results)
            throws RampartException {
    	
    	// Authentication configuration is refreshed before the inherited validation runs, so that
    	// validation sees it.
    	AuthenticationManager.refreshConfig();
    	
    	// If this throws RampartException, the session user is left unchanged and no user name is
    	// set.
    	super.validate(data, results);
    	
		RampartMessageData msgData = data.getRampartMessageData();
		MessageContext msgContext  = msgData.getMsgContext();
		
		// Only a value of type Subject under this key changes the session user; anything else is
		// ignored.
		Object messageSubject = msgContext.getProperty("sin.jaas.msg.subject");
		if (messageSubject != null)
			if (messageSubject instanceof Subject)
				InvokeState.setSessionUser((Subject) messageSubject);
		
		//Make the current IS user name available in message context.
    	User user = InvokeState.getCurrentUser();
    	// With no current user the property is not set, so readers must handle its absence.
    	if (user != null)
    		msgContext.setProperty(IS_USER, user.getName());
    }

}

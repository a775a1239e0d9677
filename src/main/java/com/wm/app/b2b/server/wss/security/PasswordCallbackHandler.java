/*
 * Answers WSS4J password callbacks for both provider and consumer, choosing behaviour from the
 * current Axis2 message context: its side and flow pick handleInFlow or handleOutFlow, which walk
 * the callbacks in order. Signature and decryption callbacks get their identifier back as the
 * password, which SignatureCrypto.getPrivateKey then matches against its own aliases. Consumer
 * username tokens take their password from the SecurityContext stored on the message context.
 * Every other usage is refused with UnsupportedCallbackException.
 */
package com.wm.app.b2b.server.wss.security;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.axis2.context.MessageContext;
import org.apache.ws.security.WSPasswordCallback;

public class PasswordCallbackHandler implements CallbackHandler {
	
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		
		// With no current message context the callbacks are left untouched and no exception is
		// raised.
		MessageContext currentMessageContext = MessageContext.getCurrentMessageContext();
		if(currentMessageContext == null) {
			return;
		}
		
		int flow = currentMessageContext.getFLOW();
		
		if(currentMessageContext.isServerSide()) {
			
			// Flows not listed here, such as a provider IN_FAULT_FLOW, fall through and leave
			// every callback without a password.
			switch(flow) {
				case MessageContext.IN_FLOW:
					handleInFlow(callbacks, true);
					break;
					
				case MessageContext.OUT_FLOW:
				case MessageContext.OUT_FAULT_FLOW:
					handleOutFlow(callbacks, true);
					break;
			}
			
		} else {
			
			switch(flow) {
				case MessageContext.OUT_FLOW:
					handleOutFlow(callbacks, false);
					break;
					
				case MessageContext.IN_FLOW:
				case MessageContext.IN_FAULT_FLOW:
					handleInFlow(callbacks, false);
					break;        		
			}        	
			
		}
		
	}
	
	
	/*-----------------------------------------------------------------------------------------------
	 *   private methods   
	 */
	
	private void handleOutFlow(Callback[] callbacks, boolean isServerSide) throws UnsupportedCallbackException {
		// Each element is cast to WSPasswordCallback, so any other callback type ends in
		// ClassCastException. Callbacks before a refused one keep the passwords already set on
		// them.
		for(int i=0; i< callbacks.length; i++){
			WSPasswordCallback pwcb = (WSPasswordCallback)callbacks[i];
			int type = pwcb.getUsage();
			
			switch(type) {
				case WSPasswordCallback.DECRYPT:
					throw new UnsupportedCallbackException(callbacks[i]);
					
				case WSPasswordCallback.USERNAME_TOKEN:	
					// NOTE - if we ever support UNT clear text on the server side, change the if condition below
					if(isServerSide) {
						throw new UnsupportedCallbackException(callbacks[i]);
					}
					
					// on the consumer side, the message context will have our SecurityContext
					SecurityContext securityContext = (SecurityContext)(MessageContext.getCurrentMessageContext().getProperty("$IS.SECURITY.CONTEXT"));
					String[] credentials = WSSecurityUtil.resolveUsernamePassword(securityContext);
					// Only the second element of the resolved credentials is used, and it becomes
					// the token password.
					pwcb.setPassword(credentials[1]);
					break;
										
				case WSPasswordCallback.SIGNATURE:	
					// the identifier is handed back as the password; SignatureCrypto resolves the real key password
					pwcb.setPassword(pwcb.getIdentifer());
					break;
					
				case WSPasswordCallback.USERNAME_TOKEN_UNKNOWN:
					throw new UnsupportedCallbackException(callbacks[i]);
				
				default:
					throw new UnsupportedCallbackException(callbacks[i]);
			}
	    }
	}
	
	private void handleInFlow(Callback[] callbacks, boolean isServerSide) throws UnsupportedCallbackException {
		for(int i=0; i< callbacks.length; i++){
			WSPasswordCallback pwcb = (WSPasswordCallback)callbacks[i];
			int type = pwcb.getUsage();
			switch(type) {
				case WSPasswordCallback.DECRYPT:	// the identifier is handed back as the password; SignatureCrypto resolves the real key password
					pwcb.setPassword(pwcb.getIdentifer());
					break;
				case WSPasswordCallback.USERNAME_TOKEN:	// NOTE - if we ever support UNT clear text, change throw exception below
					throw new UnsupportedCallbackException(callbacks[i]);
				case WSPasswordCallback.SIGNATURE:
					throw new UnsupportedCallbackException(callbacks[i]);
				case WSPasswordCallback.USERNAME_TOKEN_UNKNOWN:
					if(isServerSide) {
						// An unknown-type plain-text token is replaced in the caller's array by a
						// new USERNAME_TOKEN callback with the same identifier and the received
						// password. The original callback object is not changed.
						WSPasswordCallback pwcb1 = new WSPasswordCallback(pwcb.getIdentifer(), WSPasswordCallback.USERNAME_TOKEN);
						pwcb1.setPassword(pwcb.getPassword());
						callbacks[i] = pwcb1;
					} else {
						throw new UnsupportedCallbackException(callbacks[i]);
					}
					break;
				default:
		    		throw new UnsupportedCallbackException(callbacks[i]);
			}
	    }
	}
}

/*
 * Answers HTTP requests whose URL starts with the wm-message directive. process builds a
 * ServerHTTPLink on the ProtocolState, reads one WmMessage from it and registers an
 * HTTPMessageLifecycleListener for that request. It then dispatches by the message command: first
 * to a handler in the static handleReq table, otherwise to the shared DefaultServerRequestHandler.
 * Requests without a session get a 401 or 503 status and an AccessException. Failures are answered
 * with a reply message whose error detail is controlled by sendExceptionTrace, and the finally
 * block unregisters the listener and fills in a default Content-Type.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.comm.DefaultServerRequestHandler;
import com.wm.app.b2b.server.comm.RemoteHTTPEventHandler;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.lang.ns.NSName;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This class implements the HTTP portion of the integration server protocol.
 * It handles messages marked <tt>wm-message</tt>.
 */
public class HTTPMessageHandler implements HTTPHandler
{
    public static final String DEFAULT_INVOKE_DIRECTIVE = "wm-message";
    
    public static final String ERROR_RSP_CMD = "wm.server:error";

    static final boolean                           log = false;
    /**
     * Maps a command string to the IMessageHandler that answers it; it is static, so every request
     * shares it, and the static block registers only the waitForEvent command.
     */
    protected static Hashtable                     handleReq;
    protected static DefaultServerRequestHandler   defReqHandler = 
                                                       new DefaultServerRequestHandler();
    protected static RemoteHTTPEventHandler        httpEventHandler ;

    static {
        handleReq = new Hashtable(11);
       
        httpEventHandler = new RemoteHTTPEventHandler();
        handleReq.put("wm.server.event.http:waitForEvent", 
		      httpEventHandler);
    }

    /**
     * Main processing method for this handler.
     * 
     * @param state The current processing state for the various methods.
     * @return True if this handler was explicitly involved in handing the message, 
     * false if it was not (this result can be used to chain a series of protocol 
     * handlers).
     */
    public boolean process(ProtocolState state) throws IOException, AccessException {
        String directive = DEFAULT_INVOKE_DIRECTIVE;

        // Returning false tells the caller that this handler did not take the request, so another
        // protocol handler can try it.
        if (!state.gReqUrl.startsWith(directive)) {
            return false;
        }

        Session                   context = state.gInvokeState.getSession ();
        IData                     out;
        WmMessage                 requestMsg = null;
        WmMessage                 replyMsg = null;
        String                    cmd = null;
        NSName                    svcName = null;
	ServerHTTPLink            link = null;
	LifecycleListener         listener = null;

        // Starts as an empty IData, so when sendExceptionTrace returns false the error replies
        // carry no detail.
        out = IDataFactory.create();

        try {
           
	    link = new ServerHTTPLink(state);
	    // The message is read before the listener exists; if the read throws, requestMsg stays
	    // null and the Throwable branch builds a fresh error message instead of reusing it.
	    requestMsg = (WmMessage) link.receive(false);
	    listener = new HTTPMessageLifecycleListener(state, link, requestMsg);
	    LifecycleManager.registerLifecycleListener(listener);

	    cmd = requestMsg.getCommand(); 
		
	    svcName = NSName.create(cmd);
	    
            // Without a session the request is rejected with the matching error.
            if(context == null) {

		// A session ID was presented but no session matched it, so the cookie is cleared and the
		// client is asked to authenticate again with Basic auth.
		if (state.gPresentedSsnID != null) {
                    state.setCookieID(null);
		    state.gRespHdr.setResponse(401, 
					       HTTPMessages.getClientMessage ("2"));
		    String realmVal = System.getProperty("watt.server.http.securityRealm", 
							 "Integration Server");
		    state.gRespHdr.setField("WWW-Authenticate", 
					    "Basic realm=\"" + realmVal + "\"");

		    throw new AccessException(AccessExceptionBundle.class,
					      AccessExceptionBundle.INVALID_SESSION_ID,"");			 

                } else if (StateManager.isQuiesced()) {
		    state.gRespHdr.setResponse(503, 
					       HTTPMessages.getClientMessage ("3"));			 
			throw new AccessException(AccessExceptionBundle.class,
						  AccessExceptionBundle.NOT_ACCEPT_REQS,"");

		} else {
		    state.gRespHdr.setResponse(503, 
					       HTTPMessages.getClientMessage ("4"));
			throw new AccessException(AccessExceptionBundle.class,
						  AccessExceptionBundle.SERVER_REACH_LIMIT,"");
			
		}
		
            }	       
	    if (cmd != null) {
            	// A registered handler sends its own response, so the default handler must not
            	// also run for that command.
            	IMessageHandler rh = (IMessageHandler)handleReq.get(cmd);
	        if (rh != null) {
		    rh.handleMessage(link,requestMsg);
		    // The response has already been sent.
		    return true;
	    	}
	    }
	    defReqHandler.handleMessage(link,requestMsg);

	} catch (AccessException e) {		
		// The reply is sent before rethrowing so the client still receives a message, and a failed
		// send is ignored so the original AccessException is what propagates.
		if (sendExceptionTrace(state)) 
			out = ServiceManager.handleError(e);

		replyMsg = WmMessage.createCorelatedMessage(requestMsg,out);
		try {
			link.send(replyMsg);
		} catch (Exception ne) {
		
		}
		throw e;

	} catch (UnknownServiceException e) {	
		state.gRespHdr.setResponse(403, 
					   HTTPMessages.getClientMessage ("5"));
		if (sendExceptionTrace(state)) 
			out = ServiceManager.handleError(e,cmd);

		// For an unknown service, a session created by this same request is deleted rather than
		// left behind.
		if (context != null && context.isNewSession ()) {
			StateManager.deleteContext(context.getSessionID());
		}
		replyMsg = WmMessage.createCorelatedMessage(requestMsg,out);
		try {
			link.send(replyMsg);
		} catch (Exception ne) {
		}

		return true;

        } catch(Throwable e) {
		state.gRespHdr.setResponse(403, 
					   HTTPMessages.getClientMessage ("6"));

		// Error info already recorded for the current invocation is preferred; only when there is
		// none is the throwable logged and converted here.
		Values errInfo = InvokeState.getCurrentErrorInfo();
		if (errInfo == null) {
			Server.logError(e);
			if (sendExceptionTrace(state)) 
				out = ServiceManager.handleError(e,cmd).getIData();
			} else {
				if (sendExceptionTrace(state))  
				out = errInfo.getIData();
			}

		// This code is called only to send out the error messages back to clients
		if (requestMsg != null) {
			// Reusing the request message keeps its identity, so the client can match the reply to
			// its request; only its data is replaced.
			replyMsg = requestMsg;
                	replyMsg.setData(out);
		} else {
			replyMsg = WmMessage.createMessage(UUID.generate(),
						   ERROR_RSP_CMD,
						   null,
						   out,
						   3,
						   null);
		}
		try {
			link.send(replyMsg);
		} catch (Exception ne) {
		}
		return true;	

        } finally {
            LifecycleManager.unregisterLifecycleListener(listener);
	    if (state != null) {
            	// Only a missing Content-Type is filled in, for example as text/html plus the IANA
            	// name of the network encoding, so a type set by a handler is kept.
            	String currentCT =  state.gRespHdr.getFieldValue("Content-Type");
		if (currentCT == null) {
			String ct = "; charset=" + 
				  EncodingNames.getIANAName(EncUtil.getNetEncoding());
	                state.gRespHdr.setField("Content-Type","text/html" + ct);
            	}	
	    }		
        }

	return true;
    }

    /**
     * This method determines whether to send the exception trace.
     */
    private boolean sendExceptionTrace(ProtocolState state) {
        // Defaults to "true", which always sends the trace. With "webMethods", only a User-Agent
        // equal to "webMethods" or to watt.net.userAgent gets it. Any other value, such as
        // "false", never sends it.
        String returnException = System.getProperty("watt.server.http.returnException", 
						    "true");
        if (returnException.equals("true")) 
		return true;	

        if (returnException.equals("webMethods")) {
            String agent = state.getRequestHeader().getFieldValue("User-Agent");
            if ("webMethods".equals(agent) || 
                (agent != null && agent.equals(System.getProperty("watt.net.userAgent")))) 
		return true;
            else
		return false;

        } else 
		return false;
	
    }


    /*
     * return reference to RemoteHTTPEventHandler object
     */
    public static RemoteHTTPEventHandler getRemoteHTTPEventHandler() {
	return httpEventHandler;
    }

}

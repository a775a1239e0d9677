package com.wm.app.b2b.server.wss.auth;

import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.adapter.api.AdapterContextException;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.ws.util.WSACLUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * Handler that enforces authorization for web service descriptors and their
 * handler chains.
 */
public class AuthorizationHandler extends AbstractHandler {

	public AuthorizationHandler() {
		super();
	}

	public void init(HandlerDescription handlerdesc) {
		super.init(handlerdesc);
	}

	/**
	 * invokes iff the correct module is engaged
	 */
	public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		NSWSDescriptor desc;
		InvocationResponse retval = InvocationResponse.CONTINUE;

		// Does nothing unless the authorization module is engaged on this message; otherwise the
		// chain always continues.
		if (msgContext.isEngaged(AuthorizationModule.moduleName)) {
			desc = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
			// A message with no "$IS.WSD" property is not tied to a descriptor, so it passes
			// through unchecked.
			if (desc == null) {
				return retval;
			}
			try {
				retval = invoke(msgContext, desc);
			} catch (AxisFault af) {
				// On a failed check the request is flagged as denied before the fault is rethrown,
				// so wasAccessDenied reports it later in the chain.
				AuthorizationHandler.setAccessDenied(msgContext);
				// Authorization failed for this request: mark the session so that it is not reused.
		    InvokeState invokeState = InvokeState.getCurrentState();
		    if (invokeState != null) {
		    	invokeState.setAuthFailedOnSession();
		    }
				throw af;
			}
		}
		return retval;
	}

	/**
	 * Checks whether access to the web service descriptor and its handler chain
	 * is allowed.
	 * 
	 * @param msgContext
	 *           The message context in which the request is processed
	 * @param desc
	 *           The web service descriptor.
	 * @return CONTINUE if access has been granted, ABORT if no descriptor was given
	 */
	public InvocationResponse invoke(MessageContext msgContext, NSWSDescriptor desc) throws AxisFault {
		// Returns ABORT only when desc is null; any refused check throws an AxisFault instead of
		// returning.
		InvocationResponse retval = InvocationResponse.ABORT;
		if (desc != null) {
			boolean allowed = true;
			// Inbound descriptors are checked as top-level access.
			boolean isTopLevel = desc.isInbound();
			allowed = isAuthorized(desc.getNSName().getFullName(), isTopLevel);

			if (!allowed) {
				AccessException ae = new AccessException(SOAPExceptionBundle.class,
						SOAPExceptionBundle.WSD_ACCESS_DENIED, "", desc.getNSName().getFullName());
				// Refusal is reported as a sender fault in the request's SOAP version, carrying
				// the localized access message.
				throw new AxisFault(msgContext.getEnvelope().getVersion().getSenderFaultCode(),
						ae.getLocalizedMessage(), ae);
			}
			// WS Handler ACL Check
			StringBuffer svcNameAclCheckFailed = new StringBuffer();
			// The handler-chain check fills svcNameAclCheckFailed with the service that failed,
			// which goes into the fault text.
			allowed = WSACLUtil.isHandlerChainAuthorized(desc, svcNameAclCheckFailed, WSStackUtils.getMEPType(msgContext));
			if (!allowed) {
				AccessException ae = new AccessException(SOAPExceptionBundle.class,
						SOAPExceptionBundle.SERVICE_HANDLER_ACCESS_DENIED, "", svcNameAclCheckFailed.toString());
				throw new AxisFault(msgContext.getEnvelope().getVersion().getSenderFaultCode(),
						ae.getLocalizedMessage(), ae);
			}
			// Assumes an InvokeState exists on this thread; a null state here would throw
			// NullPointerException.
			InvokeState state = InvokeState.getCurrentState();
			// performed the ACL check in this handler so update InvokeState
			state.setCheckAccess(false);
			retval = InvocationResponse.CONTINUE;
		}
		return retval;
	}

	protected NSWSDescriptor getWSD(NSName node) {
		return Namespace.getWebServiceDescriptor(node);
	}

	protected BaseService getService(String serviceName) {
		return Namespace.getService(NSName.create(serviceName));
	}

	protected boolean doExecuteAclCheck(String name) {
		return WSACLUtil.doExecuteAclCheck(name);
	}

	/**
	 * Checks whether the current user is authorized to access the named
	 * resource.
	 * 
	 * @param name
	 *           Name of the resource
	 * @param isTopLevel
	 *           Indicates whether the resource is accessed at top level
	 * @return true if user is allowed access
	 */
	public boolean isAuthorized(String name, boolean isTopLevel) {
		return WSACLUtil.isAuthorized(name, isTopLevel);
	}

	/**
	 * Sets the "ACCESS DENIED" property in the provided {@link MessageContext}.
	 * 
	 * @param ctx
	 *           The message context for which to set this property.
	 */
	public static void setAccessDenied(MessageContext ctx) {
		// Only presence matters to wasAccessDenied, not the stored value.
		ctx.setProperty("$IS.ACCESS.DENIED", "true");
	}

	/**
	 * Indicates whether or not the security checks failed.
	 * 
	 * @param ctx
	 *           The message context from which to check the property.
	 * @return True if security checks failed, false if not.
	 */
	public static boolean wasAccessDenied(MessageContext ctx) {
		return (ctx.getProperty("$IS.ACCESS.DENIED") != null);
	}
	
	/**
	 * Same flag for the adapter context; a failure to set it is swallowed, so callers cannot rely
	 * on it being set.
	 */
	public static void setAccessDenied(AdapterContext in) {
		try {
			in.setProperty("$IS.ACCESS.DENIED", "true");
		} catch (AdapterContextException e) {
			// ignored
		}
	}
}

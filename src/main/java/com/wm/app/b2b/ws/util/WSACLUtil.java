package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.jaxrpc.HandlerTemplate;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.jaxrpc.IHandler;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.wsdl.MEPType;
import com.wm.util.JournalLogger;

/**
 * Static helpers that decide whether the current user may run the services a web service
 * descriptor depends on, and log a journal error when that check fails.
 */
public final class WSACLUtil {

   /**
    * Returns false for a null descriptor and true when it has no handlers. Otherwise every
    * handler's request, response and fault services are checked, and the first denial ends the
    * loop. Only handlers that resolve to a HandlerTemplate are checked; any other handler adds no
    * checks.
    */
   public static boolean isHandlerChainAuthorized(NSWSDescriptor wsd, 
                                                  StringBuffer svcNameAclCheckFailed,
                                                  MEPType mepType)
   {
       if (wsd == null) return false;

       boolean isAuthorized = true;
       WSHandler[] handlers = wsd.getHandlers();
       // Holds the last service name looked at. On a denial that is the name that failed; on
       // success it is the last name checked, or null if none was checked.
       String svcName = null;
        
       if (handlers == null) return true; // No handlers

       // Now check only request, response or fault handler services ACLs. 
       // If any of these service ACL check fails, treat whole handler chain ACL check failed.
       
       // For one-way MEP, check only request service ACL, skip response and fault services checks.
       boolean checkRespHandlerSvcACL = wsd.isCompatibilityModeEnabled() || 
               !MEPType.MEP_URI_IN_ONLY.equals(mepType);
       
       // For fault services
       boolean checkFaultHandlerSvcACL = wsd.isCompatibilityModeEnabled() || 
               !MEPType.MEP_URI_IN_ONLY.equals(mepType);
        
       for(WSHandler handler : handlers) {
           
            // Get each JAX handler for each configured handlers stored in the descriptor.
            Object jaxHandler = JAXHandlerRegistry.current().find(
                    handler.getName(), wsd.isInbound());
 
            if (jaxHandler instanceof IHandler) {
                // Get service names from JAX handler.
                if (jaxHandler instanceof HandlerTemplate) {
                    HandlerTemplate tmp = (HandlerTemplate)jaxHandler;

                    // Check request handler
                    svcName = tmp.getRequestServiceName();
                    // Handler services use the nested (non-top-level) rule, so their ACL is
                    // enforced only when the service itself asks for internal ACL checks.
                    if (svcName != null && !isAuthorized(svcName, false)) {
                        isAuthorized = false;
                        break;
                    }

                    // Check response handler
                    if (checkRespHandlerSvcACL) {
                        svcName = tmp.getResponseServiceName();
                        if (svcName != null && !isAuthorized(svcName, false)) {
                            isAuthorized = false;
                            break;
                        }
                    }        

                    // Check fault handler
                    if (checkFaultHandlerSvcACL) {
                        svcName = tmp.getFaultServiceName();
                        if (svcName != null && !isAuthorized(svcName, false)) {
                            isAuthorized = false;
                            break;
                        }
                    }        
                }
            }
        }

        // The buffer is cleared and refilled even on success. A null name is appended as the text
        // "null", so callers should read it only when false is returned.
        if (svcNameAclCheckFailed != null) {
            svcNameAclCheckFailed.setLength(0);
            svcNameAclCheckFailed.append(svcName);
        }
                                                 
        return isAuthorized;
    }
   
    /**
     * A top-level call always runs the ACL check. A nested call runs it only for a service or
     * descriptor node that reports checkAclsInternally, and passes any other or unknown node.
     * Every denial writes a journal error naming the current user's source and the node.
     */
    public static boolean isAuthorized(String name, boolean isTopLevel)
    {
        boolean retval = true;
        boolean doAclCheck = true;
        // Nested calls only check the ACL when the node asks for internal ACL checks.
        if (!isTopLevel) {
            NSNode node = Namespace.current().getNode(name);
            if ((node != null) && 
                (node.getNodeTypeObj().equals(NSService.TYPE)))
            {
                doAclCheck = ((BaseService)node).checkAclsInternally();
            } 
            else if ((node != null) && 
                     (node.getNodeTypeObj().equals(NSWSDescriptor.TYPE)))
            {
                doAclCheck = ((NSWSDescriptor)node).checkAclsInternally();
            }
            else
                doAclCheck = false;
        }

        if (doAclCheck)
            retval = doExecuteAclCheck(name);

        if (!retval) {
            JournalLogger.logError(1,
                                   7,
                                   InvokeState.getCurrentUser().getSourceName(),
                                   name);
        }
        return retval;
    }

    /**
     * Thin pass-through to the ACL manager.
     */
    public static boolean doExecuteAclCheck(String name){
        return ACLManager.executeAcl(name);
    }
	
}

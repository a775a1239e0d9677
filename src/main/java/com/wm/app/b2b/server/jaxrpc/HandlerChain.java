/*
 * Runs a list of web-service handlers over one message exchange: handleRequest walks them forward,
 * and handleResponse or handleFault walk back from the last one reached, with index shared across
 * these calls to mark that point. When a handler returns false or throws, a SOAP fault naming its
 * service, or carrying the exception message, is added to the message. The flags record whether
 * the failure was a SOAP fault or a JAX-RPC exception, and they decide whether handleResponse or
 * handleFault calls any handler. Handlers are either JAX-RPC Handler objects or IHandler objects,
 * and each call dispatches on which kind it holds.
 */
package com.wm.app.b2b.server.jaxrpc;

import com.talrero.fabric.agent.handler.jaxrpc.JAXRPCFabricHandler;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.handler.AbstractContextServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.lang.jaxrpc.IHandler;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHandler;
import com.wm.soap.handler.HandlerType;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.soap.SOAPFaultException;

import org.apache.axis2.context.OperationContext;

public class HandlerChain {
   /**
    * Position in _handlers; handleRequest leaves it one past the last handler it called, so the
    * reverse walks start at index - 1.
    */
   private int index = 0;
   private List<Object> _handlers = new ArrayList();
   private boolean _soapFault = false;
   private boolean _JAXRPCException = false;
   private boolean _isInbound = false;
   private boolean _handleRequestSuccessful = true;

   public boolean isSoapFault() {
      return this._soapFault;
   }

   public boolean isJAXRPCException() {
      return this._JAXRPCException;
   }

   public boolean isHandleRequestSuccessful() {
      return this._handleRequestSuccessful;
   }

   /**
    * Each named handler is looked up in the current JAXHandlerRegistry using the descriptor's own
    * inbound flag, not isInbound; null entries and names that are not found are skipped. In
    * compatibility mode any found object is kept, otherwise only IHandler ones.
    */
   public HandlerChain(NSWSDescriptor wsd, boolean isInbound) {
      this._isInbound = isInbound;
      WSHandler[] handlers = wsd.getHandlers();
      if (handlers != null) {
         JAXHandlerRegistry registry = JAXHandlerRegistry.current();

         for(int i = 0; i < handlers.length; ++i) {
	    String handlerName = null;
            if (handlers[i] != null) {
               handlerName = handlers[i].getName();
            } else {
               continue;
            }

            Object hndlr = registry.find(handlerName, wsd.isInbound());
            if (hndlr != null) {
               if (wsd.isCompatibilityModeEnabled()) {
                  this._handlers.add(hndlr);
               } else if (hndlr instanceof IHandler) {
                  this._handlers.add(hndlr);
               }
            }
         }
      }

   }

   /**
    * Builds an empty chain, for which handleRequest, handleResponse and handleFault return true
    * without calling anything.
    */
   public HandlerChain(boolean isInbound) {
      this._isInbound = isInbound;
   }

   /**
    * Calls handlers in order from the first and stops after the first one that returns false,
    * adding a fault to the response message for it and leaving index one past it. For example,
    * with three handlers where the second returns false, the third is not called, index ends at 2
    * and false is returned.
    */
   public boolean handleRequest(Object context) {
      try {
         this.index = 0;

         while(true) {
            if (this.index < this._handlers.size()) {
               Object handler = this._handlers.get(this.index);
               if (handler instanceof Handler) {
                  this._handleRequestSuccessful = ((Handler)this._handlers.get(this.index)).handleRequest((MessageContext)context);
               } else if (handler instanceof IHandler) {
                  this._handleRequestSuccessful = ((IHandler)this._handlers.get(this.index)).handleRequest(context);
               }

               if (this._handleRequestSuccessful) {
                  ++this.index;
                  continue;
               }

               String svcName = this.getHandlerSvcName(handler, HandlerChain.handlerSvc.handleRequest);
               // A JAX-RPC context carries the fault in its response message, an Axis2 context in
               // its envelope.
               if (context instanceof MessageContext) {
                  this.addFaultToMessage(context, ((SOAPMessageContext)context).getResponseMessage(), svcName);
               } else if (context instanceof org.apache.axis2.context.MessageContext) {
                  this.addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), svcName);
               }

               ++this.index;
            }

            return this._handleRequestSuccessful;
         }
      } catch (JAXRPCException jre) {
         if (context instanceof MessageContext) {
            this.addFaultToMessage(context, ((SOAPMessageContext)context).getResponseMessage(), jre.getMessage());
         } else if (context instanceof org.apache.axis2.context.MessageContext) {
            this.addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), jre.getMessage());
            // For an Axis2 context, the exception's linked cause is stored on the operation
            // context under $IS.ORIGINAL.EXCEPTION.
            Throwable cause = jre.getLinkedCause();
            if (cause != null) {
               OperationContext oc = ((org.apache.axis2.context.MessageContext)context).getOperationContext();
               if (oc != null) {
                  oc.setProperty("$IS.ORIGINAL.EXCEPTION", cause);
               }
            }
         }

         this._handleRequestSuccessful = false;
         // index still points at the throwing handler here. A JAXRPCFabricHandler's exception is
         // treated as a SOAP fault, so handleFault runs afterwards; any other is treated as a
         // JAX-RPC exception, which stops both reverse walks from calling handlers.
         if (this._handlers.get(this.index) instanceof JAXRPCFabricHandler) {
            this._JAXRPCException = false;
            this._soapFault = true;
         } else {
            this._JAXRPCException = true;
            this._soapFault = false;
         }

         ++this.index;
         return this._handleRequestSuccessful;
      } catch (SOAPFaultException sfe) {
         // A SOAPFaultException sets the fault flag without adding a fault to the message.
         this._handleRequestSuccessful = false;
         this._soapFault = true;
         ++this.index;
         return this._handleRequestSuccessful;
      }
   }

   /**
    * Walks back from index - 1 to the first handler, calling each one only while neither failure
    * flag is set; with a flag set, the loop just counts down. A handler returning false gets a
    * fault added and ends the walk. index is reset to 0 only when the result is true.
    */
   public boolean handleResponse(Object context) {
      boolean success = true;

      try {
         if (this.index > 0) {
            --this.index;

            while(this.index >= 0) {
               if (!this._JAXRPCException && !this._soapFault) {
                  Object handler = this._handlers.get(this.index);
                  if (handler instanceof Handler) {
                     success = ((Handler)this._handlers.get(this.index)).handleResponse((MessageContext)context);
                  } else if (handler instanceof IHandler) {
                     success = ((IHandler)this._handlers.get(this.index)).handleResponse(context);
                  }

                  if (success) {
                     --this.index;
                     continue;
                  }

                  String svcName = this.getHandlerSvcName(handler, HandlerChain.handlerSvc.handleResponse);
                  if (context instanceof MessageContext) {
                     this.addFaultToMessage(context, ((SOAPMessageContext)context).getMessage(), svcName);
                  } else if (context instanceof org.apache.axis2.context.MessageContext) {
                     this.addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), svcName);
                  }

                  --this.index;
                  break;
               }

               --this.index;
            }
         }

         return success;
      } catch (JAXRPCException jre) {
         if (context instanceof MessageContext) {
            this.addFaultToMessage(context, ((SOAPMessageContext)context).getMessage(), jre.getMessage());
         } else if (context instanceof org.apache.axis2.context.MessageContext) {
            this.addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), jre.getMessage());
         }

         success = false;
      } catch (SOAPFaultException sfe) {
         if (context instanceof MessageContext) {
            this.addFaultToMessage(context, ((SOAPMessageContext)context).getMessage(), sfe.getMessage());
         } else if (context instanceof org.apache.axis2.context.MessageContext) {
            this.addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), sfe.getMessage());
         }

         success = false;
         // Setting the fault flag here makes a following handleFault call walk the handlers before
         // the one that threw.
         this._soapFault = true;
      }

      if (success) {
         this.index = 0;
      }

      return success;
   }

   /**
    * Calls handlers backwards like handleResponse, but only when a SOAP fault was recorded and no
    * JAX-RPC exception was. It stops at the first handler returning false and ends with index at
    * 0, unless an exception other than JAXRPCException leaves the method.
    */
   public boolean handleFault(Object context) {
      boolean success = true;

      try {
         if (this.index > 0) {
            --this.index;

            while(this.index >= 0) {
               if (!this._JAXRPCException && this._soapFault) {
                  Object handler = this._handlers.get(this.index);
                  if (handler instanceof Handler) {
                     success = ((Handler)this._handlers.get(this.index)).handleFault((MessageContext)context);
                  } else if (handler instanceof IHandler) {
                     success = ((IHandler)this._handlers.get(this.index)).handleFault(context);
                  }

                  if (success) {
                     --this.index;
                     continue;
                  }

                  String svcName = this.getHandlerSvcName(handler, HandlerChain.handlerSvc.handleFault);
                  if (context instanceof MessageContext) {
                     this.addFaultToMessage(context, ((SOAPMessageContext)context).getMessage(), svcName);
                  } else if (context instanceof org.apache.axis2.context.MessageContext) {
                     this.addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), svcName);
                  }

                  --this.index;
                  break;
               }

               --this.index;
            }
         }
      } catch (JAXRPCException jre) {
         if (context instanceof MessageContext) {
            this.addFaultToMessage(context, ((SOAPMessageContext)context).getMessage(), jre.getMessage());
         } else if (context instanceof org.apache.axis2.context.MessageContext) {
            this.addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), jre.getMessage());
         }

         success = false;
      }

      this.index = 0;
      return success;
   }

   /**
    * Picks the SOAP services for the context's type and adds the fault; any exception is logged
    * instead of thrown, so failing to add a fault never interrupts a walk.
    */
   private void addFaultToMessage(Object context, Object soapData, String detailErrorMsg) {
      try {
         MessageContextType contextType = AbstractContextServices.detectMessageContext(context);
         AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(contextType);
         soapServices.addFaultToMessage(soapData, detailErrorMsg, this._isInbound);
      } catch (Exception e) {
         JournalLogger.logError(9998, 88, e.getMessage());
      }

   }

   /**
    * Returns null for null, SERVICE_HANDLER for an object that is both IHandler and
    * HandlerTemplate, and JAXRPC_HANDLER for anything else.
    */
   public static HandlerType getHandlerType(Object handler) {
       HandlerType handlerType = null;

       if(handler==null)
	 return handlerType;

       if(handler instanceof IHandler &&
	   handler instanceof HandlerTemplate ) {
	   handlerType = HandlerType.SERVICE_HANDLER;
       }
       else {
	   handlerType = HandlerType.JAXRPC_HANDLER;
       }
       return handlerType;
    }

   /**
    * Only handlers that are both IHandler and HandlerTemplate have service names; for any other
    * handler the result, and so the fault detail, is null.
    */
   private String getHandlerSvcName(Object handler, handlerSvc svcType) {
      String svcName = null;

      if (handler instanceof IHandler &&
	  handler instanceof HandlerTemplate) {
	  switch (svcType)
	  {
	     case handleRequest:
	        svcName = ((HandlerTemplate) handler).getRequestServiceName();
	        break;
	     case handleResponse:
	        svcName = ((HandlerTemplate) handler).getResponseServiceName();
	        break;
	     case handleFault:
	        svcName = ((HandlerTemplate) handler).getFaultServiceName();
	        break;
	  }
      }
      return svcName;
   }

   public int size() {
      return this._handlers.size();
   }

   public Object[] toArray(Object[] a) {
      return this._handlers.toArray(a);
   }

   /**
    * Collects the header names of every Handler or IHandler in the chain into one set, so a name
    * declared by several handlers appears once.
    */
   public Set<QName> getHeaderQNames() {
      Set _headerQNames = new HashSet();
      Iterator it = this._handlers.iterator();

      while(it.hasNext()) {
         Object handler = it.next();
         QName[] hdrs = null;
         if (handler instanceof Handler) {
            hdrs = ((Handler)handler).getHeaders();
         } else if (handler instanceof IHandler) {
            hdrs = ((IHandler)handler).getHeaders();
         }

         if (hdrs != null && hdrs.length > 0) {
            _headerQNames.addAll(Arrays.asList(hdrs));
         }
      }

      return _headerQNames;
   }
   /**
    * Selects which of a HandlerTemplate's service names getHandlerSvcName reads.
    */
   private static enum handlerSvc {
      handleRequest,
      handleResponse,
      handleFault;

      private handlerSvc() {
      }
   }
}

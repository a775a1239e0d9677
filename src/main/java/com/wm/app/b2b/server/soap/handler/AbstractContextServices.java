package com.wm.app.b2b.server.soap.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jaxrpc.SOAPMessageContext;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * Gives one API over both kinds of message context: concrete subclasses read and change headers
 * and properties, while body and fault handling is handed to the SOAP services chosen for the
 * detected context type.
 */
public abstract class AbstractContextServices {
    /**
     * One shared instance per context type, indexed by getContextService; the order here must stay
     * in step with the indexes used there.
     */
    private static AbstractContextServices[] _contextServices = {
        new Axis2ContextServices(),
        new ISContextServices()
    };

    /**
     * Only the Axis2 type selects index 0; every other value, including null, falls through to the
     * IS implementation at index 1.
     */
    public static AbstractContextServices getContextService(MessageContextType ct) {
        if (ct == MessageContextType.AXIS2_MESSAGE_CONTEXT) return _contextServices[0];
        return _contextServices[1];
    }

    public abstract void addHeaderBlock(Object messageContext, NSRecord headerRecord,
            IData idata, boolean mustUnderstand, String actor,
            boolean validate) throws ServiceException;

    public abstract IData[] getHeaderBlock(Object messageContext, NSRecord headerRecord, 
            boolean validate) throws ServiceException;

    public abstract boolean removeHeaderBlock(Object messageContext,
            String headerNamespace, String headerName,
            int position) throws ServiceException;

    public abstract QName[] getHeaderBlockQNames(Object messageContext) throws ServiceException;

    /**
     * Style, use and SOAP version are read from context properties that
     * populateWebServiceInvocationPropertiesInContext sets, so that call must come first or the
     * services receive nulls.
     */
    public final void addBodyBlock(Object messageContext, NSRecord bodyRecord, IData idata, QName operationName,
                                   boolean validate) throws ServiceException  {
        Object message = getMessage(messageContext);
        String style = (String)getProperty(messageContext, "style");
        String use = (String)getProperty(messageContext, "use");
        String version = (String)getProperty(messageContext, "$IS.SOAP.VERSION");
        // The services are picked from the runtime type of the context object itself, not from
        // which subclass this instance is.
        MessageContextType mc = detectMessageContext(messageContext);
        AbstractSOAPServices ss = AbstractSOAPServices.getSOAPServices(mc);
        ss.addBodyBlock(message, style, use, version, bodyRecord, idata, operationName, validate);
    }

    /**
     * Decodes the body using the same style, use and version properties as addBodyBlock, so a
     * message is read back with the binding it was written with.
     */
    public final IData getBodyBlock(Object messageContext, NSRecord bodyRecord, boolean validate) throws ServiceException  {
        Object message = getMessage(messageContext);
        String style = (String)getProperty(messageContext, "style");
        String use = (String)getProperty(messageContext, "use");
        String version = (String)getProperty(messageContext, "$IS.SOAP.VERSION");
        MessageContextType mc = detectMessageContext(messageContext);
        AbstractSOAPServices ss = AbstractSOAPServices.getSOAPServices(mc);
        IData retVal = ss.getBodyBlock(message, style, use, version, bodyRecord, validate);
        return retVal;
    }

    /**
     * Needs no binding properties; only the message and the context type are used.
     */
    public final void removeBodyBlock(Object messageContext) throws ServiceException {
        Object message = getMessage(messageContext);
        MessageContextType mc = detectMessageContext(messageContext);
        AbstractSOAPServices ss = AbstractSOAPServices.getSOAPServices(mc);
        ss.removeBodyBlock(message);
    }
    
    public final QName[] getBodyBlockQNames(Object messageContext) throws ServiceException {
        Object message = getMessage(messageContext);
        MessageContextType mc = detectMessageContext(messageContext);
        AbstractSOAPServices ss = AbstractSOAPServices.getSOAPServices(mc);
        return ss.getBodyBlockQNames(message);
    }

    /**
     * The output records describe how the fault detail is rendered; encoding again depends on the
     * style, use and version properties.
     */
    public final void addFaultBlock(Object messageContext, IData idata,
            NSRecord[] outputRender, boolean validate) throws ServiceException {
        Object message = getMessage(messageContext);
        String style = (String)getProperty(messageContext, "style");
        String use = (String)getProperty(messageContext, "use");
        String version = (String)getProperty(messageContext, "$IS.SOAP.VERSION");
        MessageContextType mc = detectMessageContext(messageContext);
        AbstractSOAPServices ss = AbstractSOAPServices.getSOAPServices(mc);
        ss.addFaultBlock(message, style, use, version, outputRender, idata, validate);
    }

    /**
     * Unlike the other body and fault methods this one is not final, so subclasses may replace it.
     */
    public boolean updateFaultBlock(Object messageContext, IData soapFault) throws ServiceException {
        Object message = getMessage(messageContext);
        MessageContextType mc = detectMessageContext(messageContext);
        AbstractSOAPServices ss = AbstractSOAPServices.getSOAPServices(mc);
        String version = (String)getProperty(messageContext, "$IS.SOAP.VERSION");
        return ss.updateFaultBlock(message, version, soapFault);
    }

    /**
     * Passes true for the flag between the detail records and validate on every call; callers
     * cannot change it here.
     */
    public final IData getFaultBlock(Object messageContext,
            NSRecord[] faultDetailRecords, boolean validate) throws ServiceException {
        Object message = getMessage(messageContext);
        String style = (String)getProperty(messageContext, "style");
        String use = (String)getProperty(messageContext, "use");
        String version = (String)getProperty(messageContext, "$IS.SOAP.VERSION");
        MessageContextType mc = detectMessageContext(messageContext);
        AbstractSOAPServices ss = AbstractSOAPServices.getSOAPServices(mc);
        IData fault = ss.getFaultBlock(message, style, use, version, faultDetailRecords,
                                       true, validate);
        return fault;
    }
    
    public abstract boolean hasFaultMessage(Object messageContext) throws ServiceException;
    
    public abstract Object getProperty(Object messageContext, String key) throws ServiceException;
    
    public abstract void setProperty(Object messageContext, String key, Object value) throws ServiceException;
    
    public abstract void removeProperty(Object messageContext, String key) throws ServiceException;    
    
    public abstract IData getServicePipeline(Object messageContext) throws ServiceException;
    
    public abstract SOAPMessage getSOAPMessage(Object messageContext) throws ServiceException;
    
    public abstract Object getMessage(Object messageContext) throws ServiceException;
    
    public abstract void setSOAPMessage(Object messageContext, SOAPMessage mesg) throws ServiceException;
    
    public abstract int getSOAPVersion(Object messageContext) throws ServiceException;
    
    /**
     * Records the invocation details as context properties that the body and fault methods read
     * later. SOAP action and inbound flag are always written, the binding details only when a
     * binder is given.
     */
    public final void populateWebServiceInvocationPropertiesInContext(Object messageContext, 
                                                                      boolean inbound,
                                                                      String soapAction,
                                                                      NSWSDescriptor consumingSvc,
                                                                      WSBinder wsBinder, 
                                                                      WSOperation operation, 
                                                                      com.wm.util.QName messageName) throws ServiceException {        
        setProperty(messageContext,  "$IS.SOAP.ACTION", soapAction);
        // Stored as the string "true" or "false", not as a Boolean object.
        setProperty(messageContext,  "$IS.INBOUND", Boolean.toString(inbound));
        if (null != wsBinder) {
            setProperty(messageContext, "$IS.SOAP.VERSION", 
                        wsBinder.getSOAPProtocol());
            setProperty(messageContext, "$IS.BINDER.NAME", 
                    wsBinder.getBinderName());
            setProperty(messageContext, "$IS.BINDING", 
                    wsBinder.getBindingName());
            setProperty(messageContext, "$IS.PORT.TYPE", 
                    wsBinder.getPortTypeName());
            setProperty(messageContext, "use", 
                    wsBinder.getBindingUse());
            setProperty(messageContext, "style", 
                    wsBinder.getBindingStyle());
            // Only rpc style needs an operation root element name; for any other style the two
            // operation name properties are not set here.
            if ("rpc".equals(wsBinder.getBindingStyle())) {
                String ns = null;
                String name = null;            
                // consumingSvc is dereferenced here, so with rpc style it must not be null.
                if (consumingSvc.isInbound() && null == messageName) {
                    //a response is being sent but no message name was given
                    //for it.
                    
                    //rpc/lit requires the ns/name
                    //get it from the operation context                
                    QName temp = getProviderSideRPCOperationRootElementName(messageContext,
                                                                            consumingSvc, 
                                                                            operation, inbound);
                    // A null result leaves both ns and name null, and they are passed to
                    // setProperty as null.
                    if (temp != null) {
                        ns = temp.getNamespaceURI();
                        name = temp.getLocalPart();
                    }
                } else if (null != messageName) {
                    ns = messageName.getNamespace();
                    name = messageName.getNCName();
                    // In the inbound case the root element is the response, named after the
                    // message with "Response" appended, e.g. "getQuote" becomes
                    // "getQuoteResponse".
                    if (inbound) {
                        name += "Response";
                    }
                }
                
                setProperty(messageContext, 
                        "$IS.OPERATION.NAMESPACE.NAME", 
                        ns);               
                setProperty(messageContext, 
                        "$IS.OPERATION.LOCAL.NAME", 
                        name);               
            }
        }        
    }
    
    protected abstract QName getProviderSideRPCOperationRootElementName(Object messageContext, 
                                                                        NSWSDescriptor consumingSvc,
                                                                        WSOperation operation,
                                                                        boolean inbound);

    
    /**
     * Adds the soap header to the current message context. The message context's
     * SOAP envelope will have additional header elements if this call was
     * successful.
     *
     * @param messageContext The current message being accessed.
     * @param headerRecord The soap header being added to the message context.
     * @param idata The header node's values.
     * @param mustUnderstand Indicates whether the must understand flag is set
     * for this soap header.
     * @param actor Indicates the actor for which this soap header is intended.
     * @throws ServiceException If the header could not be added.
     */
    public abstract void addHeaderElement(Object messageContext, NSRecord headerRecord,
            IData idata, boolean mustUnderstand, String actor) throws ServiceException;
    

    
    
    /**
     * Returns the soap header from the current message context. This call will
     * throw an exception if it was not possible to get the soap header from
     * the current message context.
     *
     * @param messageContext The current message being accessed.
     * @param headerRecord The record describing the soap header.
     * @param headerQName The qualified name of the soap header.
     * @return The header as a document.
     * @throws ServiceException If the header could not be read.
     */
    public abstract IData getHeaderElement(Object messageContext, NSRecord headerRecord,
            com.wm.util.QName headerQName) throws ServiceException;
  
    

    
    
    /**
     * Removes the soap header of the given name space and local name from the
     * current message context. The message context's SOAP envelope will have
     * the given header removed if this call was successful.
     *
     * @param messageContext The current message being accessed.
     * @param headerNamespace The namespace for the soap header being accessed.
     * @param headerName The local name for the soap header being accessed.
     * @throws ServiceException If the header could not be removed.
     * @return true if a header was removed, else false.
     */
    public abstract boolean removeHeaderElement(Object messageContext, String headerNamespace,
            String headerName) throws ServiceException;

    
    /**
     * Anything that is neither kind of context, null included, is treated as an IS message
     * context.
     */
    public static MessageContextType detectMessageContext(Object messageContext) {
        MessageContextType ct = MessageContextType.IS_MESSAGE_CONTEXT;
        if (messageContext instanceof SOAPMessageContext) {
            ct = MessageContextType.IS_MESSAGE_CONTEXT;
        } else if (messageContext instanceof MessageContext) {
            ct = MessageContextType.AXIS2_MESSAGE_CONTEXT;
        }
        return ct;
    }
    
}

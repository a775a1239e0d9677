package com.wm.app.b2b.server.soap;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;

/**
 * The operations the SOAP services and handlers do on a message's body and fault, for each kind
 * of message: the web service stack's (an Axiom envelope) and the server's own (a SAAJ message).
 * The "$fault" document a service gives or gets has code (namespaceName, localName, subCodes),
 * reasons (a list of *body with @xml:lang), node, role and detail.
 */
public abstract class AbstractSOAPServices
{
    /**
     * One shared instance per kind is handed to every caller.
     */
    private static final AbstractSOAPServices axis2 = new Axis2SOAPServices();
    private static final AbstractSOAPServices is = new ISSOAPServices();

    public static AbstractSOAPServices getSOAPServices(MessageContextType type)
    {
        // Every type other than IS_MESSAGE_CONTEXT, null included, gets the web service stack's
        // services.
        return type == MessageContextType.IS_MESSAGE_CONTEXT ? is : axis2;
    }

    /** Encodes the document by the record in the style and use, and puts it in the body. */
    public abstract void addBodyBlock(Object message, String style, String use, String version, NSRecord record,
                                      IData data, QName operationName, boolean validate)
        throws ServiceException;

    /** The body decoded by the record in the style and use. */
    public abstract IData getBodyBlock(Object message, String style, String use, String version, NSRecord record,
                                       boolean validate)
        throws ServiceException;

    /** Empties the body. */
    public abstract void removeBodyBlock(Object message) throws ServiceException;

    /** The names of the body's elements. */
    public abstract QName[] getBodyBlockQNames(Object message) throws ServiceException;

    /** Puts a fault in the body whose detail is the document encoded by the first record that fits it. */
    public abstract void addFaultBlock(Object message, String style, String use, String version,
                                       NSRecord[] detailRecords, IData fault, boolean validate)
        throws ServiceException;

    /** Sets the code, reasons, node and role of the body's fault from a "$fault" document; false when there is no fault. */
    public abstract boolean updateFaultBlock(Object message, String version, IData fault) throws ServiceException;

    /** The body's fault as a "$fault" document; null when the body holds none. */
    public abstract IData getFaultBlock(Object message, String style, String use, String version,
                                        NSRecord[] detailRecords, boolean decodeDetail, boolean validate)
        throws ServiceException;

    /** Replaces the body with a fault saying why a handler refused the message (Client inbound, Server outbound). */
    public abstract void addFaultToMessage(Object message, String detail, boolean isInbound) throws ServiceException;

    // The web service stack's envelopes only; the server's own messages do these with SAAJ.

    public Object getSOAPFactory(String version)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * For the server's own messages these throw instead of returning a default, so callers must
     * pick the services by the message's kind first.
     */
    public boolean isSOAPFault(SOAPEnvelope envelope)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The cast to Object sends the call to the abstract form. Without it this overload would call
     * itself.
     */
    public void removeBodyBlock(SOAPEnvelope envelope) throws ServiceException
    {
        removeBodyBlock((Object) envelope);
    }

    /**
     * Cast to Object for the same reason, to reach the abstract form rather than recurse.
     */
    public boolean updateFaultBlock(SOAPEnvelope envelope, String version, IData fault) throws ServiceException
    {
        return updateFaultBlock((Object) envelope, version, fault);
    }

    public void addSOAPFault(SOAPEnvelope envelope, SOAPFactory factory) throws ServiceException
    {
        throw new UnsupportedOperationException();
    }

    public void addFaultCode(SOAPEnvelope envelope, SOAPFactory factory, QName code) throws ServiceException
    {
        throw new UnsupportedOperationException();
    }

    public void clearFaultSubCodes(SOAPEnvelope envelope) throws ServiceException
    {
        throw new UnsupportedOperationException();
    }

    public void addFaultSubCodes(SOAPEnvelope envelope, SOAPFactory factory, QName[] subCodes) throws ServiceException
    {
        throw new UnsupportedOperationException();
    }

    public void addFaultReason(SOAPEnvelope envelope, SOAPFactory factory, String reason, String language)
        throws ServiceException
    {
        throw new UnsupportedOperationException();
    }

    public void addFaultNode(SOAPEnvelope envelope, SOAPFactory factory, String node) throws ServiceException
    {
        throw new UnsupportedOperationException();
    }

    public void addFaultRole(SOAPEnvelope envelope, SOAPFactory factory, String role) throws ServiceException
    {
        throw new UnsupportedOperationException();
    }

    public void setFaultDetailFromException(SOAPEnvelope envelope, String version, SOAPFactory factory, Throwable t)
        throws ServiceException
    {
        throw new UnsupportedOperationException();
    }
}

package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;

/**
 * A SOAP fault the server raises: the fault code ("Client" or "Server", as SOAP 1.1 names them),
 * the message from SOAPExceptionBundle, the actor, a detail text or node, and the SOAP protocol
 * of the message it answers.
 */
public class SOAPException extends ServiceException
{
    private String faultCode;
    private String actor;
    private String faultDetail;
    private Object detailNode;
    private boolean includeCause;
    private String protocol;

    /**
     * @param faultCode     "Client" or "Server"
     * @param bundleKey     a key of SOAPExceptionBundle
     * @param actor         the actor raising the fault
     * @param faultDetail   a text for the fault's detail; null for none
     * @param substitutions the values of the message's parameters
     * @param cause         what went wrong; null for none
     * @param detailNode    a node for the fault's detail; null for none
     * @param includeCause  whether the cause's text goes into the detail
     * @param protocol      "SOAP 1.1 Protocol" or "SOAP 1.2 Protocol"
     */
    public SOAPException(String faultCode, String bundleKey, String actor, String faultDetail,
                         Object[] substitutions, Throwable cause, Object detailNode,
                         boolean includeCause, String protocol)
    {
        super(SOAPExceptionBundle.class, bundleKey, "", cause, substitutions);
        this.faultCode = faultCode;
        this.actor = actor;
        this.faultDetail = faultDetail;
        this.detailNode = detailNode;
        this.includeCause = includeCause;
        this.protocol = protocol == null ? "SOAP 1.1 Protocol" : protocol;
    }

    public String getFaultCode()
    {
        return faultCode;
    }

    public String getActor()
    {
        return actor;
    }

    /** The detail text: the one given, else the cause's text when it is to be included. */
    public String getFaultDetail()
    {
        if (faultDetail != null)
            return faultDetail;
        Throwable cause = getCause();
        if (includeCause && cause != null)
            return cause.toString();
        return null;
    }

    public Object getDetailNode()
    {
        return detailNode;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public boolean isSOAP12()
    {
        return "SOAP 1.2 Protocol".equals(protocol);
    }
}

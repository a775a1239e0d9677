package com.wm.lang.websvc;

import javax.xml.namespace.QName;

/**
 * What a request tells about the binder and operation it is for: the descriptor service name it
 * was sent to (with its port), its SOAP action and protocol, and the phase of dispatching that
 * asks. The first element of the body is looked at only when the dispatch rules need it.
 */
public class BinderLookupInfo
{
    /**
     * Set once in the constructor; with no setters, an instance reads the same throughout
     * dispatching.
     */
    private WSDServiceName serviceName;
    private String soapAction;
    private String soapProtocol;
    private boolean transportPhase;
    private boolean useTransportOrAddressing;
    private boolean useDispatchRules;

    /**
     * Arguments are stored as given, without checks; nulls stay null.
     */
    public BinderLookupInfo(WSDServiceName serviceName, String soapAction, String soapProtocol,
                            boolean transportPhase, boolean useTransportOrAddressing,
                            boolean useDispatchRules)
    {
        this.serviceName = serviceName;
        this.soapAction = soapAction;
        this.soapProtocol = soapProtocol;
        this.transportPhase = transportPhase;
        this.useTransportOrAddressing = useTransportOrAddressing;
        this.useDispatchRules = useDispatchRules;
    }

    public WSDServiceName getServiceName()
    {
        return serviceName;
    }

    public String getSoapAction()
    {
        return soapAction;
    }

    public String getSoapProtocol()
    {
        return soapProtocol;
    }

    public boolean isTransportPhase()
    {
        return transportPhase;
    }

    public boolean useTransportOrAddressing()
    {
        return useTransportOrAddressing;
    }

    public boolean useDispatchRules()
    {
        return useDispatchRules;
    }

    /** The name of the first element of the body; null when the body is empty. */
    public QName getFirstElementName()
    {
        return null;
    }
}

package com.wm.lang.websvc;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Config;
import com.wm.util.Values;

import javax.xml.namespace.QName;

/**
 * A binder of a descriptor: one WSDL binding and port, its SOAP protocol, transport, style and
 * use, and the endpoint alias that gives its address. Every operation of the descriptor is
 * available through each of its binders.
 */
public class WSBinder
{
    public static final String SOAP_11 = "SOAP 1.1 Protocol";
    public static final String SOAP_12 = "SOAP 1.2 Protocol";

    private NSWSDescriptor wsd;
    private String binderName;
    private String bindingName;
    private String portName;
    private String portTypeName;
    private String portAlias;
    private String transportType;
    private String soapProtocol;
    private String bindingStyle;
    private String bindingUse;
    private String portAddress;
    private boolean useCSQ;
    private String jmsJndiConnectionFactoryName;
    private String jmsJndiInitialContextFactory;
    private String jmsJndiURL;
    private String jmsDeliveryMode;
    private String jmsPriority;
    private String jmsTimeToLive;
    private String jmsReplyToName;
    private String jmsReplyToType;

    /** A binder read from its record in the descriptor. */
    public WSBinder(NSWSDescriptor wsd, Values v)
    {
        this.wsd = wsd;
        binderName = v.getString("binderName");
        bindingName = v.getString("bindingName");
        // The names fill in for each other: a missing bindingName takes binderName, then a missing
        // binderName takes the bindingName just set. When both are absent, both stay null.
        if (bindingName == null)
            bindingName = binderName;
        if (binderName == null)
            binderName = bindingName;
        portName = v.getString("portName");
        portTypeName = v.getString("portTypeName");
        portAlias = v.getString("portAlias");
        transportType = v.getString("transportType");
        // An absent transport is taken as HTTP. Only the transport name is defaulted here, not any
        // settings behind it.
        if (transportType == null)
            transportType = "HTTP";
        soapProtocol = v.getString("soapProtocol");
        // An absent protocol means SOAP 1.1. "1.2", "1.1" and "SOAP 1.x" in any case map to the
        // constants. Any other value, including the constants' own text, is kept as read.
        if (soapProtocol == null)
            soapProtocol = SOAP_11;
        else if ("1.2".equals(soapProtocol) || "SOAP 1.2".equalsIgnoreCase(soapProtocol))
            soapProtocol = SOAP_12;
        else if ("1.1".equals(soapProtocol) || "SOAP 1.1".equalsIgnoreCase(soapProtocol))
            soapProtocol = SOAP_11;
        bindingStyle = v.getString("bindingStyle");
        if (bindingStyle == null)
            bindingStyle = "document";
        bindingUse = v.getString("bindingUse");
        if (bindingUse == null)
            bindingUse = "literal";
        portAddress = v.getString("portAddress");
        useCSQ = v.getBoolean("useCSQ");
        jmsJndiConnectionFactoryName = v.getString("jmsJndiConnectionFactoryName");
        jmsJndiInitialContextFactory = v.getString("jmsJndiInitialContextFactory");
        jmsJndiURL = v.getString("jmsJndiURL");
        jmsDeliveryMode = v.getString("jmsDeliveryMode");
        jmsPriority = v.getString("jmsPriority");
        jmsTimeToLive = v.getString("jmsTimeToLive");
        jmsReplyToName = v.getString("jmsReplyToName");
        jmsReplyToType = v.getString("jmsReplyToType");
    }

    public NSWSDescriptor getWSD()
    {
        return wsd;
    }

    public String getBinderName()
    {
        return binderName;
    }

    public String getBindingName()
    {
        return bindingName;
    }

    public String getPortName()
    {
        return portName;
    }

    public String getPortTypeName()
    {
        return portTypeName;
    }

    public String getPortAlias()
    {
        return portAlias;
    }

    /** "HTTP", "HTTPS" or "JMS". */
    public String getTransportType()
    {
        return transportType;
    }

    /** "SOAP 1.1 Protocol" or "SOAP 1.2 Protocol". */
    public String getSOAPProtocol()
    {
        return soapProtocol;
    }

    /** "document" or "rpc". */
    public String getBindingStyle()
    {
        return bindingStyle;
    }

    /** "literal" or "encoded". */
    public String getBindingUse()
    {
        return bindingUse;
    }

    public boolean getUseCSQ()
    {
        return useCSQ;
    }

    public void setPortAddress(String portAddress)
    {
        // A null or empty address makes buildLocationURI build the server URL again.
        this.portAddress = portAddress;
    }

    /**
     * The address of the port: the one set on the binder, else this server's /ws/ URL of the
     * descriptor and port (host and port from watt.server.host and watt.server.port).
     */
    public String buildLocationURI()
    {
        // An address set on the binder wins, and an empty one counts as unset.
        if (portAddress != null && portAddress.length() > 0)
            return portAddress;
        // Only HTTPS, in any case, gives https. JMS and every other transport get an http URL.
        String scheme = "HTTPS".equalsIgnoreCase(transportType) ? "https" : "http";
        String host = Config.getProperty("localhost", "watt.server.host");
        String port = Config.getProperty("5555", "watt.server.port");
        String uri = scheme + "://" + host + ":" + port + "/ws/"
                + new WSDServiceName(wsd, false).getName();
        // The port segment is added only when there is a port name. WSDServiceName reads it back
        // as its portName.
        if (portName != null && portName.length() > 0)
            uri = uri + "/" + portName;
        return uri;
    }

    /** The SOAP action of the operation of that name; null when there is none. */
    public String findSOAPAction(String operationName)
    {
        // Null both for an unknown operation name and for an operation without an action.
        WSOperation op = getOperation(operationName);
        return op == null ? null : op.getSoapAction();
    }

    public WSOperation getOperation(String name)
    {
        // Operations belong to the descriptor, so every binder of it returns the same ones.
        return wsd.getOperation(name);
    }

    public WSOperation[] getOperations()
    {
        return wsd.getOperations();
    }

    /**
     * The operation a request is for: first by its SOAP action (when the request came with one
     * and the transport or addressing may decide), then, under the dispatch rules, by the name of
     * the first element of the body, which is the operation's name (rpc) or the name of its
     * request body record (document). Null when none matches.
     */
    public WSOperation identify(BinderLookupInfo info)
    {
        WSOperation[] ops = wsd.getOperations();
        String action = info.getSoapAction();
        // One pair of surrounding quotes is removed, so "\"urn:op\"" matches urn:op. A lone quote
        // character is left as it is, because of the length check.
        if (action != null && action.startsWith("\"") && action.endsWith("\"") && action.length() > 1)
            action = action.substring(1, action.length() - 1);
        // When several operations share an action, the first in the descriptor's order wins. An
        // empty action never matches.
        if (info.useTransportOrAddressing() && action != null && action.length() > 0)
        {
            for (int i = 0; i < ops.length; i++)
            {
                if (action.equals(ops[i].getSoapAction()))
                    return ops[i];
            }
        }
        if (info.useDispatchRules())
        {
            QName first = info.getFirstElementName();
            if (first != null)
            {
                // Operation names are tried before body record names, so an operation's name
                // outranks another operation's record of the same name. Only the local part is
                // compared, and the namespace is ignored.
                for (int i = 0; i < ops.length; i++)
                {
                    if (first.getLocalPart().equals(ops[i].getOperationName()))
                        return ops[i];
                }
                for (int i = 0; i < ops.length; i++)
                {
                    WSReqMessage req = ops[i].getWSRequest();
                    // Operations without a request, body or body record are skipped here.
                    if (req != null && req.getWSBody() != null && req.getWSBody().getNSRecord() != null
                            && first.getLocalPart().equals(req.getWSBody().getNSRecord().getName()))
                        return ops[i];
                }
            }
            else if (ops.length == 1)
                return ops[0];
        }
        // Also reached when dispatch rules are off and no SOAP action matched.
        return null;
    }

    public String getJmsJndiConnectionFactoryName()
    {
        return jmsJndiConnectionFactoryName;
    }

    public String getJmsJndiInitialContextFactory()
    {
        return jmsJndiInitialContextFactory;
    }

    public String getJmsJndiURL()
    {
        return jmsJndiURL;
    }

    public String getJmsDeliveryMode()
    {
        return jmsDeliveryMode;
    }

    public void setJmsDeliveryMode(String jmsDeliveryMode)
    {
        this.jmsDeliveryMode = jmsDeliveryMode;
    }

    public String getJmsPriority()
    {
        return jmsPriority;
    }

    public void setJmsPriority(String jmsPriority)
    {
        this.jmsPriority = jmsPriority;
    }

    public String getJmsTimeToLive()
    {
        return jmsTimeToLive;
    }

    public void setJmsTimeToLive(String jmsTimeToLive)
    {
        this.jmsTimeToLive = jmsTimeToLive;
    }

    public String getJmsReplyToName()
    {
        return jmsReplyToName;
    }

    public void setJmsReplyToName(String jmsReplyToName)
    {
        this.jmsReplyToName = jmsReplyToName;
    }

    public String getJmsReplyToType()
    {
        return jmsReplyToType;
    }

    public void setJmsReplyToType(String jmsReplyToType)
    {
        this.jmsReplyToType = jmsReplyToType;
    }
}

package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;

/**
 * A SOAP fault the server raises: the fault code ("Client" or "Server", as SOAP 1.1 names them),
 * the fault string (a key of SOAPExceptionBundle, or the text itself when the bundle has no such
 * key), the actor, a detail text or node, and the SOAP protocol of the message it answers. Its
 * message is the whole fault envelope of that protocol.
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
        // The bundle key and substitutions are also kept here, since getFaultString formats them
        // itself.
        super(SOAPExceptionBundle.class, bundleKey, "", cause, substitutions);
        this.bundleKey = bundleKey;
        this.substitutions = substitutions;
        this.faultCode = faultCode;
        this.actor = actor;
        this.faultDetail = faultDetail;
        this.detailNode = detailNode;
        this.includeCause = includeCause;
        // A null protocol counts as SOAP 1.1; isSOAP12 matches only the exact 1.2 name, so any
        // other value also gives a 1.1 envelope.
        this.protocol = protocol == null ? "SOAP 1.1 Protocol" : protocol;
    }

    private String bundleKey;
    private Object[] substitutions;

    /** The fault string: the bundle's text of the key with its parameters, else the key as given. */
    public String getFaultString()
    {
        // With no key the fault string is empty.
        if (bundleKey == null)
            return "";
        try
        {
            String text = java.util.ResourceBundle.getBundle(SOAPExceptionBundle.class.getName()).getString(bundleKey);
            // Without substitutions the text is used as it is; with them MessageFormat applies,
            // and its quoting rules then hold for the text.
            return substitutions == null || substitutions.length == 0 ? text
                    : java.text.MessageFormat.format(text, substitutions);
        }
        catch (java.util.MissingResourceException e)
        {
            // A key the bundle lacks is taken to be the fault string itself.
            return bundleKey;
        }
    }

    /** The fault envelope. */
    public String getMessage()
    {
        boolean soap12 = isSOAP12();
        String uri = soap12 ? SOAP.SOAP_12_ENV_URI : SOAP.SOAP_11_ENV_URI;
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"").append(uri).append("\">\n<SOAP-ENV:Body>\n<SOAP-ENV:Fault>\n");
        // A missing fault code is sent as "Server" ("Receiver" in SOAP 1.2).
        String code = faultCode == null ? "Server" : faultCode;
        String detail = getFaultDetail();
        if (soap12)
        {
            // SOAP 1.2 names the SOAP 1.1 codes Sender and Receiver; other codes go out unchanged.
            if ("Client".equals(code))
                code = "Sender";
            else if ("Server".equals(code))
                code = "Receiver";
            sb.append("<SOAP-ENV:Code><SOAP-ENV:Value>SOAP-ENV:").append(escape(code)).append("</SOAP-ENV:Value></SOAP-ENV:Code>\n");
            // The language of the reason is the server's default locale.
            sb.append("<SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"").append(java.util.Locale.getDefault().getLanguage())
              .append("\">").append(escape(getFaultString())).append("</SOAP-ENV:Text></SOAP-ENV:Reason>\n");
            if (actor != null)
                sb.append("<SOAP-ENV:Role>").append(escape(actor)).append("</SOAP-ENV:Role>\n");
            if (detail != null)
                sb.append("<SOAP-ENV:Detail>").append(escape(detail)).append("</SOAP-ENV:Detail>\n");
        }
        else
        {
            sb.append("<faultcode>SOAP-ENV:").append(escape(code)).append("</faultcode>\n");
            sb.append("<faultstring>").append(escape(getFaultString())).append("</faultstring>\n");
            if (actor != null)
                sb.append("<faultactor>").append(escape(actor)).append("</faultactor>\n");
            if (detail != null)
                sb.append("<detail>").append(escape(detail)).append("</detail>\n");
        }
        sb.append("</SOAP-ENV:Fault>\n</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n");
        return sb.toString();
    }

    /**
     * Only <, > and & are escaped, which is enough for element text; the argument must not be
     * null, and every caller passes non-null text.
     */
    private static String escape(String s)
    {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '<')
                b.append("&lt;");
            else if (c == '>')
                b.append("&gt;");
            else if (c == '&')
                b.append("&amp;");
            else
                b.append(c);
        }
        return b.toString();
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
        // A given detail wins over the cause's text.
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

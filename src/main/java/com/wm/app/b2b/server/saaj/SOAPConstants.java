package com.wm.app.b2b.server.saaj;

import javax.xml.namespace.QName;

/** The names of the SOAP envelope namespaces and of the header attributes the server reads. */
public interface SOAPConstants
{
    public static final String SOAP11_ENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP12_ENV_URI = "http://www.w3.org/2003/05/soap-envelope";
    public static final String SOAP11_ENV_PREFIX = "SOAP-ENV";

    public static final QName SOAP11_MUST_UNDERSTAND = new QName(SOAP11_ENV_URI, "mustUnderstand");
    public static final QName SOAP12_MUST_UNDERSTAND = new QName(SOAP12_ENV_URI, "mustUnderstand");
    /**
     * SOAP 1.1 names the target node with actor, SOAP 1.2 with role; each uses its own envelope
     * namespace.
     */
    public static final QName SOAP11_ACTOR = new QName(SOAP11_ENV_URI, "actor");
    public static final QName SOAP12_ROLE = new QName(SOAP12_ENV_URI, "role");
}

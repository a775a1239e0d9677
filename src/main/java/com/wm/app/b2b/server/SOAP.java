package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.Name;
import com.wm.util.Values;

import java.net.InetAddress;

/**
 * The server's SOAP settings and names: the URL directive SOAP requests come in under
 * (watt.server.SOAP.directive, "soap" by default), the actor this server plays
 * (watt.server.SOAP.actor, else this server's own URL), and the names of the envelope's
 * namespaces and attributes.
 */
public class SOAP
{
    public static final String SOAP_11_ENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP_12_ENV_URI = "http://www.w3.org/2003/05/soap-envelope";
    public static final String SOAP_11_ENC_URI = "http://schemas.xmlsoap.org/soap/encoding/";

    public static final Name NAME_SOAP_ENV = Name.create(SOAP_11_ENV_URI);
    public static final Name NAME_SOAP_1_2_ENV = Name.create(SOAP_12_ENV_URI);
    public static final Name NAME_SOAP_ENV_PREFIX = Name.create("SOAP-ENV");
    public static final Name NAME_MUST_UNDERSTAND = Name.create("mustUnderstand");
    public static final Name NAME_ACTOR = Name.create("actor");
    public static final Name NAME_ROLE = Name.create("role");

    private static String actor;

    /** The directive (first path segment) of SOAP requests. */
    public static String getSOAPdirective()
    {
        return Config.getProperty("soap", "watt.server.SOAP.directive");
    }

    /** The actor (SOAP 1.1) or role (SOAP 1.2) this server plays in faults and headers. */
    public static synchronized String getSOAPActor()
    {
        // The actor is worked out once and kept; setting it to null makes the next call work it
        // out again.
        if (actor == null)
            actor = resolveSOAPActorInfo();
        return actor;
    }

    public static synchronized void setSOAPActor(String a)
    {
        actor = a;
    }

    /**
     * The configured actor, else the URL of this server's SOAP directive
     * (http://host:port/soap).
     */
    public static String resolveSOAPActorInfo()
    {
        String configured = Config.getProperty(null, "watt.server.SOAP.actor");
        // A blank setting counts as none; a set one is used without its surrounding spaces.
        if (configured != null && configured.trim().length() > 0)
            return configured.trim();
        String host = Config.getProperty(null, "watt.server.host");
        // With no host setting the local host name is used, and "localhost" when that cannot be
        // found.
        if (host == null)
        {
            try
            {
                host = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception e)
            {
                host = "localhost";
            }
        }
        return "http://" + host + ":" + Config.getProperty("5555", "watt.server.port") + "/" + getSOAPdirective();
    }

    /** The prefixes the server's queries on SOAP 1.1 messages use, with their namespaces. */
    public static Values getSOAP11NSDecls()
    {
        Values v = new Values();
        // Both prefixes map to the same namespace, so queries written with either one work.
        v.put("SOAP-ENV", SOAP_11_ENV_URI);
        v.put("soapenv", SOAP_11_ENV_URI);
        v.put("SOAP-ENC", SOAP_11_ENC_URI);
        return v;
    }

    /** The prefixes the server's queries on SOAP 1.2 messages use, with their namespaces. */
    public static Values getSOAP12NSDecls()
    {
        Values v = new Values();
        v.put("SOAP-ENV", SOAP_12_ENV_URI);
        v.put("soapenv", SOAP_12_ENV_URI);
        v.put("SOAP-ENC", "http://www.w3.org/2003/05/soap-encoding");
        return v;
    }
}

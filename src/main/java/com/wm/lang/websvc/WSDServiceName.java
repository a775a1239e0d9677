package com.wm.lang.websvc;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The name of a provider descriptor as the web service stack and its URLs carry it. A request URL
 * reads .../ws/folder.sub:descriptor[/portName][?wsdl|?xsd=...]; the stack knows the service by
 * its NC name, the full name with the ':' before the descriptor's own name written as '.'. Either
 * form is read back.
 */
public class WSDServiceName
{
    private String name;
    private String portName;
    private Map<String, String> parameters = new HashMap<String, String>();

    /** Reads a request URL or path, or a plain descriptor or service name. */
    public WSDServiceName(String uri)
    {
        // A null uri leaves the name and port null.
        if (uri == null)
            return;
        String path = uri;
        // The query is cut off and parsed first, so a '?' never reaches the path steps. "?wsdl"
        // stores the key wsdl with an empty value.
        int q = path.indexOf('?');
        if (q >= 0)
        {
            parseQuery(path.substring(q + 1));
            path = path.substring(0, q);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0)
        {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        // The first "/ws/" decides. Without it, "/services/" or a leading "soapjms/" is cut
        // instead.
        int ws = path.indexOf("/ws/");
        if (ws >= 0)
            path = path.substring(ws + 4);
        else
        {
            int services = path.indexOf("/services/");
            if (services >= 0)
                path = path.substring(services + 10);
            else if (path.startsWith("soapjms/"))
                path = path.substring(8);
        }
        while (path.startsWith("/"))
            path = path.substring(1);
        try
        {
            // Decoding comes after the prefix is cut. On a malformed escape the path is kept
            // undecoded.
            path = URLDecoder.decode(path, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
        catch (IllegalArgumentException e)
        {
        }
        // Only the first '/' splits off the port, and one trailing '/' is removed: "a:svc/P1/"
        // gives P1, and "a:svc/" gives null.
        int slash = path.indexOf('/');
        if (slash >= 0)
        {
            portName = path.substring(slash + 1);
            if (portName.endsWith("/"))
                portName = portName.substring(0, portName.length() - 1);
            if (portName.length() == 0)
                portName = null;
            path = path.substring(0, slash);
        }
        // "folder.sub.svc" becomes "folder.sub:svc". A name already holding ':' and the empty name
        // are kept as they are.
        name = toFullName(path);
    }

    /** The name of a descriptor; portNameToo adds nothing here as a descriptor has no port. */
    public WSDServiceName(NSWSDescriptor wsd, boolean portNameToo)
    {
        this.name = wsd.getNSName().getFullName();
    }

    /** The name of the service an address is for, the stack's service context path cut off. */
    public static WSDServiceName createWSDServiceName(String address, String serviceContextPath)
    {
        String path = address;
        if (path != null && serviceContextPath != null && serviceContextPath.length() > 0)
        {
            String ctx = serviceContextPath.startsWith("/") ? serviceContextPath : "/" + serviceContextPath;
            if (!ctx.endsWith("/"))
                ctx = ctx + "/";
            int i = path.indexOf(ctx);
            if (i >= 0)
                path = "/ws/" + path.substring(i + ctx.length());
        }
        return new WSDServiceName(path);
    }

    private void parseQuery(String query)
    {
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            if (pairs[i].length() == 0)
                continue;
            int eq = pairs[i].indexOf('=');
            String k = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
            String v = eq < 0 ? "" : pairs[i].substring(eq + 1);
            try
            {
                v = URLDecoder.decode(v, "UTF-8");
            }
            catch (Exception e)
            {
            }
            // Keys are lowercased, and a later duplicate replaces an earlier one. An undecodable
            // value is kept raw.
            parameters.put(k.toLowerCase(), v);
        }
    }

    private static String toFullName(String s)
    {
        if (s.length() == 0 || s.indexOf(':') >= 0)
            return s;
        int dot = s.lastIndexOf('.');
        return dot < 0 ? s : s.substring(0, dot) + ":" + s.substring(dot + 1);
    }

    /** The descriptor's full name, folder:name. */
    public String getName()
    {
        return name;
    }

    /** The descriptor's full name, as getName. */
    public String getWSDName()
    {
        return name;
    }

    /** The name of the service in the web service stack. */
    public String getServiceName()
    {
        return getNCName();
    }

    /** The full name with its ':' written as '.', which an XML NCName can hold. */
    public String getNCName()
    {
        return name == null ? null : name.replace(':', '.');
    }

    public NSName getWsdNSName()
    {
        // A null or empty name gives null rather than an NSName.
        if (name == null || name.length() == 0)
            return null;
        return NSName.create(name);
    }

    public String getPortName()
    {
        return portName;
    }

    /** A query parameter's value; null when absent or given without a value ("?wsdl"). */
    public String getParameter(String key)
    {
        String v = parameters.get(key.toLowerCase());
        return v == null || v.length() == 0 ? null : v;
    }

    /** The WSDL or schema a ?xsd= parameter asks for. */
    public String getWSDLImportLocation()
    {
        return getParameter("xsd");
    }

    public String toString()
    {
        return name;
    }
}

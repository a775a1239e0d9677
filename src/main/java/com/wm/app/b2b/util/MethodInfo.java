package com.wm.app.b2b.util;

import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;
import com.wm.util.sort.Sortable;

/**
 * One Java service method of a node's source: its name, body and the imports it needs, with the
 * settings the source's annotations give (signature, specification, subtype, sigtype,
 * stateless). Kept as the Values of its java.frag file.
 */
public class MethodInfo implements Sortable
{
    static final String KEY_NAME = "name";
    static final String KEY_BODY = "body";
    static final String KEY_IMPORTS = "imports";
    static final String KEY_ENCODE_UTF8 = "encodeutf8";

    private final Values values;
    /**
     * Held outside values, so getValues() and the Values constructor never carry them.
     */
    private NSSignature signature;
    private String specification;
    private String subtype;
    private String sigtype;
    private boolean stateless;

    public MethodInfo(Values v)
    {
        values = v == null ? new Values() : v;
    }

    public MethodInfo(String name, String body, String[] imports)
    {
        values = new Values();
        values.put(KEY_NAME, name);
        values.put(KEY_BODY, body);
        if (imports != null)
            values.put(KEY_IMPORTS, imports);
    }

    public Values getValues()
    {
        return values;
    }

    public String getName()
    {
        return values.getString(KEY_NAME);
    }

    public String getBody()
    {
        return values.getString(KEY_BODY);
    }

    public String[] getImports()
    {
        return values.getStringArray(KEY_IMPORTS);
    }

    public void setEncodeUtf8(boolean b)
    {
        values.put(KEY_ENCODE_UTF8, String.valueOf(b));
    }

    /** Ends the body with a line break, so that the method's closing brace starts a line. */
    public void padBody()
    {
        String b = getBody();
        // A body ending in "\r\n" already ends with "\n" and is left unchanged.
        if (b != null && !b.endsWith("\n"))
            values.put(KEY_BODY, b + System.getProperty("line.separator"));
    }

    public NSSignature getSignature()
    {
        return signature;
    }

    public void setSignature(NSSignature sig)
    {
        signature = sig;
    }

    public String getSpecification()
    {
        return specification;
    }

    public void setSpecification(String spec)
    {
        specification = spec;
    }

    public String getServiceSubtype()
    {
        return subtype;
    }

    public void setServiceSubtype(String s)
    {
        subtype = s;
    }

    public String getServiceSigtype()
    {
        return sigtype;
    }

    public void setServiceSigtype(String s)
    {
        sigtype = s;
    }

    public boolean isStateless()
    {
        return stateless;
    }

    public void setStateless(boolean b)
    {
        stateless = b;
    }

    /** Methods sort by name. */
    public int compareTo(Sortable other)
    {
        String a = getName();
        String b = ((MethodInfo) other).getName();
        // A null name sorts before any other. Names compare case-sensitively by character code, so
        // "B" comes before "a". Comparing with anything but a MethodInfo throws
        // ClassCastException.
        return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
    }
}

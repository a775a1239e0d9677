package com.wm.lang.wsdl;

/** The message exchange patterns an operation can have, with their WSDL 2.0 URIs. */
public enum MEPType
{
    MEP_URI_IN_ONLY("http://www.w3.org/ns/wsdl/in-only"),
    MEP_URI_ROBUST_IN_ONLY("http://www.w3.org/ns/wsdl/robust-in-only"),
    MEP_URI_IN_OUT("http://www.w3.org/ns/wsdl/in-out");

    private final String uri;

    private MEPType(String uri)
    {
        this.uri = uri;
    }

    public String getURI()
    {
        return uri;
    }

    /** The pattern of a URI or of a short name such as "in-only"; null for none. */
    public static MEPType fromString(String s)
    {
        if (s == null)
            return null;
        MEPType[] all = values();
        for (int i = 0; i < all.length; i++)
        {
            if (all[i].uri.equals(s) || all[i].uri.endsWith("/" + s.toLowerCase()) || all[i].name().equals(s))
                return all[i];
        }
        return null;
    }
}

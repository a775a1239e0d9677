package com.wm.soap.coder;

import com.wm.util.Name;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * The encoding styles the coders know, each with its type registry: the SOAP 1.1 encoding
 * (http://schemas.xmlsoap.org/soap/encoding/).
 */
public class EncodingStyles
{
    /**
     * Built once when the class loads, and it only ever holds the SOAP 1.1 registry.
     */
    private static final EncodingStyles current = new EncodingStyles();

    private final Map<String, EncodingRegistry> registries = new HashMap<String, EncodingRegistry>();

    private EncodingStyles()
    {
        registries.put(SoapConstants.SOAP_ENCODING_11_NS.toString(), EncodingRegistry.createSoapEncodingRegistry());
    }

    public static EncodingStyles current()
    {
        return current;
    }

    /** The registry of a style (a space-separated list of style URIs: the first known one); null for none. */
    public EncodingRegistry getEncodingRegistry(Name style)
    {
        String known = known(style);
        return known == null ? null : registries.get(known);
    }

    private static String known(Name style)
    {
        if (style == null)
            return null;
        // An empty or blank style splits to one empty URI, which becomes "/" and matches nothing.
        String[] uris = style.toString().trim().split("\\s+");
        for (int i = 0; i < uris.length; i++)
        {
            // A missing trailing slash is added, so ".../soap/encoding" finds the registry keyed
            // ".../soap/encoding/".
            String u = uris[i].endsWith("/") ? uris[i] : uris[i] + "/";
            if (current.registries.containsKey(u))
                return u;
        }
        return null;
    }

    /** The encoder of a style writing to the writer; null for a style the coders do not know. */
    public static StyleEncoder createStyleEncoder(Name style, Writer writer, Context context)
    {
        // Every known style gets the SOAP encoding encoder, since it is the only one registered.
        return known(style) == null ? null : new SoapEncodingStyleEncoder(writer, context);
    }

    /** The decoder of a style; null for a style the coders do not know. */
    public static StyleDecoder createStyleDecoder(Name style, Context context)
    {
        return known(style) == null ? null : new SoapEncodingStyleDecoder(context);
    }
}

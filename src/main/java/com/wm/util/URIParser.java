package com.wm.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers.
 */
public class URIParser
{
    private URIParser()
    {
    }

    /**
     * The URI with its host and port replaced; a null host keeps the URI's own, a port of -1
     * leaves the port out (the scheme's default).
     */
    public static String replaceHostAndPort(String uri, String host, int port) throws URISyntaxException
    {
        URI u = new URI(uri);
        URI r = new URI(u.getScheme(), u.getUserInfo(), host != null ? host : u.getHost(), port,
                        u.getPath(), u.getQuery(), u.getFragment());
        return r.toString();
    }
}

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
        // Builds only scheme, user info, host and port. Path, query and fragment are appended raw,
        // so their escaping stays as it was.
        URI a = new URI(u.getScheme(), u.getUserInfo(), host != null ? host : u.getHost(), port,
                        null, null, null);
        StringBuilder sb = new StringBuilder(a.toString());
        if (u.getRawPath() != null)
            sb.append(u.getRawPath());
        if (u.getRawQuery() != null)
            sb.append('?').append(u.getRawQuery());
        if (u.getRawFragment() != null)
            sb.append('#').append(u.getRawFragment());
        // Parsing again checks that the joined text is a valid URI, else URISyntaxException is
        // thrown.
        URI r = new URI(sb.toString());
        return r.toString();
    }
}

/*
 * Splits the query part of a link URL into named arguments that getArg reads and setArg can add to
 * or override. The URL itself is kept as given and is what toString returns.
 */
package com.wm.util.comm;

import com.wm.io.comm.ILinkParameters;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Link parameters read from a URL of the form "scheme:host:port?name=value;name=value".
 */
public class LinkParameters implements ILinkParameters
{
    private String url;
    private Properties args = new Properties();

    public LinkParameters(String url)
    {
        this.url = url;
        // Only the text after the first '?' is parsed; for example "tcp:h:5555?timeout=30; user =
        // a" gives timeout=30 and user=a, with names and values trimmed.
        int q = url.indexOf('?');
        if (q >= 0)
        {
            StringTokenizer st = new StringTokenizer(url.substring(q + 1), ";");
            while (st.hasMoreTokens())
            {
                String a = st.nextToken();
                int eq = a.indexOf('=');
                // A token with no '=', or with '=' first, has no name and is skipped; a repeated
                // name keeps its last value, and a value keeps any later '='.
                if (eq > 0)
                    args.setProperty(a.substring(0, eq).trim(), a.substring(eq + 1).trim());
            }
        }
    }

    public String getURL()
    {
        return url;
    }

    public String getArg(String name, String dflt)
    {
        return args.getProperty(name, dflt);
    }

    public void setArg(String name, String value)
    {
        args.setProperty(name, value);
    }

    public String toString()
    {
        return url;
    }
}

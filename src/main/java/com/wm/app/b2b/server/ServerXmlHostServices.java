package com.wm.app.b2b.server;

import com.wm.lang.xml.XmlHostServices;
import com.wm.net.HttpContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * The server's implementation of our XML host services interface.
 *
 */
public class ServerXmlHostServices implements XmlHostServices {


    ////////////////////////////////////////////////////////////////////////////////
    // Public methods.
    ////////////////////////////////////////////////////////////////////////////////

    public InputStream getInputStream(String url) throws IOException {
        // Look up HTTP context, fetch resource
        return getHttpContext().get(url);
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Package-private methods.
    ////////////////////////////////////////////////////////////////////////////////

    static HttpContext getHttpContext() {
        // Look up session
        Session ssn = Service.getSession();

        // Look up HTTP context
        HttpContext ctx = (HttpContext)ssn.get("http-ctx");

        // Create if necessary
        if (ctx == null) {
            // The context is created once per session and reused by later calls.
            ctx = new HttpContext();
            ssn.put("http-ctx", ctx);
        }

        // Return cloned HTTP context
        return ctx.getClone();
    }

}

package com.wm.app.b2b.server.wss.wsdl;

import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;

import java.io.OutputStream;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;

/**
 * The WSDL of a service the stack has that no descriptor describes, as Axis2 prints it: the
 * service is the last segment of the request URL's path.
 */
public class Axis2ServicesWSDLGenerator implements IWSDLGenerator
{
    private final ConfigurationContext configCtx;

    public Axis2ServicesWSDLGenerator(ConfigurationContext configCtx)
    {
        this.configCtx = configCtx;
    }

    public void printWSDL(HTTPRequest req, HTTPResponse res) throws AxisFault
    {
        String path = req.getRequestUrl();
        // The query is removed before the name is taken, e.g. "/ws/MyService?wsdl" gives
        // "MyService". A trailing slash leaves an empty name, and no service is found for it.
        int q = path.indexOf('?');
        if (q >= 0)
            path = path.substring(0, q);
        String name = path.substring(path.lastIndexOf('/') + 1);
        AxisService service = configCtx.getAxisConfiguration().getService(name);
        if (service == null)
            throw new AxisFault("No web service named " + name);
        res.setContentType("text/xml");
        OutputStream out = res.getOutputStream();
        // The stream is flushed but not closed here. An IOException from flush reaches the caller
        // as an AxisFault.
        service.printWSDL(out);
        try
        {
            out.flush();
        }
        catch (java.io.IOException e)
        {
            throw AxisFault.makeFault(e);
        }
    }
}

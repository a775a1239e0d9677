package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerHTTPLink;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.lang.ns.NSName;

/**
 * Runs the service a client-protocol request names (its command) on the request's data and
 * answers with the service's output.
 */
public class DefaultServerRequestHandler implements IMessageHandler
{
    /** Runs the request; failures are answered with an empty reply and logged. */
    public void handleMessage(ILink link, IMessage msg)
    {
        try {
            IData out = invoke(msg);
            // The reply carries the request's UUID and command, which is what ties it to the
            // request it answers.
            link.send(msg.getUUID(), msg.getCommand(), null, out);
        } catch (Exception e) {
            Server.logError(e);
            try {
                // A failed request is still answered, with an empty document under its UUID; if
                // even that send fails, the failure is dropped.
                link.send(msg.getUUID(), msg.getCommand(), null, IDataFactory.create());
            } catch (Exception e2) {
            }
        }
    }

    /** Runs the request and sends the reply; an access or service failure is thrown. */
    public void handleMessage(ServerHTTPLink link, WmMessage msg) throws Exception
    {
        IData out = invoke(msg);
        link.send(WmMessage.createCorelatedMessage(msg, out));
    }

    private static IData invoke(IMessage msg) throws Exception
    {
        // A request without data runs on an empty input, and a null output is sent as an empty
        // document, so the reply data is never null.
        IData in = msg.getData() == null ? IDataFactory.create() : msg.getData();
        IData out = Service.doInvoke(NSName.create(msg.getCommand()), in);
        return out == null ? IDataFactory.create() : out;
    }
}

package com.wm.app.b2b.server.wss;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportListener;

/**
 * The SOAP over JMS receiving side of the web service stack (transport "jms" in axis2.xml). The
 * messages themselves come in through the SOAP/JMS triggers of the JMS provider endpoint aliases,
 * which hand them to the JMSMessageConsumer this listener sets up.
 */
public class JMSTransportListener implements TransportListener
{
    public void init(ConfigurationContext axisConf, TransportInDescription transprtIn) throws AxisFault
    {
        // Only init does any work. Messages arrive through the SOAP/JMS triggers, so start and
        // stop have nothing to do.
        JMSMessageConsumer.init(axisConf, transprtIn);
    }

    public void start() throws AxisFault
    {
    }

    public void stop() throws AxisFault
    {
    }

    public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault
    {
        // Always null: this listener gives no endpoint reference for any service, and callers must
        // cope with that.
        return null;
    }

    public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault
    {
        return null;
    }

    public SessionContext getSessionContext(MessageContext messageContext)
    {
        return null;
    }

    public void destroy()
    {
    }
}

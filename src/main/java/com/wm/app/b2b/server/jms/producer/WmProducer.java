/*
 * Streams raw bytes from an InputStream to a destination, relying on a provider session that can
 * hand out an output stream per producer. The constructor rejects any session that is not a
 * WmSession, and each send call opens, fills and closes its own producer.
 */
package com.wm.app.b2b.server.jms.producer;

import com.talrero.jms.WmMessageProducer;
import com.talrero.jms.WmSession;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class WmProducer extends Producer
{
    WmProducer(ConnectionAlias alias, Destination destination, Session session)
        throws JMSException, JMSSubsystemException
    {
        super(alias, destination, session);
        // The check uses the session the superclass constructor stored, so it runs after that
        // constructor has already created its sender.
        if (!(_session instanceof WmSession))
            throw new JMSSubsystemException("Feature not supported on non-webMethdos JMS provider.");
    }

    Message send(InputStream in, Destination destination)
        throws JMSSubsystemException, ResourceUnavailableException
    {
        OutputStream out = null;
        MessageProducer mp = null;
        try
        {
            // A new producer is made on each call and is closed before returning; the producer made in
            // the constructor is not used.
            mp = _session.createProducer(destination);
            // A producer that is not a WmMessageProducer fails this cast, and the
            // ClassCastException is wrapped by the catch below.
            out = ((WmMessageProducer) mp).getOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            out.flush();
            out.close();
            // Clearing out tells the finally block that the stream is already closed.
            out = null;
        }
        catch (Exception e) { throw new JMSSubsystemException(e); }
        finally
        {
            if (out != null)
            {
                try { out.flush(); } catch (IOException ioe) {}
                try { out.close(); } catch (IOException ioe) {}
            }
            if (mp != null)
            {
                try { mp.close(); } catch (JMSException je) {}
            }
        }
        // No Message object exists for a streamed send, so callers always receive null.
        return null;
    }
}

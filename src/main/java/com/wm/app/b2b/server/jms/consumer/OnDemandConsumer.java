/*
 * Wraps one JMS session and one receiver for short-lived synchronous receives. createInstance
 * picks the subclass for WmSession sessions and this class otherwise. The constructor rejects XA
 * multisend aliases before building a durable subscriber or a plain consumer. receive waits on
 * that receiver and decodes any message to IData with a decoder shared by all instances. close
 * shuts the receiver and then the session, so callers must call it once they are done.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.talrero.jms.WmSession;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * On Demand Consumers are used in support of transient synchronous
 * receives. They are created when needed and closed when no longer in use.<p>
 * 
 * A durable subscriber is created when the destination is a topic and a
 * durable subscriber name is given; otherwise a plain message consumer is
 * created. Received messages are decoded into IData.
 */
public class OnDemandConsumer {

    protected ConnectionAlias			_alias;
    protected MessageConsumer 		_consumer;      // this is the JMS receiver, not our OnDemandConsumer
    protected Session 				_session;

    private static DefaultMessageCoder  _decoder = new DefaultMessageCoder();

    public static OnDemandConsumer createInstance(ConnectionAlias alias, Session session, Destination dest, String msgSelector, String durSubName, boolean noLocal)
        throws JMSSubsystemException, ResourceUnavailableException
    {
        // A WmSession gets the subclass, which also limits the receiver to one prefetched message
        // and can read large messages as a stream.
        if (session instanceof WmSession)
        {
            return new com.wm.app.b2b.server.jms.consumer.WmOnDemandConsumer(alias, session, dest, msgSelector, durSubName, noLocal);
        }

        return new OnDemandConsumer(alias, session, dest, msgSelector, durSubName, noLocal);
    }

    
    protected OnDemandConsumer(
        ConnectionAlias	alias, 
        Session 		session, 
        Destination 	dest, 
        String 			msgSelector, 
        String 			durSubName, 
        boolean 		noLocal
    )
        throws JMSSubsystemException, ResourceUnavailableException
    {
        super();
				
        this._alias = alias;
        this._session = session;
		
        // This check runs before any receiver exists, so a rejected alias never leaves a consumer
        // open on the session; the session is already stored in the field, though.
        if (_alias.isXAMultisend())
            throw new JMSSubsystemException(com.wm.app.b2b.server.jms.resources.JMSBundle.GUARANTEED_MULTISEND_UNSUPPORTED_WITH_ODC);
	
        // A durable subscriber needs all three conditions: a topic, a non-null name and a
        // non-empty name. A queue with a name, or a topic with "", falls through to a plain
        // consumer.
        if ((dest instanceof Topic) && (durSubName != null) && (durSubName.length() > 0))
        {
            _consumer = 
                createDurableSubscriber(session, (Topic)dest, msgSelector, durSubName, noLocal);
        }
        else
        {
            _consumer = createMessageConsumer(session, dest, msgSelector, noLocal);
        }
    }


    private MessageConsumer createMessageConsumer(Session sess, Destination dest, String selector, boolean nolocal)
        throws JMSSubsystemException
    {
        try {
            MessageConsumer consumer;
            // Only the topic branch passes noLocal; for queues the two-argument form is used and
            // the flag has no effect.
            if (dest instanceof Topic)
                consumer = sess.createConsumer(dest, selector, nolocal);
            else
                consumer = sess.createConsumer(dest, selector);
            return consumer;
        } catch (InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        } catch (JMSException jmse) {
            throw new ResourceUnavailableException(jmse);
        }
    }


    private MessageConsumer createDurableSubscriber(Session sess, Topic topic, String selector, String durname, boolean nolocal)
        throws JMSSubsystemException
    {
        try {
            MessageConsumer consumer = sess.createDurableSubscriber
                (topic, durname, selector, nolocal);
            return consumer;
        } catch (InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        } catch (JMSException jmse) {
            throw new ResourceUnavailableException(jmse);
        }
    }


    public IData receive(long timeout)
        throws JMSSubsystemException, JMSException {

        Message msg;
        // JMS receive(0) blocks with no limit, so zero or negative timeouts become a 1 ms poll.
        // For example, receive(0) and receive(-5) both call _consumer.receive(1).
        if (timeout < 1)
            msg = _consumer.receive(1);
        else
            msg = _consumer.receive(timeout);

        // Null means nothing arrived within the wait.
        if (msg == null)
            return null;

        return _decoder.fromMessage(msg, true).getIData();
    }

		
    public Session	getSession() {
        return _session;
    }

    public ConnectionAlias getConnectionAlias(){
        return _alias;
    }

    public void close() {

        // The receiver is closed before its session. Errors are swallowed so that the session
        // close is still attempted.
        if (_consumer != null) {
            try {
                _consumer.close();
            } catch (JMSException jmse) {
                // ignored
            }
        }
        if (_session != null) {
            try {
                _session.close();
            } catch (JMSException jmse) {
                // ignored
            }
        }
    }

}

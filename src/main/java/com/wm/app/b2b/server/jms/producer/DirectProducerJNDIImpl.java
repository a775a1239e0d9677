/*
 * Sends IDataMessages to a JMS destination found through JNDI. The constructor makes one
 * connection, a non-transacted auto-acknowledge session and a producer, and every send shares
 * them. Each send converts the body with the default coder, copies the properties and records the
 * provider-assigned message id on the IDataMessage. sendAndWait also sets a reply-to destination
 * and waits for a reply whose correlation id equals the sent id.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.message.IDataMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.Topic;
import javax.naming.InitialContext;

/**
 * Sends without a connection alias: the connection factory and destination are looked up in the
 * JNDI context of the given properties, and a connection is made for this producer.
 */
public class DirectProducerJNDIImpl extends DirectProducer {

	private final Connection _connection;
	private final Session _session;
	private final Destination _destination;
	private final MessageProducer _producer;

	public DirectProducerJNDIImpl(String destinationName, Properties jndiProperties, String connectionFactoryName)
		throws Exception {
		InitialContext ctx = new InitialContext(jndiProperties);
		try {
			ConnectionFactory cf = (ConnectionFactory) ctx.lookup(connectionFactoryName);
			_destination = (Destination) ctx.lookup(destinationName);
			_connection = cf.createConnection();
		} finally {
			// The context is needed only for the two lookups and is closed even if one fails.
			ctx.close();
		}
		// Started because sendAndWait receives replies on this session, and a stopped connection
		// delivers nothing.
		_connection.start();
		_session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		_producer = _session.createProducer(_destination);
	}

	private Message toMessage(IDataMessage message) throws Exception {
		Message m = new DefaultMessageCoder().toMessage(message.getBody(), _session);
		IData props = message.getProperties();
		if (props != null) {
			IDataCursor c = props.getCursor();
			while (c.next()) {
				Object v = c.getValue();
				if (v != null) {
					// Null values are skipped; values other than String, Number or Boolean are set
					// as their toString text.
					m.setObjectProperty(c.getKey(), v instanceof String || v instanceof Number || v instanceof Boolean ? v : v.toString());
				}
			}
			c.destroy();
		}
		return m;
	}

	public void send(IDataMessage message) throws Exception {
		Message m = toMessage(message);
		_producer.send(m);
		// Read after send because the provider assigns JMSMessageID during the send.
		message.setJMSMessageID(m.getJMSMessageID());
	}

	public Message sendAndWait(String replyToName, int replyToType, IDataMessage message, long wait) throws Exception {
		Message m = toMessage(message);
		// Reply type 0 means a queue and any other value a topic; with no name, a temporary queue
		// is made for this request.
		Destination replyTo = replyToName != null && replyToName.length() > 0
			? (replyToType == 0 ? (Destination) _session.createQueue(replyToName) : _session.createTopic(replyToName))
			: _session.createTemporaryQueue();
		m.setJMSReplyTo(replyTo);
		// A reply published to a topic before it is subscribed is lost, so a topic is subscribed
		// before the send; the replies to other requests that it brings are passed over.
		MessageConsumer mc = replyTo instanceof Topic && wait >= 0 ? _session.createConsumer(replyTo) : null;
		_producer.send(m);
		message.setJMSMessageID(m.getJMSMessageID());
		// A negative wait sends without waiting and returns null.
		if (wait < 0) {
			return null;
		}
		if (mc == null) {
			// For a queue, the consumer is made after the send with a selector on the correlation
			// id, so only the matching reply is taken.
			mc = _session.createConsumer(replyTo, "JMSCorrelationID = '" + m.getJMSMessageID() + "'");
		}
		try {
			long end = System.currentTimeMillis() + wait;
			// Wait 0 blocks until a reply comes. A positive wait is a deadline for the whole loop:
			// with wait 5000 and an unrelated reply at 2000 ms, the next receive gets 3000 ms, and
			// null is returned once the time runs out.
			Message reply = wait == 0 ? mc.receive() : mc.receive(wait);
			while (reply != null && !m.getJMSMessageID().equals(reply.getJMSCorrelationID())) {
				long left = end - System.currentTimeMillis();
				reply = wait == 0 ? mc.receive() : left > 0 ? mc.receive(left) : null;
			}
			return reply;
		} finally {
			// The consumer is closed, and a temporary reply queue deleted, whether or not a reply
			// came.
			mc.close();
			if (replyTo instanceof TemporaryQueue) {
				((TemporaryQueue) replyTo).delete();
			}
		}
	}

	public void close() throws JMSException {
		_connection.close();
	}
}

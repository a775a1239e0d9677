/*
 * Sends replies to one Destination object over a session of an alias looked up by name at
 * construction; the session and Producer are made on the first send, reused by later sends, and
 * dropped by close so the next send opens new ones.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.message.IDataMessage;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Sends a reply through a connection alias to the reply-to destination of a request.
 */
public class DirectProducerReplyImpl extends DirectProducer {

	private final ConnectionAlias _alias;
	private final Destination _destination;
	private Session _session;
	private Producer _producer;

	public DirectProducerReplyImpl(String aliasName, Destination destination) throws Exception {
		_alias = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(aliasName);
		_destination = destination;
	}

	public void send(IDataMessage message) throws Exception {
		if (_producer == null) {
			_session = _alias.createSession(ConnectionAlias.DEFAULT_PRODUCER_ASSET, Session.AUTO_ACKNOWLEDGE);
			_producer = new Producer(_alias, _destination, _session);
		}
		Message m = _producer.send(message.getHeader(), message.getProperties(), message.getBody());
		// A null result leaves the message's earlier id in place.
		if (m != null) {
			message.setJMSMessageID(m.getJMSMessageID());
		}
	}

	/** A reply waits for nothing. */
	public Message sendAndWait(String replyToName, int replyToType, IDataMessage message, long wait) throws Exception {
		// replyToName, replyToType and wait are ignored, and the result is always null.
		send(message);
		return null;
	}

	public void close() throws Exception {
		if (_producer != null) {
			_producer.close();
		}
		_producer = null;
		_session = null;
	}
}

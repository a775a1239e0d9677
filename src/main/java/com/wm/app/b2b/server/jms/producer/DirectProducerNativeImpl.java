/*
 * Sends an IDataMessage through ProducerFacade with an alias, destination and CSQ flag fixed at
 * construction, then copies the JMSMessageID of the header the send returns onto the message.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.message.IDataMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import javax.jms.Message;

/**
 * Sends through a connection alias to a destination by name (0 queue, 1 topic), optionally through
 * the alias's client side queue.
 */
public class DirectProducerNativeImpl extends DirectProducer {

	private final String _aliasName;
	private final String _destinationName;
	private final int _destinationType;
	/**
	 * Passed unchanged as the last argument of every ProducerFacade call this class makes.
	 */
	private final boolean _useCSQ;

	public DirectProducerNativeImpl(String aliasName, String destinationName, int destinationType, boolean useCSQ) {
		_aliasName = aliasName;
		_destinationName = destinationName;
		_destinationType = destinationType;
		_useCSQ = useCSQ;
	}

	public void send(IDataMessage message) throws Exception {
		IData header = ProducerFacade.send(_aliasName, _destinationName, _destinationType, message.getHeader(),
			message.getProperties(), message.getBody(), _useCSQ);
		setMessageID(message, header);
	}

	public Message sendAndWait(String replyToName, int replyToType, IDataMessage message, long wait) throws Exception {
		IData out = ProducerFacade.sendAndWaitSOAP(_aliasName, _destinationName, _destinationType, replyToName,
			replyToType, wait, message.getHeader(), message.getProperties(), message.getBody(), _useCSQ);
		// sendAndWaitSOAP returns one IData holding the send's header under returnedHeader and the
		// reply under replyMessage; the cast to Message fails with ClassCastException if
		// replyMessage holds another type, and a missing reply gives null.
		IDataCursor c = out.getCursor();
		IData header = IDataUtil.getIData(c, "returnedHeader");
		Message reply = (Message) IDataUtil.get(c, "replyMessage");
		c.destroy();
		setMessageID(message, header);
		return reply;
	}
}

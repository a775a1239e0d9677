package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.message.IDataMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import javax.jms.Message;

/**
 * Sends IData messages straight to one destination (as the SOAP/JMS transport does), and, for
 * requests, waits for the reply.
 */
public abstract class DirectProducer {

	public abstract void send(IDataMessage message) throws Exception;

	/** Sends a request with the reply-to destination and waits up to wait ms (below 0: no waiting). */
	public abstract Message sendAndWait(String replyToName, int replyToType, IDataMessage message, long wait) throws Exception;

	/**
	 * Nothing to close by default; subclasses that hold a connection or session close it here.
	 */
	public void close() throws Exception {
	}

	/** Takes the message id from the header a send returned. */
	protected static void setMessageID(IDataMessage message, IData returnedHeader) {
		// Without a returned header the id is left unchanged. A header without JMSMessageID sets
		// the id to null.
		if (returnedHeader == null) {
			return;
		}
		IDataCursor c = returnedHeader.getCursor();
		message.setJMSMessageID(IDataUtil.getString(c, "JMSMessageID"));
		c.destroy();
	}
}

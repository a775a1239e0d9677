package com.wm.app.b2b.server.jms.message;

import com.wm.app.b2b.server.jms.JMSCoderException;
import com.wm.data.IData;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Codes a message body given as IData into a JMS message of the session, and a received JMS
 * message into the IData a service gets.
 */
public interface MessageCoder {

	/**
	 * The message is made through the given session, so it belongs to that session.
	 */
	Message toMessage(IData body, Session session) throws JMSCoderException, JMSException;

	/**
	 * Decoding failures come out as JMSCoderException.
	 */
	JMSMessage fromMessage(Message msg, boolean includeOriginalMessage) throws JMSCoderException;
}

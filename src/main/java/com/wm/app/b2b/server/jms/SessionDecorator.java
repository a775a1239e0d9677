/*
 * Wraps a javax.jms.Session and forwards every Session method unchanged to it, returning its
 * result and letting its JMSException propagate. Subclasses override chosen methods to add
 * behaviour and reach the underlying session through the protected field or getSession. This class
 * holds no state beyond the wrapped reference, so transaction, acknowledgement and listener state
 * all live in the wrapped session.
 */
package com.wm.app.b2b.server.jms;

import java.io.Serializable;

import javax.jms.*;

/**
 * A JMS session that hands every call on to the session it wraps; subclasses add to what some
 * calls do.
 */
public class SessionDecorator implements Session {

	/**
	 * Final and set once, so a decorator forwards to the same session for its whole life; a
	 * subclass calling it directly skips its own overrides.
	 */
	protected final Session _session;

	/**
	 * The constructor does not check its argument; with null, every forwarded call would throw
	 * NullPointerException.
	 */
	public SessionDecorator(Session session) {
		_session = session;
	}

	/** The wrapped session. */
	public Session getSession() {
		// Returns the wrapped session, not this decorator; if that session is itself a decorator,
		// the caller gets it rather than the innermost session.
		return _session;
	}

	public BytesMessage createBytesMessage() throws JMSException {
		return _session.createBytesMessage();
	}

	public MapMessage createMapMessage() throws JMSException {
		return _session.createMapMessage();
	}

	public Message createMessage() throws JMSException {
		return _session.createMessage();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		return _session.createObjectMessage();
	}

	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		return _session.createObjectMessage(object);
	}

	public StreamMessage createStreamMessage() throws JMSException {
		return _session.createStreamMessage();
	}

	public TextMessage createTextMessage() throws JMSException {
		return _session.createTextMessage();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		return _session.createTextMessage(text);
	}

	public boolean getTransacted() throws JMSException {
		return _session.getTransacted();
	}

	public int getAcknowledgeMode() throws JMSException {
		return _session.getAcknowledgeMode();
	}

	/**
	 * Commit, rollback and recover act on the wrapped session's transaction; under JMS, commit on
	 * a non-transacted session is refused with an IllegalStateException.
	 */
	public void commit() throws JMSException {
		_session.commit();
	}

	public void rollback() throws JMSException {
		_session.rollback();
	}

	/**
	 * Under JMS, closing the wrapped session also closes its producers and consumers; nothing else
	 * is released here.
	 */
	public void close() throws JMSException {
		_session.close();
	}

	public void recover() throws JMSException {
		_session.recover();
	}

	public MessageListener getMessageListener() throws JMSException {
		return _session.getMessageListener();
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		_session.setMessageListener(listener);
	}

	/**
	 * Producers, consumers and browsers belong to the wrapped session, so their sends and receives
	 * do not pass through any override in a decorator.
	 */
	public MessageProducer createProducer(Destination destination) throws JMSException {
		return _session.createProducer(destination);
	}

	public MessageConsumer createConsumer(Destination destination) throws JMSException {
		return _session.createConsumer(destination);
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
		return _session.createConsumer(destination, messageSelector);
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
		return _session.createConsumer(destination, messageSelector, noLocal);
	}

	public Queue createQueue(String queueName) throws JMSException {
		return _session.createQueue(queueName);
	}

	public Topic createTopic(String topicName) throws JMSException {
		return _session.createTopic(topicName);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		return _session.createDurableSubscriber(topic, name);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
		return _session.createDurableSubscriber(topic, name, messageSelector, noLocal);
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return _session.createBrowser(queue);
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
		return _session.createBrowser(queue, messageSelector);
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return _session.createTemporaryQueue();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return _session.createTemporaryTopic();
	}

	public void unsubscribe(String name) throws JMSException {
		_session.unsubscribe(name);
	}

	/**
	 * The Runnable hook declares no JMSException, so a failure here can only surface unchecked.
	 */
	public void run() {
		_session.run();
	}
}

package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * A ConsumerContext contains the resources that a JMS Trigger needs to retrieve messages from a
 * JMS Destination. This is either a Queue or a Topic.
 */
class ConsumerContext {
    /**
     * The session used to retrieve messages.
     */
    private Session _session;

    /**
     * The messageConsumers used to retrieve messages.
     */
    private MessageConsumer[] _messageConsumers;

    /**
     * Indicates if the context is idle.
     */
    protected boolean _idle = false;

    /**
     * The next index of the message consumer that will be received from.
     */
    protected int _nextIndex = 0;

    /**
     * Constructs a ConsumerContext.
     * 
     * @param session
     *            the consuming session.
     * @param messageConsumer
     *            the message consumers that will retrieve messages.
     * @throws com.wm.app.b2b.server.jms.JMSSubsystemException
     */
    public ConsumerContext(Session session, MessageConsumer[] messageConsumer) throws JMSSubsystemException,
            ResourceUnavailableException {

        // Both arguments are required. The array itself may be empty, which later breaks
        // round-robin selection.
        if (session == null) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "session");
        }

        if (messageConsumer == null) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "messageConsumer");
        }

        this._session = session;
        this._messageConsumers = messageConsumer;
    }

    /**
     * Gets the session used to consume messages.
     * 
     * @return the session used to consume messages.
     */
    public Session getSession() {
        return _session;
    }

    /**
     * Returns true if the ConsumerContext is idle and not performing work.
     * 
     * @return true if this context is idle.
     */
    public boolean isIdle() {
        return _idle;
    }

    /**
     * Indicates if this context is idle or performing work.
     * 
     * @param idle
     *            if true, the context is idle and not doing any work.
     */
    public void setIdle(boolean idle) {
        _idle = idle;
    }

    /**
     * Returns the MessageConsumer at the specified index.
     * 
     * @param index
     *            the index of the MessageConsumer.
     * @return the MessageConsumer at the specified index.
     */
    public MessageConsumer getMessageConsumer(int index) {
        return _messageConsumers[index];
    }

    /**
     * Returns the next message consumer's index in a round robin fashion.
     * 
     * @return the next message consumer's index.
     */
    int getNextIndex() {
        // This wraps the index back to 0 past the last consumer. For 3 consumers it returns 0, 1,
        // 2, 0, and so on. With an empty array it returns 0, and getMessageConsumer(0) then
        // throws.
        if (_nextIndex >= _messageConsumers.length)
            _nextIndex = 0;
        return _nextIndex++;
    }

    /**
     * Gets all the MessageConsumers used by this context.
     * 
     * @return all the MessageConsumers used by this context.
     */
    public MessageConsumer[] getMessageConsumers() {
        return _messageConsumers;
    }

    /**
     * Closes out all the resources used by this ConsumerContext. This method should only be called
     * when the ConsumerContext is no longer used, because it will be come in-operable.
     */
    public synchronized void destroy() {
        // If one close fails, the consumers after it are skipped, but the array is still nulled.
        // Clearing the fields makes a second destroy call do nothing.
        if (_messageConsumers != null) {
            try {
                for (int i = 0; i < _messageConsumers.length; i++) {
                    _messageConsumers[i].close();
                }
            } catch (Exception jmse) {
                JournalLogger.logError(59, 134, jmse);
            } finally {
                _messageConsumers = null;
            }
        }
        if (_session != null) {
            try {
                _session.close();
            } catch (Exception jmse) {
                JournalLogger.logError(59, 134, jmse);
            } finally {
                _session = null;
            }
        }
    }
}

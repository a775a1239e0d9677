package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumerList;
import com.wm.app.b2b.server.jms.producer.ReplyContext;
import com.wm.app.b2b.server.jms.producer.WaitForReplyContextMap;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

/**
 * What the JMS subsystem keeps for one service invocation (in its invoke state): the trigger that
 * runs it, the reply context of the message it handles, the transacted sessions and on-demand
 * consumers it opened, the requests it waits for replies to, and the listener that ends the
 * transactions when the service completes.
 */
public class JMSInvokeState {

	private JMSTrigger _trigger;
	private ReplyContext _replyContext;
	private TransactedSessionMap _sessionMap;
	private OnDemandConsumerList _consumers;
	private WaitForReplyContextMap _waitForReplies;
	private IServiceCompletionListener _listener;

	public void setJMSTrigger(JMSTrigger trigger) {
		_trigger = trigger;
	}

	public JMSTrigger getJMSTrigger() {
		return _trigger;
	}

	/**
	 * Null when the service is not run by a trigger.
	 */
	public String getJMSTriggerName() {
		return _trigger == null ? null : _trigger.getName();
	}

	public ReplyContext getReplyContext() {
		return _replyContext;
	}

	public void setReplyContext(ReplyContext replyContext) {
		_replyContext = replyContext;
	}

	/**
	 * Made on first use under the lock, so concurrent callers of one invocation share one map. The
	 * same applies to the consumer list and the reply map below.
	 */
	public synchronized TransactedSessionMap getTransactedSessionMap() {
		if (_sessionMap == null) {
			_sessionMap = new TransactedSessionMap();
		}
		return _sessionMap;
	}

	public synchronized OnDemandConsumerList getOnDemandConsumerList() {
		if (_consumers == null) {
			_consumers = new OnDemandConsumerList();
		}
		return _consumers;
	}

	public synchronized WaitForReplyContextMap getWaitForReplyContextMap() {
		if (_waitForReplies == null) {
			_waitForReplies = new WaitForReplyContextMap();
		}
		return _waitForReplies;
	}

	public boolean isListenerRegistered() {
		return _listener != null;
	}

	/** Registers the listener to be told when the current top-level service completes. */
	public void setListener(IServiceCompletionListener listener) {
		// The field is set only after the completion service accepts the listener. When that
		// fails, isListenerRegistered stays false so a later call can try again, and the failure
		// is only logged.
		try {
			ServiceCompletionImpl.getInstance().addListener(listener);
			_listener = listener;
		} catch (ServerException se) {
			JournalLogger.logError(22, 134, se.toString());
		}
	}
}

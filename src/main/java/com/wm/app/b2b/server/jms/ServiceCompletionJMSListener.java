package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumer;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumerList;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;
import java.util.Map;

/**
 * Delists and closes the transacted JMS sessions and closes the on-demand
 * consumers of the current invoke state when a service completes.
 */
public class ServiceCompletionJMSListener implements IServiceCompletionListener {

	/**
	 * The finally makes the on-demand consumers close and the JMS invoke state clear even when
	 * delisting throws.
	 */
	public void serviceSucceeded(IData pipeline) throws ServerException, ISRuntimeException {
		try {
			delistResources(true, pipeline);
		} finally {
			closeOnDemandConsumers(true);
		}

	}

	/**
	 * Same order as on success, but delisting with false marks any open transaction rollback-only
	 * first.
	 */
	public void serviceFailed(IData pipeline, IData errorInfo) throws ServerException, ISRuntimeException {
			try {
				delistResources(false, pipeline);
			} finally {
				closeOnDemandConsumers(false);
			}
	}

	/**
	 * delist resources
	 * 
	 * @param success
	 *            call success?
	 * @throws ServerException
	 */
	protected void delistResources(boolean success, IData pipeline)
			throws ServerException, ISRuntimeException {
		InvokeState state = InvokeState.getCurrentState();
		JMSInvokeState jmsState = state.getJMSInvokeState();
		TransactedSessionMap sessionMap = jmsState.getTransactedSessionMap();
		if (sessionMap != null) {
            // save off any potential errors so that we can attempt
            // to close all of the sessions
            // any fatal error takes precedence...
            ISRuntimeException lastRetryableError = null;
            // Errors are collected rather than thrown so that every session is delisted and
            // closed; a fatal error is thrown ahead of a retryable one.
            Throwable lastFatalError = null;
            Iterator<Map.Entry<String, TransactedSession>> it = sessionMap.iterator();
            while (it.hasNext()) {
                try {
                    TransactedSession ts = it.next().getValue();
                    ts.delist(success);
                } catch (ISRuntimeException rte) {
                    lastRetryableError = rte;
                } catch (Throwable t) {
                    lastFatalError = t;
                }
            }
            // Sessions are closed before any collected error is rethrown, so a failed delist never
            // leaves a session open.
            closeTransactedSessions(sessionMap);
            if (lastFatalError != null) {
                // Non-retryable failures are wrapped as a ServiceException; only the last one seen
                // is kept.
                throw new ServiceException(lastFatalError);
            }
            if (lastRetryableError != null) {
                throw lastRetryableError;
            }
		}
	}

	/**
	 * Call {@link TransactedSession#onComplete()} on each entry in the session
	 * map, trapping any errors and logging them.
	 * 
	 * @param sessionMap
	 *            map of {@link TransactedSession} objects, by string key.
	 */
	protected void closeTransactedSessions(TransactedSessionMap sessionMap) {
		Iterator<Map.Entry<String, TransactedSession>> it = sessionMap.iterator();
		while (it.hasNext()) {
			try {
				TransactedSession ts = it.next().getValue();
				// Each failure is logged and skipped so one bad session cannot stop the others
				// from closing.
				ts.onComplete();
			} catch (Throwable t) {
				// we need to make sure that 'onComplete' is
				// called for all transaction sessions...
				JournalLogger.logError(22, 134,
						t.toString());
			}
		}
	}

	/**
	 * Close any on-demand consumers held by the current invoke state, then
	 * clear the JMS invoke state.
	 * 
	 * @param serviceSuccessful
	 *            call success?
	 */
	private void closeOnDemandConsumers(boolean serviceSuccessful) {
		InvokeState state = InvokeState.getCurrentState();
		JMSInvokeState jmsState = state.getJMSInvokeState();
		try {
            OnDemandConsumerList consumers = jmsState.getOnDemandConsumerList();
            if (consumers != null && !consumers.isEmpty()) {
                Iterator<OnDemandConsumer> it = consumers.iterator();
                while (it.hasNext()) {
                    OnDemandConsumer odc = it.next();
                    odc.close();
                }
            }
        } finally {
            // Cleared in a finally so a consumer that fails to close cannot leave stale JMS state
            // on this invoke state for later services.
            state.setJMSInvokeState(null);
        }
	}

	public int getPriorityID() {
		return 1;
	}
}

package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

/**
 * Tells how a provider's errors are to be taken: fatal ones mean the connection is lost, transient
 * send-only ones that only this send failed.
 */
public interface ErrorResolver {

	boolean isFatal(JMSException jmse);

	boolean isTransientSendOnly(JMSException jmse);

	/**
	 * A separate overload for the JMS IllegalStateException, which isFatal here always treats as
	 * fatal.
	 */
	boolean isTransientSendOnly(javax.jms.IllegalStateException ise);
}

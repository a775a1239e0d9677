package com.wm.app.b2b.server.jms;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.ResourceAllocationException;

/**
 * The JMS API's own reading of errors: a closed connection or session (javax.jms
 * IllegalStateException) and a lost provider (an exception caused by an I/O failure) are fatal; a
 * refused allocation or security failure on a send is transient.
 */
public class DefaultErrorResolver implements ErrorResolver {

	public boolean isFatal(JMSException jmse) {
		if (jmse instanceof IllegalStateException) {
			return true;
		}
		// The linked exception, when the provider set one, is read in place of the cause. Its
		// chain is walked to the end, and any IOException on it makes the error fatal.
		Throwable t = jmse.getLinkedException() != null ? jmse.getLinkedException() : jmse.getCause();
		while (t != null) {
			if (t instanceof java.io.IOException) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}

	public boolean isTransientSendOnly(JMSException jmse) {
		return jmse instanceof ResourceAllocationException || jmse instanceof JMSSecurityException;
	}

	/**
	 * A closed connection or session never counts as transient here.
	 */
	public boolean isTransientSendOnly(IllegalStateException ise) {
		return false;
	}
}

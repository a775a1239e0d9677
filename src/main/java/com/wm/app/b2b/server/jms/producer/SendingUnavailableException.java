package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ResourceUnavailableException;

/**
 * Sending failed for a reason that may pass (the provider refused the send only), so the message
 * may be kept to be sent later.
 */
public class SendingUnavailableException extends ResourceUnavailableException {

	private static final long serialVersionUID = 1L;

	/**
	 * As a ResourceUnavailableException, it is caught where that is caught; the drain of
	 * ClientSideQueue keeps such a message and retries it instead of dropping it.
	 */
	public SendingUnavailableException(Throwable t) {
		super(t);
	}
}

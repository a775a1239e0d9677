package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

/**
 * Errors of WebSphere MQ: reason codes 2009 (connection broken), 2019 (handle not valid), 2059
 * (queue manager not available) and 2161/2162 (queue manager quiescing/stopping) are fatal.
 */
public class WebSphereMQErrorResolver extends DefaultErrorResolver {

	private static final String[] FATAL = { "2009", "2019", "2059", "2161", "2162" };

	public boolean isFatal(JMSException jmse) {
		if (super.isFatal(jmse)) {
			return true;
		}
		String code = jmse.getErrorCode();
		String text = jmse.getMessage();
		for (int i = 0; i < FATAL.length; i++) {
			// A reason code matches either as the exact error code or anywhere in the message
			// text. Either match makes the error fatal.
			if (FATAL[i].equals(code) || (text != null && text.indexOf(FATAL[i]) >= 0)) {
				return true;
			}
		}
		return false;
	}
}

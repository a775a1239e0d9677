package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

/**
 * Errors of the broker's JMS provider: besides the JMS API's reading, a send refused while the
 * cluster is suspended ("suspended" in its text) is transient.
 */
public class WmErrorResolver extends DefaultErrorResolver {

	public boolean isTransientSendOnly(JMSException jmse) {
		// The text is lowercased before "suspended" is searched for. A null message never counts
		// as transient by this test.
		return super.isTransientSendOnly(jmse)
			|| (jmse.getMessage() != null && jmse.getMessage().toLowerCase().indexOf("suspended") >= 0);
	}

	public boolean isTransientSendOnly(javax.jms.IllegalStateException ise) {
		return ise.getMessage() != null && ise.getMessage().toLowerCase().indexOf("suspended") >= 0;
	}
}

package com.wm.app.b2b.server.jms;

/**
 * A message could not be coded to or from IData.
 */
public class JMSCoderException extends JMSSubsystemException {

	/**
	 * Declared so the serialized form does not rest on a computed default id.
	 */
	private static final long serialVersionUID = 1L;

	public JMSCoderException(String bundleKey) {
		super(bundleKey);
	}

	public JMSCoderException(String bundleKey, String substitution) {
		super(bundleKey, substitution);
	}

	public JMSCoderException(Throwable t) {
		super(t);
	}
}

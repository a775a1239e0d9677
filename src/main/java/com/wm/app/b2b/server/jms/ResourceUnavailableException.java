package com.wm.app.b2b.server.jms;

/**
 * A JMS resource (connection, session, destination) is not available now; the operation may
 * succeed later. "Confirmed" tells whether the provider is known to be unreachable, as opposed to a
 * failure whose cause is not known.
 */
public class ResourceUnavailableException extends JMSSubsystemException {

	private static final long serialVersionUID = 1L;

	/**
	 * True unless a caller marks it unconfirmed. Every constructor leaves it true, even when
	 * wrapping a cause of unknown kind.
	 */
	private boolean _confirmed = true;

	public ResourceUnavailableException(String bundleKey) {
		super(bundleKey);
	}

	public ResourceUnavailableException(String bundleKey, String[] substitutions) {
		super(bundleKey, substitutions);
	}

	public ResourceUnavailableException(Throwable t) {
		super(t);
	}

	public boolean isConfirmed() {
		return _confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		_confirmed = confirmed;
	}
}

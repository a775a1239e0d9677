/*
 * A ResourceUnavailableException for guaranteed multisends. It adds no state and passes a bundle
 * key, a key with substitutions, or a cause straight to its parent.
 */
package com.wm.app.b2b.server.jms;

/**
 * A guaranteed multisend could not reach every destination.
 */
public class MultisendResourceUnavailableException extends ResourceUnavailableException {

	private static final long serialVersionUID = 1L;

	public MultisendResourceUnavailableException(String bundleKey) {
		super(bundleKey);
	}

	public MultisendResourceUnavailableException(String bundleKey, String[] substitutions) {
		super(bundleKey, substitutions);
	}

	public MultisendResourceUnavailableException(Throwable t) {
		super(t);
	}
}

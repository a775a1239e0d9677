package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.xa.XAResource;

/**
 * Finds the XAResource behind a resource id written in the recovery log (and takes it back).
 */
public interface ResourceResolverIf
{
	/**
	 * The resource for the id, or null when this resolver does not know it.
	 */
	XAResource resolve(String xrid) throws ResourceResolutionException;

	/**
	 * True when the resource came from this resolver, which has now let it go.
	 */
	boolean release(XAResource xar);
}

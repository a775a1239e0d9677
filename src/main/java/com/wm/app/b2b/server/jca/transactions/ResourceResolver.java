package com.wm.app.b2b.server.jca.transactions;

import java.util.ArrayList;
import java.util.Iterator;

import javax.transaction.xa.XAResource;

/**
 * The ResourceResolver is a global repository to map a xa recovery log resource identifier
 *  to an xa resource.
 */
public class ResourceResolver
{
	/**
	 * Writers replace the list with a modified copy, so readers iterate a snapshot without
	 * locking.
	 */
	private static ArrayList list = new ArrayList();

	/**
	 * Returns the XAResource that is associated with this XAResource ID, if any.
	 */
	public static XAResource resolveXAResource(String xrid) throws ResourceResolutionException
	{
		Iterator i = list.listIterator();
		XAResource ret = null;
		while (i.hasNext())
		{
			ResourceResolverIf rri = (ResourceResolverIf)i.next();	
			// Resolvers are asked in registration order, and the first non-null result wins. Null
			// is returned when none knows the id.
			if ((ret = rri.resolve(xrid)) != null)
				return ret;
		}
		return null;
	}

	/**
	 * Asks the registered resolvers, in order, to release the specified XAResource
	 * until one of them accepts it
	 */
	public static void releaseXAResource(XAResource xar)
	{
		Iterator i = list.listIterator();
		XAResource ret = null;
		while (i.hasNext())
		{
			ResourceResolverIf rri = (ResourceResolverIf)i.next();	
			if (rri.release(xar))
				break;
		}
	}

	/**
	 * Registers a resolver to this global repository
	 */
	public static void registerResolver(ResourceResolverIf rri)
	{
		synchronized(list)
		{
			ArrayList newList=(ArrayList)list.clone();
			newList.add(rri);
			list = newList;
		}
	}

	/**
	 * Unregisters a resolver to this global repository
	 */
	public static void unregisterResolver(ResourceResolverIf rri)
	{
		synchronized(list)
		{
			ArrayList newList=(ArrayList)list.clone();
			newList.remove(rri);
			list = newList;
		}
	}
}

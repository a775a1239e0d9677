/*
 * Turns transaction status codes into bundle text and prepare votes into their XAResource constant
 * names, so log and exception messages read as words.
 */
package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.transaction.xa.XAResource;

/**
 * Words for a transaction's status and for a resource's prepare vote.
 */
public class StatusMessage
{
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.jca.transactions.resources.TranBundle");

	public static String getString(int status)
	{
		try
		{
			return bundle.getString(TranBundle.STATUS + status);
		}
		catch (MissingResourceException e)
		{
			// A status without a bundle entry shows up as the key itself, so a message is never
			// missing.
			return TranBundle.STATUS + status;
		}
	}

	public static String getVoteString(int vote)
	{
		switch (vote)
		{
		case XAResource.XA_OK:
			return "XA_OK";
		case XAResource.XA_RDONLY:
			return "XA_RDONLY";
		default:
			// A vote other than the two constants prints as its number.
			return String.valueOf(vote);
		}
	}
}

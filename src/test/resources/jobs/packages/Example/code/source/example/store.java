package example;

import com.talrero.sc.distributedlocking.LockType;
import com.wm.app.b2b.server.DataStore;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A service of a package that keeps an entry in the server's data store: inserts value under key,
 * reads it back (stored) and, unless keep is true, deletes it (existsAfterDelete).
 */
public final class store
{
	public static final void roundTrip (IData pipeline)
        throws ServiceException
	{
		IDataCursor c = pipeline.getCursor();
		String key = IDataUtil.getString(c, "key");
		try
		{
			IData d = IDataFactory.create();
			IDataUtil.put(d.getCursor(), "v", IDataUtil.getString(c, "value"));
			DataStore.insert("jobs", key, d);
			// Selecting takes a shared lock on the key, waiting up to 1000; it is released before
			// the value is used or deleted.
			IData got = DataStore.select("jobs", key, LockType.SHARED, 1000);
			DataStore.unlock("jobs", key);
			IDataUtil.put(c, "stored", IDataUtil.getString(got.getCursor(), "v"));
			// Only the exact text "true" keeps the entry; a missing keep or any other value
			// deletes it.
			if (!"true".equals(IDataUtil.getString(c, "keep")))
			{
				DataStore.delete("jobs", key, 1000);
				IDataUtil.put(c, "existsAfterDelete", String.valueOf(DataStore.keyExists("jobs", key)));
			}
		}
		catch (Exception e)
		{
			// Any failure, including a missing entry reached through got, is wrapped.
			throw new ServiceException(e);
		}
		finally
		{
			// The cursor is destroyed on every path.
			c.destroy();
		}
	}
}

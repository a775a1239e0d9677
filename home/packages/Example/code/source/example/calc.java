package example;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

/**
 * The services of the folder example.calc.
 */
public final class calc
{
	public static final void add (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(add)>> ---
		// [i] field:0:required a
		// [i] field:0:required b
		// [o] field:0:required c
		IDataCursor c = pipeline.getCursor();
		String a = IDataUtil.getString(c, "a");
		String b = IDataUtil.getString(c, "b");
		try
		{
			IDataUtil.put(c, "c", Long.toString(Long.parseLong(a.trim()) + Long.parseLong(b.trim())));
		}
		catch (NumberFormatException e)
		{
			throw new ServiceException("a and b must be whole numbers: a=" + a + ", b=" + b);
		}
		finally
		{
			c.destroy();
		}
		// --- <<IS-END>> ---
	}

	public static final void _get (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(_get)>> ---
		// [i] field:0:optional a
		// [i] field:0:optional b
		// [o] field:0:required c
		try
		{
			Service.doInvoke(NSName.create("example.calc:add"), pipeline);
		}
		catch (ServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		// --- <<IS-END>> ---
	}
}

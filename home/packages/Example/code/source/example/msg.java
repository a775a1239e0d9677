package example;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.producer.ProducerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

/**
 * The services of the folder example.msg: a request sent through a JMS connection alias, and the
 * service of the JMS trigger example.msg:answerTrigger that answers it.
 */
public final class msg
{
	public static final void request (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(request)>> ---
		// [i] field:0:optional aliasName (local)
		// [i] field:0:optional destinationName (requests)
		// [i] field:0:required text
		// [o] field:0:optional reply
		IDataCursor c = pipeline.getCursor();
		String alias = IDataUtil.getString(c, "aliasName");
		String queue = IDataUtil.getString(c, "destinationName");
		IData body = IDataFactory.create(new Object[][] {{"string", IDataUtil.getString(c, "text")}});
		try
		{
			// Without aliasName the alias local is used, and without destinationName the
			// destination requests is used.
			IData out = ProducerFacade.sendAndWait(alias == null ? "local" : alias, queue == null ? "requests" : queue,
			                                       0, null, 0, 20000, null, null, body, false);
			// With no JMSReplyMessage in the result, reply is left unset instead of failing.
			IData reply = IDataUtil.getIData(out.getCursor(), "JMSReplyMessage");
			if (reply != null)
			{
				IData b = IDataUtil.getIData(reply.getCursor(), "body");
				IDataUtil.put(c, "reply", IDataUtil.getString(b.getCursor(), "string"));
			}
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			c.destroy();
		}
		// --- <<IS-END>> ---
	}

	/**
	 * Replies to the request with its text reversed. For example, "abc" gives "cba".
	 */
	public static final void answer (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(answer)>> ---
		// [i] record:0:required JMSMessage
		IData m = IDataUtil.getIData(pipeline.getCursor(), "JMSMessage");
		IData b = IDataUtil.getIData(m.getCursor(), "body");
		String text = IDataUtil.getString(b.getCursor(), "string");
		try
		{
			ProducerFacade.sendReplyFromTrigger(null, null, IDataFactory.create(new Object[][] {
				{"string", new StringBuffer(String.valueOf(text)).reverse().toString()}}));
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		// --- <<IS-END>> ---
	}
}

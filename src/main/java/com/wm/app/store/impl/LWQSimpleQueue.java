/*
 * Wraps one opened explicit-acknowledge queue from the factory's store and converts between
 * objects and message bodies: put encodes each object with DataCoder into a byte-array body and
 * inserts it, and the get methods remove messages and decode those bodies back. Removed messages
 * stay pending until ack or nack is called on this queue. Queue failures are rethrown as
 * TSException, and registerNotify hands this queue to the factory's notify thread.
 */
package com.wm.app.store.impl;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;
import com.wm.util.codec.DataCoder;

public class LWQSimpleQueue implements ISimpleQueue
{
	private ExplicitAckQueue _queue;
	private LWQSimpleQueueFactory _queueFactory;
	private String _queueName;
	/**
	 * Reported by isClosed; set only once the underlying close call has returned.
	 */
	private boolean _closed = false;

	public LWQSimpleQueue(LWQSimpleQueueFactory queueFactory, ExplicitAckQueue queue, String queueName)
	{
		_queue = queue;
		_queueFactory = queueFactory;
		_queueName = queueName;
	}

	public void close() throws TSException
	{
		_queue.close();
		_closed = true;
	}

	public ISimpleQueueConsumer createSimpleQueueConsumer() throws TSException
	{
		ISimpleQueueConsumer consumer = new LWQSimpleQueueConsumer(this);
		return consumer;
	}

	public ISimpleQueueProducer createSimpleQueueProducer() throws TSException
	{
		ISimpleQueueProducer producer = new LWQSimpleQueueProducer(this);
		return producer;
	}

	public String getId()
	{
		return _queue.getQueueId();
	}

	public boolean isAtLeastOnce() throws TSException
	{
		// These are fixed answers: removed messages need an explicit ack, so delivery is reported
		// as at least once and not at most once.
		return true;
	}

	public boolean isAtMostOnce() throws TSException
	{
		return false;
	}

	public boolean isClosed() throws TSException
	{
		return _closed;
	}

	public boolean isEmpty() throws TSException
	{
		boolean result = false;
		try
		{
			result = (_queue.getNumberOfMessages() == 0);
		}
		catch(LwqException e)
		{
			throw new TSException(e);
		}
		return result;

	}

	public void registerNotify(INotifyListener listener) throws TSException
	{
		_queueFactory.registerNotify(this, listener);
	}

	public int size() throws TSException
	{
		int result = -1;
		try
		{
			result = (int)_queue.getNumberOfMessages();
		}
		catch(LwqException e)
		{
			throw new TSException(e);
		}
		return result;
	}

	public void put(Object msg) throws TSException
	{
		try
		{
			// A null message is dropped silently rather than inserted.
			if (msg == null) return;
			Message lwqMsg = _queue.createMessage();
			byte[] bytes = DataCoder.encode(msg);
			lwqMsg.setBody(bytes);
			_queue.insert(lwqMsg);
		}
		catch(LwqException e)
		{
			throw new TSException(e);
		}
		catch(Exception e)
		{
			throw new TSException(e);
		}
	}

	public void put(Object[] msgs) throws TSException
	{
		try
		{
			if (msgs == null || msgs.length == 0) return;

			// Every message is encoded before the single insert call, so an encoding failure
			// leaves none of the batch inserted.
			Message lwqMsgs[] = new Message[msgs.length];
			int i = 0;
			for(Object msg : msgs)
			{
				Message lwqMsg = _queue.createMessage();
				byte[] bytes = DataCoder.encode(msg);
				lwqMsg.setBody(bytes);
				lwqMsgs[i] = lwqMsg;
				i++;
			}
			_queue.insert(lwqMsgs);
		}
		catch(LwqException e)
		{
			throw new TSException(e);
		}
		catch(Exception e)
		{
			throw new TSException(e);
		}
	}

	public void ack() throws TSException
	{
		try
		{
			_queue.acknowledge();
		}
		catch(LwqException e)
		{
			throw new TSException(e);
		}
	}

	public void nack() throws TSException
	{
		try
		{
			_queue.recover();
		}
		catch(LwqException e)
		{
			throw new TSException(e);
		}
	}

	public Object get() throws TSException
	{
		return getWait(-1);
	}

	public Object[] get(int count) throws TSException
	{
		return getWait(count, -1);
	}

	public Object getWait(int time) throws TSException
	{
		// Negative times are clamped to 0, so the -1 passed by get reaches remove as 0.
		if (time < 0) time = 0;

		Message msg = null;

		try
		{
			msg = _queue.remove(time);
		}
		catch(InterruptedException ie)
		{

		}
		catch(LwqException le)
		{
			throw new TSException(le);
		}
		// An interrupted wait leaves msg null, so the caller gets null just as when nothing was
		// removed.
		Object returnMsg = null;

		if (msg  != null)
		{
			// The body is cast to byte[] because put stores the DataCoder output as the body.
			byte[] bytes = (byte[])msg.getBody();
			try
			{
				returnMsg = DataCoder.decode(bytes);
			}
			catch(Exception e)
			{
				throw new TSException(e);
			}
		}
		return returnMsg;
	}

	public Object[] getWait(int count, int time) throws TSException
	{
		Message msgs[] = null;

		if (time < 0) time = 0;

		try
		{
			msgs = _queue.remove(count, time);
		}
		catch(InterruptedException ie)
		{

		}
		catch(LwqException le)
		{
			throw new TSException(le);
		}
		Object[] returnMsgs = null;
		// No messages yields an empty array rather than null, unlike the single-message getWait; a
		// decode failure on any element throws and discards the elements already decoded.
		if (msgs  != null)
		{
			returnMsgs = new Object[msgs.length];
			for(int i=0;i<msgs.length;i++)
			{
				byte[] bytes = (byte[])msgs[i].getBody();
				Object returnMsg = null;
				try
				{
					returnMsg = DataCoder.decode(bytes);
				}
				catch(Exception e)
				{
					throw new TSException(e);
				}
				returnMsgs[i] = returnMsg;
			}
		}
		else
		{
			returnMsgs = new Object[0];
		}
		return returnMsgs;
	}

}

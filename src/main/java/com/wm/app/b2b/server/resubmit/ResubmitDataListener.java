/*
 * Receives a queued message, casts it to ResubmitData and reruns it through
 * Resubmission.invokeServiceResubmission; the message is acknowledged only after that call returns
 * without throwing.
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.TSException;

public class ResubmitDataListener implements IMessageListener
{
	public boolean handleMessage(Object msg, IMessageState msgstate, IMessageCB msgStore) throws TSException 
	{
		Resubmission.invokeServiceResubmission((ResubmitData)msg);
		msgStore.ackMessage();
		return true;
	}

}

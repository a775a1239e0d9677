/*
 * Axis2 receiver for one-way operations. It wraps the incoming message context in an
 * AdapterContext and runs ISAdapter with the MEP type read from that message.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.adapter.AdapterContextFactory;
import com.zallador.wsstack.adapter.api.AdapterContext;
import com.wm.lang.wsdl.MEPType;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInMessageReceiver;

public class ISDynamicInOnlyMessageReceiver extends AbstractInMessageReceiver {

	protected void invokeBusinessLogic(MessageContext inMsgContext)
			throws AxisFault {

		AdapterContext inCtx = AdapterContextFactory.newContext(inMsgContext);
		MEPType mepType = WSStackUtils.getMEPType(inMsgContext);
		// Null is passed as the output context because an in-only exchange has no reply message.
		new ISAdapter(inCtx, null).execute(mepType);
	}

}

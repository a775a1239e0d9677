/*
 * Axis2 receiver for request-response operations. It wraps both the incoming and outgoing message
 * contexts as AdapterContexts and hands them to ISAdapter, running it with the in-out MEP fixed
 * rather than read from the message.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.adapter.AdapterContextFactory;
import com.zallador.wsstack.adapter.api.AdapterContext;
import com.wm.lang.wsdl.MEPType;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;

public class ISDynamicMessageReceiver extends AbstractInOutMessageReceiver {

	public void invokeBusinessLogic(MessageContext inMsgContext,
			MessageContext outMsgContext) throws AxisFault {
		AdapterContext inCtx = AdapterContextFactory.newContext(inMsgContext);
		AdapterContext outCtx = AdapterContextFactory.newContext(outMsgContext);

		new ISAdapter(inCtx, outCtx).execute(MEPType.MEP_URI_IN_OUT);
	}
}

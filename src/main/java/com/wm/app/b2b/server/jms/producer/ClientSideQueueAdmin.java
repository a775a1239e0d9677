package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;

/**
 * Administration of the client side queues: how many messages an alias's queue holds, and
 * draining it now.
 */
public class ClientSideQueueAdmin {

	/**
	 * The queue is looked up through the alias each time, so an alias without one gives null.
	 */
	private ClientSideQueue csq(String aliasName) throws JMSSubsystemException {
		ConnectionAlias alias = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(aliasName);
		return alias.getOutboundCSQ();
	}

	/**
	 * -1 when the alias has no client side queue, so it is not mistaken for an empty queue, which
	 * gives 0.
	 */
	public int getMessageCount(String aliasName) throws JMSSubsystemException {
		ClientSideQueue q = csq(aliasName);
		return q == null ? -1 : q.getMessageCount();
	}

	/**
	 * Nothing happens without a queue; a drain already under way is not started twice.
	 */
	public void drain(String aliasName) throws JMSSubsystemException {
		ClientSideQueue q = csq(aliasName);
		if (q != null) {
			q.startTask();
		}
	}
}

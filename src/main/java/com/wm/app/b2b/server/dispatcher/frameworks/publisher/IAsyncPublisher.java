package com.wm.app.b2b.server.dispatcher.frameworks.publisher;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/**
 * Sends documents to the transport, and keeps those it cannot send now in an outbound store that
 * it drains in the background.
 */
public interface IAsyncPublisher {

	void init() throws CommException;

	void start() throws CommException;

	/**
	 * When publish returns false the document is not sent. persistOutboundMessage keeps it until
	 * the background drain sends it.
	 */
	void stop() throws CommException;

	/** Sends the document now; false when the transport cannot take it. */
	boolean publish(DispatcherMessage msg) throws CommException;

	/** Keeps the document in the outbound store to be sent later. */
	void persistOutboundMessage(String msgId, long seqno, DispatcherMessage msg) throws CommException;

	/** Whether the outbound store is empty. */
	boolean storeIsDrained() throws CommException;
}

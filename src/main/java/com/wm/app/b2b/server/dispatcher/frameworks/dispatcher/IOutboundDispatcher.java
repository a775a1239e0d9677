/*
 * Declares the sending side of a code path, where each send can fail with CommException. Publish,
 * reply and request/reply take a document name, body and destination, and flags choose local
 * publishing or sending only once the calling service succeeds.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * Sends documents out: publish and deliver (locally or to the broker), request/reply, and the
 * documents a service asked to publish once it succeeds.
 */
public interface IOutboundDispatcher {

	void init() throws CommException;

	void start() throws CommException;

	boolean isActive();

	void shutdown() throws CommException;

	void publish(NSName pubRecordName, String msgId, IData msg, String destId, boolean localPublish,
	             boolean publishOnSuccess) throws CommException;

	void reply(IData requestDocumentEnvelope, NSName replyDocumentName, IData replyDocument,
	           boolean replyOnSuccess) throws CommException;

	IData publishAndWait(NSName pubRecordName, String msgId, IData msg, String destId, NSName replyMsgName,
	                     long wait, boolean localPublish) throws CommException;

	/**
	 * Returns a String that waitForReply takes as its tag. A request can therefore be sent now and
	 * its reply collected later, whereas publishAndWait does both in one call limited by wait.
	 */
	String publishReq(NSName pubRecordName, String msgId, IData msg, String destId, NSName replyMsgName,
	                  long wait, boolean localPublish) throws CommException;

	IData waitForReply(String tag) throws CommException;

	void publishOnSuccess(InvokeState state) throws CommException;

	/**
	 * Builds the DispatcherMessage from an envelope, a record name, a body, a destination and a
	 * command. It throws InvalidDocumentException when the document cannot be used.
	 */
	DispatcherMessage populateControlData(IData requestDocumentEnvelope, NSName pubRecordName, IData msg,
	                                      String destId, String cmd, boolean localPublish)
		throws CommException, InvalidDocumentException;
}

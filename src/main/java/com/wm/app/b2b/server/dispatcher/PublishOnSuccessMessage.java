package com.wm.app.b2b.server.dispatcher;

import com.wm.lang.ns.NSName;

/**
 * A document a service asked to publish (or reply) once it has succeeded, kept in its invoke
 * state until then.
 */
public class PublishOnSuccessMessage {

	private final DispatcherMessage _msg;
	private final boolean _localPublish;
	private final boolean _isReply;
	private final NSName _replyDoc;

	/**
	 * Holds what the caller gave as is: nothing is checked, so any reference may be null, and none
	 * can change afterwards.
	 */
	public PublishOnSuccessMessage(DispatcherMessage msg, boolean localPublish, boolean isReply, NSName replyDoc) {
		_msg = msg;
		_localPublish = localPublish;
		_isReply = isReply;
		_replyDoc = replyDoc;
	}

	public DispatcherMessage getDispatcherMessage() {
		return _msg;
	}

	public boolean isLocalPublish() {
		return _localPublish;
	}

	public boolean isReply() {
		return _isReply;
	}

	public NSName getReplyDocumentName() {
		return _replyDoc;
	}
}

/*
 * Gathers dispatcher messages into one persistent container message with its own generated id;
 * addMessage appends them in call order, and getMessages returns them in that same order.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.util.text.UUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The broker documents of one successful service, published together.
 */
public class PublishOnSuccessDispatcherMessage extends DispatcherMessage {

	private final List _messages = new ArrayList();

	public PublishOnSuccessDispatcherMessage() {
		super(BrokerEventCoder.DISPATCHER_MESSAGE_CODER_ID);
		setMsgID(UUID.generateFormatted());
		setHeader(KEY_PERSISTENCE_TYPE, KEY_PERSISTENCE_TYPE_PERSISTENT);
	}

	public void addMessage(DispatcherMessage msg) {
		_messages.add(msg);
	}

	public int getMessageCount() {
		return _messages.size();
	}

	public DispatcherMessage[] getMessages() {
		// Each call builds a new array, so changing it leaves the held list untouched.
		return (DispatcherMessage[]) _messages.toArray(new DispatcherMessage[_messages.size()]);
	}
}

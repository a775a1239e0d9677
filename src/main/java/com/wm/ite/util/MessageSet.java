package com.wm.ite.util;

import java.util.Vector;

/**
 * Several messages shown to the user together.
 */
public class MessageSet
{
	private final Vector messages = new Vector();

	public void add(Message message)
	{
		messages.addElement(message);
	}

	public Message[] getMessages()
	{
		// A new array on each call; changing it leaves the set as it was.
		Message[] result = new Message[messages.size()];
		messages.copyInto(result);
		return result;
	}

	/**
	 * The most severe kind among the messages: an error before a warning before information.
	 */
	public int getType()
	{
		// An empty set counts as information; the first error ends the scan.
		int type = Message.INFO;
		for (int i = 0; i < messages.size(); i++)
		{
			int messageType = ((Message) messages.elementAt(i)).getType();
			if (messageType == Message.ERROR)
				return Message.ERROR;
			if (messageType == Message.WARNING)
				type = Message.WARNING;
		}
		return type;
	}
}

package com.wm.ite.util;

/**
 * A message for the user: its text and its kind (an error, a warning or information).
 */
public class Message
{
	/**
	 * Kinds are plain ints; MessageDialog shows any other value with the information icon.
	 */
	public static final int WARNING = 0;
	public static final int ERROR = 1;
	public static final int INFO = 2;

	private final String text;
	private final int type;

	public Message(String text, int type)
	{
		this.text = text;
		this.type = type;
	}

	public String getText()
	{
		return text;
	}

	public int getType()
	{
		return type;
	}

	public String toString()
	{
		return text;
	}
}

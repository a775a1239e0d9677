package com.wm.g11n.text;

import javax.swing.JTextArea;

/**
 * A text area that breaks its lines to its width, between words, so a long text stays readable
 * in any language.
 */
public class LineBreakTextArea extends JTextArea
{
	public LineBreakTextArea()
	{
		super();
		setLineWrap(true);
		// Without word style, lines would break inside words.
		setWrapStyleWord(true);
	}
}

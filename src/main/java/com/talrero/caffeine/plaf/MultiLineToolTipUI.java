/*
 * Paints a tool tip's text as stacked lines and sizes the tip to fit them. Both paint and
 * getPreferredSize split the text through getLines, so the preferred size always matches what is
 * drawn.
 */
package com.talrero.caffeine.plaf;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Tool tip UI that shows the tip text as several lines, breaking it at each br tag
 * (&lt;br/&gt; or &lt;br&gt;).
 */
public class MultiLineToolTipUI extends BasicToolTipUI {

	/**
	 * Gap in pixels between the text and each edge of the tip.
	 */
	private static final int INSET = 3;

	public void paint(Graphics g, JComponent c) {
		FontMetrics metrics = c.getFontMetrics(c.getFont());
		g.setColor(c.getForeground());
		List lines = getLines(c);
		// The first baseline sits one ascent below the top inset, and each later line drops by the
		// font's full height; with ascent 11 and height 15 the baselines fall at 14, 29 and 44.
		int y = INSET + metrics.getAscent();
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.get(i), INSET, y);
			y += metrics.getHeight();
		}
	}

	public Dimension getPreferredSize(JComponent c) {
		FontMetrics metrics = c.getFontMetrics(c.getFont());
		List lines = getLines(c);
		int width = 0;
		for (int i = 0; i < lines.size(); i++) {
			width = Math.max(width, metrics.stringWidth((String) lines.get(i)));
		}
		return new Dimension(width + 2 * INSET, lines.size() * metrics.getHeight() + 2 * INSET);
	}

	private static List getLines(JComponent c) {
		List lines = new ArrayList();
		String text = ((JToolTip) c).getTipText();
		// A null tip text gives no lines, so the tip shrinks to its insets.
		if (text == null) {
			return lines;
		}
		// The match ignores case and allows spaces before an optional slash. String.split drops
		// trailing empty strings, so a br at the very end adds no blank line.
		String[] parts = text.split("(?i)<br\\s*/?>");
		for (int i = 0; i < parts.length; i++) {
			lines.add(parts[i].trim());
		}
		return lines;
	}
}

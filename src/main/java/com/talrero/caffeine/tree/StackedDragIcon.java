package com.talrero.caffeine.tree;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The icon shown while dragging several nodes: the nodes' icons drawn over one another, each one
 * offset a little down and to the right of the one before.
 */
public class StackedDragIcon implements Icon
{
	private static final int OFFSET = 3;

	private Icon[] icons;
	private int width;
	private int height;

	public StackedDragIcon(Icon[] someIcons)
	{
		icons = someIcons;
		for (int i = 0; i < icons.length; i++)
		{
			// A null icon takes no space and is not drawn, but still keeps its place in the offset
			// sequence.
			if (icons[i] != null)
			{
				// Icon i sits i * OFFSET pixels right and down: three 16-pixel icons give 16 + 2 *
				// 3 = 22.
				width = Math.max(width, icons[i].getIconWidth() + i * OFFSET);
				height = Math.max(height, icons[i].getIconHeight() + i * OFFSET);
			}
		}
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		for (int i = 0; i < icons.length; i++)
		{
			if (icons[i] != null)
			{
				icons[i].paintIcon(c, g, x + i * OFFSET, y + i * OFFSET);
			}
		}
	}

	public int getIconWidth()
	{
		return width;
	}

	public int getIconHeight()
	{
		return height;
	}
}

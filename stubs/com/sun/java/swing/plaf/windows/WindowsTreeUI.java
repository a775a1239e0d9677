// Stand-in for the JDK's Windows tree UI delegate, which this JDK does not ship: Swing's Basic tree
// UI with the Windows boxed plus/minus expand icons.
package com.sun.java.swing.plaf.windows;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTreeUI;

public class WindowsTreeUI extends BasicTreeUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new WindowsTreeUI();
    }

    /** The expanded icon: a 9x9 box with a minus sign. */
    public static class ExpandedIcon implements Icon, Serializable
    {
        static protected final int SIZE = 9;
        static protected final int HALF_SIZE = 4;

        public static Icon createExpandedIcon()
        {
            return new ExpandedIcon();
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            Color backgroundColor = c.getBackground();
            g.setColor(backgroundColor != null ? backgroundColor : Color.white);
            g.fillRect(x, y, SIZE - 1, SIZE - 1);
            g.setColor(Color.gray);
            g.drawRect(x, y, SIZE - 1, SIZE - 1);
            g.setColor(Color.black);
            g.drawLine(x + 2, y + HALF_SIZE, x + (SIZE - 3), y + HALF_SIZE);
        }

        public int getIconWidth()
        {
            return SIZE;
        }

        public int getIconHeight()
        {
            return SIZE;
        }
    }

    /** The collapsed icon: the expanded box with the vertical stroke of a plus sign added. */
    public static class CollapsedIcon extends ExpandedIcon
    {
        public static Icon createCollapsedIcon()
        {
            return new CollapsedIcon();
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            super.paintIcon(c, g, x, y);
            g.drawLine(x + HALF_SIZE, y + 2, x + HALF_SIZE, y + (SIZE - 3));
        }
    }
}

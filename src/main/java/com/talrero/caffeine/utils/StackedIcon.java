package com.talrero.caffeine.utils;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.ImageIcon;

/**
 * An ImageIcon composed of other ImageIcons. The main of this is to allow
 * the above icon to paint over the icons below.
 *
 * The wrapped ImageIcons are painted from 0..n with 0 being the lowest and n
 * the highest
 */
public class StackedIcon extends ImageIcon implements Cloneable {

    /**
     * Exactly two slots, 0 painted first as the base and 1 painted over it; clone and paintIcon
     * both assume this size.
     */
    private ImageIcon[] stack = new ImageIcon[2];

    private int width;
    private int height;

    public StackedIcon(ImageIcon bottom, ImageIcon top) {

        stack[0] = bottom;
        stack[1] = top;

        // The size is the larger of each dimension, so a 16x8 base under an 8x16 overlay reports
        // 16x16.
        width = Math.max(bottom.getIconWidth(), top.getIconWidth());
        height = Math.max(bottom.getIconHeight(), top.getIconHeight());
    }


    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }


    public void paintIcon(Component c, Graphics g, int x, int y) {

        for (int i = 0; i < stack.length; i++) {
            // Every layer is painted at the same x, y origin, so a smaller icon sits in the
            // top-left corner of a larger one.
            stack[i].paintIcon(c, g, x, y);
        }
    }


    public ImageIcon getBaseIcon() {
        return stack[0];
    }

    public void setBaseIcon(ImageIcon anIcon) {
        // Width and height are not recomputed, so a larger replacement base is clipped to the size
        // taken in the constructor.
        stack[0] = anIcon;
    }

    /**
     * Override Object.clone to correctly clone the stack
     */
    public Object clone() throws CloneNotSupportedException {

        StackedIcon myClone = (StackedIcon) super.clone();

        // A fresh array keeps setBaseIcon on the clone from changing this icon's stack; the icons
        // themselves are shared.
        myClone.stack = new ImageIcon[2];
        myClone.stack[0] = stack[0];
        myClone.stack[1] = stack[1];

        return myClone;
    }

}

package com.talrero.caffeine.button;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JRadioButton;

/**
 * Regular radiobutton does not show you whether it has been selected or not, if
 * you use it to put on the toolbar. This one paints a rectangle around itself
 * while it is selected.
 * 
 */
public class RadioButton extends JRadioButton {
    /**
     * Not read by this class; the outline is always drawn 1 pixel inside the edge.
     */
    private static final int BORDER = 2;

    /**
     * Paints a rectangle border at the boundary of the RadioButton.
     * 
     * @param g
     *            The graphic context
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (getModel().isSelected()) {
            Rectangle rect = super.getBounds();
            g.setColor(Color.black);
            // Width and height are reduced by 1 because drawRect covers width + 1 pixels; this
            // keeps the outline inside the component.
            g.drawRect(0, 0, rect.width - 1, rect.height - 1);
        }
    }

    /**
     * Returns whether this radiobutton has been selected.
     * 
     * @return TRUE if it has been selected
     */
    @Override
    public boolean isSelected() {
        return getModel().isSelected();
    }
}

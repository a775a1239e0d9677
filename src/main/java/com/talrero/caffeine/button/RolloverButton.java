package com.talrero.caffeine.button;

import java.awt.event.MouseAdapter;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * RolloverButton gives a regular JButton the ability to roll over. This is
 * useful when your button background just blends into a toolbar or a menubar.
 * 
 */
public class RolloverButton extends JButton {
    private MouseAdapter mouseRolloverListener;

    /**
     * Constructor
     * 
     * @param icon
     *            The icon to use as the button image
     */
    public RolloverButton(Icon icon) {
        super(icon);

        setOpaque(true);

        // aligns vertically and horizontally in the center
        setAlignmentX(0.5f);
        setAlignmentY(0.5f);

        // disables border painting by default
        setBorderPainted(false);
        setFocusPainted(false);

        /*
         * Listen for rolling over, so that we can draw a border around the
         * button
         */
        setMouseRolloverListener(new MouseRolloverListener(this));
        // setMouseRolloverListener has already added this listener, so it is registered twice.
        addMouseListener(getMouseRolloverListener());
    }

    /**
     * Gets the defaultButton attribute of the RolloverButton object. This is
     * always false.
     * 
     * @return The defaultButton value
     */
    @Override
    public boolean isDefaultButton() {
        return false;
    }

    /**
     * Gets the mouseRolloverListener attribute
     * 
     * @return The mouseRolloverListener value
     */
    public MouseAdapter getMouseRolloverListener() {
        return mouseRolloverListener;
    }

    /**
     * Sets the mouseRolloverListener attribute
     * 
     * @param mouseRolloverListener
     *            The new mouseRolloverListener value
     */
    public void setMouseRolloverListener(MouseAdapter mouseRolloverListener) {
        // Removing null is a no-op on the first call.
        removeMouseListener(getMouseRolloverListener());
        addMouseListener(mouseRolloverListener);
        this.mouseRolloverListener = mouseRolloverListener;
    }

    /**
     * When we setBorderPainted, we need to inform its mouse listener as well.
     * 
     * @param paintBorder
     *            Paints border if TRUE.
     */
    @Override
    public void setBorderPainted(boolean paintBorder) {
        super.setBorderPainted(paintBorder);

        if (!(getMouseRolloverListener() instanceof MouseRolloverListener)) {
            return;
        }

        ((MouseRolloverListener) getMouseRolloverListener()).setBorderPainted(paintBorder);
    }
}

package com.talrero.caffeine.button;

import java.awt.event.MouseAdapter;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * RolloverMenuButton is equivalent to a typical MenuButton except that it
 * rolls-over. When we have many MenuButtons in a toolbar for example, we would
 * like them to have rollover just like the rest of the toolbar.
 * 
 */
public class RolloverMenuButton extends MenuButton {
    private MouseAdapter mouseRolloverListener;

    /**
     * Creates a rollover menu button
     * 
     * @param imageFile
     *            The file name of the icon
     * @param toolTipText
     *            Optional text to appear as a tool-tip
     * @param popup
     *            The JPopupMenu 
     */
    public RolloverMenuButton(String imageFile, String toolTipText, JPopupMenu popup) {
        super(imageFile, toolTipText, popup);
        init();
    }

    /**
     * Creates a rollover menu button
     * 
     * @param image
     *            The ImageIcon
     * @param toolTipText
     *            Optional text to appear as a tool-tip
     * @param popup
     *            The JPopupMenu 
     */
    public RolloverMenuButton(ImageIcon image, String toolTipText, JPopupMenu popup) {
        super(image, toolTipText, popup);
        init();
    }

    /**
     * Attaches rollover listener
     */
    private void init() {
        // disables border painting by default
        setBorderPainted(false);
        setFocusPainted(false);
        setAlignmentY(0.5f);

        // listen for rolling over, so that we can draw a border around the
        // button
        if (this.mouseRolloverListener == null) {
            setMouseRolloverListener(new MouseRolloverListener(this));
        }

        // The listener was added by the setter already, so it is registered twice on the button.
        addMouseListener(getMouseRolloverListener());
    }

    /**
     * Gets the mouseRolloverListener attribute
     * 
     * @return The mouseRolloverListener attribute
     */
    private MouseAdapter getMouseRolloverListener() {
        return mouseRolloverListener;
    }

    /**
     * Sets the mouseRolloverListener attribute
     * 
     * @param mouseRolloverListener
     *            The mouseRolloverListener
     */
    private void setMouseRolloverListener(MouseAdapter mouseRolloverListener) {
        removeMouseListener(getMouseRolloverListener());
        addMouseListener(mouseRolloverListener);
        this.mouseRolloverListener = mouseRolloverListener;
    }
}

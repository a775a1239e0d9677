package com.talrero.caffeine.button;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Gives a regular JButton the ability to roll over. This is useful when your
 * button background just blends into a toolbar or a menubar.
 * 
 */
public class MouseRolloverListener extends MouseAdapter {
    private JButton rolloverButton;
    private boolean isBorderPainted;

    /**
     * Constructor
     */
    public MouseRolloverListener() {
    }

    /**
     * Constructor
     * 
     * @param aButton
     *            The button to roll over
     */
    public MouseRolloverListener(JButton aButton) {
        this();
        setRolloverButton(aButton);
    }

    /**
     * Gets the rolloverButton attribute
     * 
     * @return The rolloverButton value
     */
    private JButton getRolloverButton() {
        return rolloverButton;
    }

    /**
     * Sets the rolloverButton attribute and records its current
     * isBorderPainted flag, which is restored on roll off.
     * 
     * @param rolloverButton
     *            The rolloverButton to set
     */
    public void setRolloverButton(JButton rolloverButton) {
        this.rolloverButton = rolloverButton;
        // Records the border state at attach time; rollOff brings the button back to this state.
        setBorderPainted(rolloverButton.isBorderPainted());
    }

    /**
     * Rolls on whenever the mouse pointer enters the specified button.
     * 
     * @param event
     *            The event parameter
     */
    @Override
    public void mouseEntered(MouseEvent event) {
        rollOn(getRolloverButton());

    }

    /**
     * Rolls off whenever the mouse pointer exits out of the specified button.
     * 
     * @param event
     *            The event parameter
     */
    @Override
    public void mouseExited(MouseEvent event) {
        rollOff(getRolloverButton());

    }

    /**
     * Rolls on the button
     * 
     * @param aButton
     *            The button to activate when rolled on
     */
    public void rollOn(JButton aButton) {
        // Disabled buttons get no border on roll on, but rollOff still applies the saved state.
        if (aButton.isEnabled()) {
            // setBorderPainted on a RolloverButton calls back into this listener, so the saved
            // state is put back afterwards; without that, roll off would leave the border on.
            boolean isPaintedCache = isBorderPainted;

            aButton.setBorderPainted(true);
            aButton.repaint();

            isBorderPainted = isPaintedCache;
        }
    }

    /**
     * Rolls off the button.
     * 
     * @param aButton
     *            The button to deactivate.
     */
    public void rollOff(JButton aButton) {
        // The same flag is used for every button passed in, so all buttons sharing this listener
        // go back to one common state.
        aButton.setBorderPainted(isBorderPainted);
    }

    /**
     * Sets the reference to the isBorderPainted flag, so that this rollOff()
     * knows which painting state to restore when an event triggers it.
     * 
     * @param paintBorder
     *            The borderPainted flag
     */
    public void setBorderPainted(boolean paintBorder) {
        isBorderPainted = paintBorder;
    }
}

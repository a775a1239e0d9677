package com.talrero.caffeine.button;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

/**
 * Sometimes when two buttons perform actions in the same context, such as the
 * accept and continue in a wizard, we would like them to synchronize with
 * respect to the rollover function.
 * 
 */
public class SynchronousMouseRolloverListener extends MouseRolloverListener {
    JButton[] synchronousButtons;

    /**
     * Register buttons to synchronize
     * 
     * @param someButtonsToSynchronize
     *            An array of the buttons to synchronize
     */
    public void synchronizeButtons(JButton[] someButtonsToSynchronize) {
        // setSynchronousButtons already attaches the listener, so this second pass removes it and
        // adds it again.
        setSynchronousButtons(someButtonsToSynchronize);
        addThisMouseListenerToEach(someButtonsToSynchronize);
    }

    /**
     * Only the current button receives the actual mouseEntered event, so this
     * switches the border on for all synchronized buttons.
     * 
     * @param event
     *            The MouseEvent parameter
     */
    @Override
    public void mouseEntered(MouseEvent event) {
        // Fails with a NullPointerException if no buttons were registered before the mouse enters.
        for (int i = 0; i < getSynchronousButtons().length; i++) {
            JButton synchronousButton = getSynchronousButtons()[i];
            // The saved border state is shared, so all buttons go back to one common state on
            // exit.
            rollOn(synchronousButton);
        }
    }

    /**
     * Switches the border off for all synchronized buttons.
     * 
     * @param event
     *            The MouseEvent parameter
     */
    @Override
    public void mouseExited(MouseEvent event) {
        for (int i = 0; i < getSynchronousButtons().length; i++) {
            JButton synchronousButton = getSynchronousButtons()[i];
            rollOff(synchronousButton);
        }
    }

    /**
     * Gets the target buttons that will roll-over synchronously
     * 
     * @return The synchronousButtons attribute
     */
    public JButton[] getSynchronousButtons() {
        return synchronousButtons;
    }

    /**
     * Sets the target buttons that will roll-over synchronously
     * 
     * @param synchronousButtons
     *            The synchronousButtons to set
     */
    public void setSynchronousButtons(JButton[] synchronousButtons) {
        this.synchronousButtons = synchronousButtons;
        addThisMouseListenerToEach(getSynchronousButtons());
    }

    /**
     * Adds the synchronous mouse listener to all buttons
     * 
     * @param someButtonsToSynchronize
     *            The buttons to synchronize
     */
    private void addThisMouseListenerToEach(JButton[] someButtonsToSynchronize) {
        for (int i = 0; i < someButtonsToSynchronize.length; i++) {
            JButton jButton = someButtonsToSynchronize[i];
            // Removing every MouseRolloverListener also removes this listener if it was attached
            // before, so calling this again does not add it twice.
            removeAllMouseListeners(jButton);
            jButton.addMouseListener(this);
        }
    }

    /**
     * Removes the rollover mouse listeners of this button, so that this
     * synchronous mouse listener can take their place
     * 
     * @param jButton
     *            The button under modification
     */
    private void removeAllMouseListeners(JButton jButton) {
        MouseListener[] mouseListeners = jButton.getMouseListeners();

        for (int i = 0; i < mouseListeners.length; i++) {
            // This also strips the per-button rollover listeners that RolloverButton uses to keep
            // track of border state.
            if (mouseListeners[i] instanceof MouseRolloverListener) {
                jButton.removeMouseListener(mouseListeners[i]);
            }
        }
    }
}

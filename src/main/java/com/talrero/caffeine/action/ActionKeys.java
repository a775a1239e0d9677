/*
 * An AbstractAction that carries the activator component and activation mode ActionCoordinator
 * reads at register and unregister time, plus a checked flag sent as a "checked" property change
 * that the coordinator copies onto check-box menu items. Constructing one adds it to the given
 * list.
 */
package com.talrero.caffeine.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/*
 * ActionKeys: An action that can be triggered by keys or a menu.
 */
public abstract class ActionKeys extends AbstractAction {
    /**
     * Same literal the coordinator's state handler listens for.
     */
    public static final String CHECKED = "checked";

    private JComponent gActivator;
    private int        gActMode;
    private boolean    gChecked;


    public ActionKeys(ActionList someActions, String aName) {
        super(aName);
        // By default there is no activator and the mode is DO_ALWAYS, so registering connects
        // immediately.
        gActMode = ActionCoordinator.DO_ALWAYS;
        gChecked = true;
        if (someActions != null)
           someActions.add(this);
    }
    
    /**
     * Takes effect only at the next register; unregister reads it too, so changing it between the
     * two calls makes unregister use the new mode.
     */
    public void setActivation(JComponent aActivator, int aMode) {
        gActivator = aActivator;
        gActMode = aMode;
    }
    
    public JComponent getActivator() {
        return gActivator;
    }
    
    public int getActMode() {
        return gActMode;
    }
    
    public void actionPerformed() {
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    synchronized void setChecked(boolean isChecked) {
        boolean wasChecked = gChecked;
        gChecked = isChecked;
        // AbstractAction fires nothing when the old and new values are equal, so repeating the
        // current state notifies no one.
        firePropertyChange(CHECKED, new Boolean(wasChecked), new Boolean(isChecked));
    }

    boolean getChecked() {
        return gChecked;
    }

    public String getName() {
        // The coordinator finds this action's items by this name.
        return (String)getValue(NAME);
    }
}

package com.talrero.caffeine.action.coordinator;

import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.action.ActionCoordinator;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class FocusHandler implements FocusListener, AncestorListener {

    ActionCoordinator.HashVector gActivators = new ActionCoordinator.HashVector();
    private ActionCoordinator actionCoordinator;

    public FocusHandler(ActionCoordinator actionCoordinator) {
        this.actionCoordinator = actionCoordinator;
    }

    public void register( Action action, JComponent activator) {

        if ( activator == null ) {
            return;
        }

        // Listeners are added only on the first registration of an activator, so later actions
        // never add them twice.
        if ( !gActivators.containsKey(activator) ) {
            activator.addFocusListener(this);
            activator.addAncestorListener(this);
        }

        gActivators.addToVector(activator,action);

    }

    public void unregister(Action action, JComponent activator) {

        gActivators.remove(activator, action);
        Vector actions = (Vector) gActivators.get(activator);
        // Listeners are removed only once the activator has no actions left.
        if ( actions == null || actions.isEmpty() ) {
            activator.removeFocusListener(this);
            activator.removeAncestorListener(this);
        }

    }

    public void focusGained(FocusEvent e) {

        // Temporary focus changes, such as a popup or window switch, leave the hookups unchanged.
        if (e.isTemporary()) return;

        Component source = e.getComponent();

        ActionCoordinator.updateAllActionLists(source);

        // first deactivate everything
        deactivateAllActions();

        // then activate yourself
        activateActionsFor(source);

    }

    private void deactivateAllActions() {
        for ( Enumeration keys = gActivators.keys(); keys.hasMoreElements(); ) {
            Component component = (Component) keys.nextElement();
            unhookActionsFor(component);
        }
    }

    private void activateActionsFor(Component source) {
        Vector actions = (Vector) gActivators.get(source);
        for ( int i = 0; i < actions.size(); i++ ) {
            actionCoordinator.setConnect(true, (Action) actions.elementAt(i));
        }
    }

    // When a focus is lost, the actions of the previous owner are unhooked once the new owner is known

    public void focusLost(FocusEvent e) {
        // Deferred so that the new focus owner is known when this runs; unhooking is skipped for
        // menus, the root pane and unchanged owners.
        SwingUtilities.invokeLater(new ChangeFocus(e.getComponent()));
    }

    class ChangeFocus implements Runnable {

        Component gSource;

        public  ChangeFocus(Component source) {
            gSource = source;
        }

        public void run() {

            Component lastFocusOwner = gSource;
            if ( lastFocusOwner == null ) {
                return;
            }

            // get the frame for the last owner

            DefaultFrame frame = DefaultFrame.getFrame(gSource);
            if ( frame == null ) {
                return;
            }

            Component currentFocusOwner = frame.getFocusOwner();
            if ( currentFocusOwner == null ) {
                return;
            }

            if ( currentFocusOwner instanceof JMenu ) {
                return;
            }

            // if there isn't a change, then simple return
            if ( lastFocusOwner == currentFocusOwner ) {
                return;
            }

            // We don't want to get the root pane as a focus owner

            if ( currentFocusOwner instanceof JRootPane ) {
                return;
            }

            if ( gSource != null ) {
            }

            unhookActionsFor(lastFocusOwner);

        }
    }

    public void unhookActionsFor(Component unfocusedComponent) {
        Vector actions = (Vector) gActivators.get(unfocusedComponent);
        if (actions != null) {
            for ( int i = 0; i < actions.size(); i++ ) {
                actionCoordinator.setConnect(false, (Action) actions.elementAt(i));
            }
        }
    }

    public void ancestorAdded(AncestorEvent e) {

        // if the component added does not have focus then there is no activation
        if ( !e.getComponent().hasFocus() ) {
            return;
        }

        Component source = e.getComponent();

        ActionCoordinator.updateAllActionLists(source);

        // then activate yourself
        Vector actions = (Vector) gActivators.get(source);
        // The listener exists only for registered activators, so the list is expected to be
        // non-null here.
        for ( int i = 0; i < actions.size(); i++ ) {
            actionCoordinator.setConnect(true, (Action) actions.elementAt(i));
        }

    }

    public void ancestorRemoved(AncestorEvent e) {

        // this works because if we are calling the listener, then the source has a listener
        Vector actions = (Vector) gActivators.get(e.getComponent());
        for ( int i = 0; i < actions.size(); i++ ) {
            actionCoordinator.setConnect(false, (Action) actions.elementAt(i));
        }
    }

    // This works because if we are calling the listener, then the source has a listener
    public void ancestorMoved(AncestorEvent e) {

        // if the component has hierarchy focus, then a move is irrelevant
        if ( ActionCoordinator.isVisible(e.getComponent()) && e.getComponent().hasFocus() ) {
            return;
        }
        Vector actions = (Vector) gActivators.get(e.getComponent());
        for ( int i = 0; i < actions.size(); i++ ) {
            actionCoordinator.setConnect(false, (Action) actions.elementAt(i));
        }

    }


}

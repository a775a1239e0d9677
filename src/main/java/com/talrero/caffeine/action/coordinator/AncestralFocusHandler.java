/*
 * Keeps two action lists for each activator component, one local and one shared, and switches them
 * on and off through the ActionConnector whenever the keyboard focus owner changes. On each
 * change, the actions of every watched activator are first disconnected. Then the actions of the
 * first watched activator that contains the new owner are connected. Finally, when a participator
 * encloses the owner, the shared actions of the last visible non-participator activator are
 * connected. An activator is watched from its first registration until unregister leaves both of
 * its lists empty.
 */
package com.talrero.caffeine.action.coordinator;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 *  Hooks up the actions registered for an ancestor component whenever the keyboard focus
 *  moves into one of its descendants, and unhooks the actions of all ancestors otherwise.
 */
public class AncestralFocusHandler {
    /**
     * Receives every connect and disconnect request, so it is the only place this class has an
     * effect.
     */
    private ActionConnector actionConnector;
    /**
     * Watched activators in registration order; the order decides the winner in
     * getLocalAncestorFor (first match) and getCurrentlyVisibleAncestor (last match).
     */
    private List ancestors = new ArrayList();
    /**
     * Shared actions per activator, each list in registration order.
     */
    private Map activatorsAndActions = new HashMap();
    /**
     * Local actions per activator, kept apart so that a participator can connect only these.
     */
    private Map localActivatorsAndActions = new HashMap();

    public AncestralFocusHandler(ActionConnector actionConnector) {
        this.actionConnector = actionConnector;
        listenForFocusChanges();
    }

    private void listenForFocusChanges() {
        // The listener is attached to the focus manager that is current when this handler is
        // constructed.
        getFocusManager().addPropertyChangeListener("focusOwner", new PropertyChangeListener() {
            public void propertyChange( PropertyChangeEvent evt ) {
                handleFocusOwnerChange(evt);
            }
        });
    }

    private KeyboardFocusManager getFocusManager() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager();
    }

    /**
     * A null activator is silently ignored. The action is appended even if it is already listed,
     * so it would be connected twice, but the activator enters ancestors only once.
     */
    public void register( Action action, JComponent activator, boolean local) {
        if ( activator == null ) return;
        registerAction( activator, action, local);
        if (alreadyWatchingThisActivatorAndItsDescendants(activator)) return;
        startWatchingThisActivatorAndAllItsDescendants(activator);
    }

    private void registerAction( JComponent activator, Action action, boolean local) {
        Map map = getActionMap(local);
        if ( !map.containsKey(activator)) {
            map.put(activator, new ArrayList());
        }
        List actions = (List)map.get(activator);
        actions.add(action);
    }

    private Map getActionMap(boolean local) {
        if (local) return localActivatorsAndActions;
        else return activatorsAndActions;
    }

    private boolean alreadyWatchingThisActivatorAndItsDescendants(JComponent activator) {
        return ancestors.contains(activator);
    }

    private void startWatchingThisActivatorAndAllItsDescendants(JComponent activator) {
        ancestors.add(activator);
    }

    /**
     * The new owner may be null. Unhooking must come first: if hooking ran first, the unhook pass
     * would disconnect the actions it had just connected. Example: when focus moves from activator
     * A into B, the actions of both A and B are disconnected, then those of B are connected.
     */
    private void handleFocusOwnerChange(PropertyChangeEvent event) {
        Component componentGainingFocus = (Component) event.getNewValue();
        unhookActionsForAllAncestors(componentGainingFocus);
        hookupLocalActionsForAncestorOf(componentGainingFocus);
        hookupPartnerActionsForAncestorOf(componentGainingFocus);
    }

    private void hookupPartnerActionsForAncestorOf(Component componentGainingFocus) {
        // Partner actions apply only when a participator encloses the new owner. If no visible
        // non-participator is registered, the lookup yields null and nothing is connected.
        if (!ancestralFocusParticipantContainsFocus(componentGainingFocus)) return;
        JComponent partnerAncestor = getCurrentlyVisibleAncestor();
        hookupPartnerActionsFor( partnerAncestor);
    }

    private void hookupPartnerActionsFor(JComponent ancestor) {
        hookOrUnhookActionsFor(ancestor, true, false );
    }

    private void hookupLocalActionsForAncestorOf( Component componentGainingFocus) {
        if (componentGainingFocus == null) return;
        JComponent localAncestor = getLocalAncestorFor(componentGainingFocus);
        hookupLocalActionsFor( localAncestor);
    }

    /**
     * A participator activator gets only its local actions; any other activator gets its local
     * actions, then its shared ones.
     */
    private void hookupLocalActionsFor(JComponent localAncestor) {
        if (localAncestor instanceof AncestralFocusParticipator) {
            hookOrUnhookActionsFor(localAncestor, true, true );
        } else {
            hookOrUnhookActionsFor(localAncestor, true, true );
            hookOrUnhookActionsFor(localAncestor, true, false );
        }
    }

    /**
     * isDescendingFrom also matches the component itself, so focusing an activator directly
     * selects it. With nested activators, the first one registered wins. A null result makes the
     * later map lookup find no list.
     */
    private JComponent getLocalAncestorFor(Component componentGainingFocus) {
        for( Iterator iterator = ancestors.iterator(); iterator.hasNext();) {
            JComponent ancestor =  (JComponent) iterator.next();
            if ( SwingUtilities.isDescendingFrom( componentGainingFocus, ancestor)) {
                return ancestor;
            }
        }
        return null;
    }

    private void unhookActionsForAllAncestors( Component componentGainingFocus) {
        // When focus passes to a menu, the root pane or nothing, the current connections stay in
        // place, so actions remain active while a menu is in use.
        if (!notATrivialComponent(componentGainingFocus)) return;
        unhookAllAncestors();
    }

    private void unhookAllAncestors() {
        for(Iterator iterator = ancestors.iterator(); iterator.hasNext();) {
            JComponent ancestor = (JComponent) iterator.next();
            unhookActionsFor(ancestor);
        }
    }

    private boolean notATrivialComponent(Component component) {
        return (component != null && !(component instanceof JMenu) && !(component instanceof JRootPane)); 
    }

    /**
     * Each match overwrites the previous one, so the last registered visible non-participator is
     * returned, or null if there is none.
     */
    private synchronized JComponent getCurrentlyVisibleAncestor()  {
        JComponent correlatedAncestor = null;
        for( Iterator iterator = ancestors.iterator(); iterator.hasNext();) {
            JComponent ancestor = (JComponent) iterator.next();
            if (ancestor.isVisible() && !(ancestor instanceof  AncestralFocusParticipator))
                correlatedAncestor = ancestor;
        }
        return correlatedAncestor;
    }

    private boolean ancestralFocusParticipantContainsFocus(Component componentGainingFocus ) {
        return SwingUtilities.getAncestorOfClass(AncestralFocusParticipator.class, componentGainingFocus) != null;
    }

    public void unregister( Action action, JComponent activator, boolean local) {
        List actions = (List)getActionMap(local).get(activator);
        if ( actions == null ) return;
        // Removes a single occurrence; the emptied list stays in the map.
        actions.remove(action);
        // Watching stops only when neither map still holds actions for the activator.
        if ( actions.isEmpty() ) {
            List otherActions = (List)getActionMap(!local).get(activator);
            if ( otherActions == null || otherActions.isEmpty() ) stopWatching(activator);
        }
    }

    private void stopWatching(JComponent activator) {
        ancestors.remove(activator);
    }

    public void unhookActionsFor(Component source) {
        // Disconnects local, then shared actions; a component that was never registered has no
        // lists and is skipped.
        hookOrUnhookActionsFor(source, false, true);
        hookOrUnhookActionsFor(source, false, false);
    }

    /**
     * With hookup true each action is connected, with false disconnected, in list order; a missing
     * list sends nothing.
     */
    private void hookOrUnhookActionsFor(Component source, boolean hookup, boolean local) {
        List actions = (List) getActionMap(local).get(source);
        if ( actions == null ) return;
        for ( Iterator iterator = actions.iterator(); iterator.hasNext();) {
            Action action = (Action) iterator.next();
            actionConnector.setConnect(hookup, action);
        }
    }
}

/*
 * Binds Swing buttons and menu items to Action objects by the action's NAME: each item is filed
 * under a name string, and an action with that name is attached as the items' ActionListener only
 * while its activation condition holds. Items must be created or added before an action is
 * registered, because register ignores any action whose name has no items yet. Focus modes go to
 * the focus handlers, visibility mode goes to the inner ancestor listener, and DO_ALWAYS connects
 * at once. Every connect or disconnect passes through setConnect, which also subscribes
 * ActionStateHandler so that later "enabled" and "checked" changes on the action reach the same
 * items.
 */
package com.talrero.caffeine.action;

import com.talrero.caffeine.action.coordinator.ActionConnector;
import com.talrero.caffeine.action.coordinator.AncestralFocusHandler;
import com.talrero.caffeine.action.coordinator.FocusHandler;
import com.talrero.caffeine.button.MenuButton;
import com.talrero.caffeine.button.RolloverButton;
import com.talrero.caffeine.button.RolloverMenuButton;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.Icons;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.JTextComponent;

/*
 * The structures that connect visibility/focus state of UI components to the invocation of commands.
 */
public class ActionCoordinator implements ActionConnector {
    /**
     * Activation modes read by register and unregister; the values are 0, 1, 2, 4 and 5, and any
     * other value falls through both switches and does nothing.
     */
    public final static int DO_FOCUS                = 0;
    public final static int DO_VISIBLE              = 1;
    public final static int DO_ALWAYS               = 2;
    public final static int DO_ANCESTRAL_FOCUS      = 4;
    public final static int DO_LOCAL_ANCESTRAL_FOCUS = 5;

    /* Hashtable of Vectors. */
    private HashVector gActionsAndItems;
    /**
     * Keyed by item, holding the actions this coordinator itself attached to that item; it
     * prevents double attachment and shows when an item has no actions left, at which point the
     * item is disabled.
     */
    private HashVector gActionListeners;
    private FocusHandler gFocusHandler;
    /**
     * Watches activators registered in DO_VISIBLE mode and connects or disconnects their actions
     * as they appear, move or vanish.
     */
    private VisibilityHandler gVisibilityHandler;
    /**
     * Pushes "enabled" and "checked" changes from connected actions onto their items.
     */
    private ActionStateHandler gActionStateHandler;
    
    private AncestralFocusHandler ancestralFocusHandler;

    public ActionCoordinator() {
        gActionsAndItems = new HashVector();
        gActionListeners = new HashVector();
        // Both focus handlers are given this coordinator at construction.
        gFocusHandler = new FocusHandler(this);
        gVisibilityHandler = new VisibilityHandler();
        gActionStateHandler = new ActionStateHandler();
        ancestralFocusHandler = new AncestralFocusHandler(this);
    }

    /**
     * The key is the action name string, and duplicates are kept, so adding the same item twice
     * files it twice.
     */
    private void addMenuItemAction(JMenuItem aItem, String aAction) {
        gActionsAndItems.addToVector(aAction, aItem);
    }

    public void addButtonAction(AbstractButton aButton, String aAction) {
        // A null action key leaves the button unmanaged; it stays in whatever state the caller
        // gave it.
        if (aAction == null)
            return;
        gActionsAndItems.addToVector(aAction, aButton);
    }

    public void removeButtonAction(JButton aButton, String aAction) {
        // Removes one filing, and drops the name entirely once no items remain, after which
        // register ignores that action name.
        gActionsAndItems.remove_2(aAction, aButton);
    }

    public JMenuItem newMenuItem(String aName, String aAction,
        int aKeyCode)
    {
      return newMenuItem(aName,aAction,aKeyCode,null,null);  
    }
        
    public JMenuItem newMenuItem(String aName, String aAction,
        int aKeyCode, KeyStroke aShortCut, String aImage)
    {
        // The mnemonic comes from aKeyCode; the menu item starts disabled and is only enabled when
        // a connected action reports isEnabled.
        JMenuItem mi = new JMenuItem(aName, aKeyCode);
        if (aImage != null)
            mi.setIcon(Icons.getInstance().getIcon(aImage));
        mi.setEnabled(false);
        return newMenuItem(mi, aAction, aShortCut);
    }
    
    public JMenuItem newMenuItem(JMenuItem aMenuItem, String aAction,
         KeyStroke aShortCut) {
        // Unlike the String-based overload, this one does not disable the item, so check-box and
        // radio items keep their initial enabled state until an action connects.
        if (aAction != null) 
            addMenuItemAction(aMenuItem, aAction);

        if (aShortCut != null) 
            aMenuItem.setAccelerator(aShortCut);
        return aMenuItem;
                    
    }

    public JCheckBoxMenuItem newCheckedMenuItem(boolean aState, String aName, String aAction, int aKeyCode, KeyStroke aShortCut) {
        JCheckBoxMenuItem cmi = new JCheckBoxMenuItem(aName, aState);
        // The mnemonic is set separately because the constructor used here takes the selected
        // state instead.
        cmi.setMnemonic(aKeyCode);
        return (JCheckBoxMenuItem)newMenuItem(cmi, aAction, aShortCut);
    }

    public JRadioButtonMenuItem newRadioButtonMenuItem(boolean aState, String aName, String aAction, int aKeyCode, KeyStroke aShortCut) {
        JRadioButtonMenuItem rmi = new JRadioButtonMenuItem(aName, aState);
        rmi.setMnemonic(aKeyCode);
        return (JRadioButtonMenuItem)newMenuItem(rmi, aAction, aShortCut);
    }

    public RolloverButton addRolloverButton(String anImageFile, String anActionKey, String aTip) {
        RolloverButton button = createRolloverButton(anImageFile, aTip);
        addButtonAction(button, anActionKey);
        return button;
    }
    
    public RolloverButton addRolloverButton(ImageIcon anImageIcon, String anActionKey, String aTip) {
        RolloverButton button = createRolloverButton(anImageIcon, aTip);
        addButtonAction(button, anActionKey);
        return button;
    }
    
    public RolloverMenuButton addRolloverMenuButton(String aImage, String aAction, String aTip, JPopupMenu aMenu) {
        RolloverMenuButton menuButton = createRolloverMenuButton(aImage, aTip, aMenu);
        addButtonAction(menuButton, aAction);
        return menuButton;
    }
    
    public RolloverMenuButton addRolloverMenuButton(ImageIcon anImageIcon, String aAction, String aTip, JPopupMenu aMenu) {
        RolloverMenuButton menuButton = createRolloverMenuButton(anImageIcon, aTip, aMenu);
        addButtonAction(menuButton, aAction);
        return menuButton;
    }
    
    public static JButton createButton(String aImage, String aTip) {
        // Defaults give Insets(0, 2, 0, 2): two pixels left and right, none top and bottom.
        return createButton(aImage, aTip, 2, 0);
    }

    /**
     * Static helper that does not file the button under any action; info sets the left and right
     * margins and aHeight the top and bottom margins.
     */
    public static JButton createButton(String aImage, String aTip, int info, int aHeight) {
        JButton button = new JButton(Icons.getInstance().getIcon(aImage));
        button.setRequestFocusEnabled(false);
        button.setAlignmentY(0.5f);
        button.setMargin(new Insets(aHeight, info, aHeight, info));
        button.setBorder(button.getBorder());
        button.setToolTipText(aTip);
        button.setEnabled(false);
        return button;
    }
    
    public static RolloverButton createRolloverButton(String aImage, String aTip, int info, int aHeight) {
        RolloverButton button = createRolloverButton(aImage, aTip);
        button.setRequestFocusEnabled(false);
        // Here info sets the top and bottom margins and aHeight the left and right, so
        // createRolloverButton(img, tip, 2, 0) yields Insets(2, 0, 2, 0).
        button.setMargin(new Insets(info, aHeight, info, aHeight));
        button.setToolTipText(aTip);
        button.setEnabled(false);
        return button;
    }

    public static RolloverButton createRolloverButton(String aImage, String aTip) {
        ImageIcon rolloverButtonIcon = Icons.getInstance().getIcon(aImage);
        RolloverButton button = createRolloverButton(rolloverButtonIcon, aTip);
        return button;
    }
    
    /**
     * Calls that pass an ImageIcon from inside this class pick this private overload; callers
     * outside reach the public Icon overload.
     */
    private static RolloverButton createRolloverButton(ImageIcon aRolloverIcon, String aTip) {
       RolloverButton button = new RolloverButton(aRolloverIcon);
       setDefaultRolloverButtonProperties(button, aTip);
       return button;
    }
    
    public static RolloverButton createRolloverButton(Icon aRolloverIcon, String aTip) {
       RolloverButton button = new RolloverButton(aRolloverIcon);
       setDefaultRolloverButtonProperties(button, aTip);
       return button;
    }

    public static AbstractButton createToggleButton(Icon aToggleIcon, String aTip) {
       JToggleButton button = new JToggleButton(aToggleIcon);
       setDefaultRolloverButtonProperties(button, aTip);
       return button;
    }

    private static void setDefaultRolloverButtonProperties(AbstractButton aRolloverButton, String aTip) {
        // With request-focus off, clicking the button does not pull keyboard focus from the
        // component that currently holds it. The button also starts disabled until an action
        // connects.
        aRolloverButton.setRequestFocusEnabled(false);
        aRolloverButton.setToolTipText(aTip);
        aRolloverButton.setEnabled(false);        
    }
    
    public static MenuButton createMenuButton(String aImage, String aTip, JPopupMenu aMenu) {
        // Menu buttons are not disabled here, unlike the other factory methods.
        MenuButton button = new MenuButton(aImage, aTip, aMenu);
        button.setRequestFocusEnabled(false);
        button.setAlignmentY(0.5f);
        return button;
    }

    public static RolloverMenuButton createRolloverMenuButton(String aImage, String aTip, JPopupMenu aMenu) {
        RolloverMenuButton menuButton = new RolloverMenuButton(aImage, aTip, aMenu);
        menuButton.setRequestFocusEnabled(false);
        return menuButton;
    }
    
    private static RolloverMenuButton createRolloverMenuButton(ImageIcon aRolloverIcon, String aTip, JPopupMenu aMenu) {
        RolloverMenuButton menuButton = new RolloverMenuButton(aRolloverIcon, aTip, aMenu);
        menuButton.setRequestFocusEnabled(false);
        return menuButton;
    }

    /**
     * A null list or a null array is ignored; each entry is registered with its own activator and
     * mode.
     */
    public void register(ActionList aActionList) {
        if (aActionList == null)
            return;
        ActionKeys[] actions = aActionList.getActions();
        if (actions == null)
            return;
        for (int i = 0; i < actions.length; i++) {
            register(actions[i]);
        }
    }

    public void register(ActionKeys anAction) {
        register(anAction, anAction.getActivator(), anAction.getActMode());
    }

    /**
     * The target may be a JTextComponent, giving its built-in editor actions, or an ActionList;
     * any other type yields null and is ignored. Every action gets the same activator and mode.
     */
    public void register(Object aTarget, JComponent anActivator, int anActMode) {
        if (aTarget == null)
            return;
        Action[] actions = getActions(aTarget);
        if (actions == null)
            return;
        for (int i = 0; i < actions.length; i++) {
           register(actions[i], anActivator, anActMode);
        }
    }
    
    public void register(Action anAction, JComponent anActivator, int anActMode) {
        // The action needs a NAME, because Hashtable rejects a null key. An action whose name has
        // no filed items is not tracked at all.
        if (!gActionsAndItems.containsKey(anAction.getValue(Action.NAME)))
            return;
        switch (anActMode) {
            case DO_FOCUS :
                gFocusHandler.register(anAction, anActivator);
                break;
            case DO_VISIBLE :
                gVisibilityHandler.register(anAction, anActivator);
                break;
            case DO_ALWAYS :
                // DO_ALWAYS needs no activator: items are wired at once and stay wired until
                // unregister.
                setConnect(true, anAction);
                break;
            case DO_ANCESTRAL_FOCUS :
                ancestralFocusHandler.register(anAction, anActivator, false);
                break;
            case DO_LOCAL_ANCESTRAL_FOCUS :
                ancestralFocusHandler.register(anAction, anActivator, true);
                break;
            default :
                break;
        }
    }

    /**
     * Each entry's activator and mode are read again here, so they should match what they were
     * when the entry was registered.
     */
    public void unregister(ActionList aActionList) {
        if (aActionList == null)
            return;
        ActionKeys[] actions = aActionList.getActions();
        if (actions == null)
            return;
        for (int i = 0; i < actions.length; i++) {
            unregister(actions[i], actions[i].getActivator(), actions[i].getActMode());
        }
    }

    public void unregister(Object aTarget, JComponent anActivator, int anActMode) {
        if (aTarget == null)
            return;
        Action[] actions = getActions(aTarget);
        if (actions == null)
            return;
        for (int i = 0; i < actions.length; i++) 
           unregister(actions[i], anActivator, anActMode);
    }
    
    public void unregister(Action anAction, JComponent anActivator, int anActMode) {
        if (!gActionsAndItems.containsKey(anAction.getValue(Action.NAME)))
            return;
        // The disconnect runs first, whatever the mode, which is how DO_ALWAYS actions are
        // released even though no case below names them.
        setConnect(false, anAction);
        switch (anActMode) {
            case DO_FOCUS :
                gFocusHandler.unregister(anAction, anActivator);
                break;
            case DO_VISIBLE :
                gVisibilityHandler.unregister(anAction, anActivator);
                break;
            case DO_ANCESTRAL_FOCUS :
                ancestralFocusHandler.unregister(anAction, anActivator, false);
                break;
            case DO_LOCAL_ANCESTRAL_FOCUS :
                ancestralFocusHandler.unregister(anAction, anActivator, true);
                break;
            default :
                break;
        }
    }
    
    /**
     * Walks up the parent chain, and any zero width, zero height or hidden ancestor makes the
     * result false. For example, a 100x20 field inside a panel sized to width 0 counts as not
     * visible. A null component returns true.
     */
    public static boolean isVisible(JComponent aComponent) {
        Component tmpComp = aComponent;
        while (tmpComp != null) {
            if (tmpComp.getSize().width == 0 || tmpComp.getSize().height == 0 || !tmpComp.isVisible())
                return false;
            tmpComp = tmpComp.getParent();
        }
        return true;
    }

    /**
     * Calls updateActionList on every ActionHandler from aComponent up to the root, innermost
     * first.
     */
    public static void updateAllActionLists(Component aComponent) {
        Component tmpComp = aComponent;
        while (tmpComp != null) {
            if (tmpComp instanceof ActionHandler)
                ((ActionHandler)tmpComp).updateActionList();
            tmpComp = tmpComp.getParent();
        }
    }

    /**
     * Keeps the activator-to-actions table. gLastComponent and gLastWasVisible form a single
     * shared slot that suppresses repeated moved events for the same state.
     */
    class VisibilityHandler implements AncestorListener {
        Component gLastComponent;
        boolean gLastWasVisible;
        HashVector gActivators;

        public VisibilityHandler() {
            super();
            gActivators = new HashVector();
        }

        private void register(Action anAction, JComponent anActivator) {
            // The listener is attached only for an activator's first action; later actions are
            // just appended, and a duplicate register appends a duplicate.
            if (!gActivators.containsKey(anActivator))
                anActivator.addAncestorListener(this);
            gActivators.addToVector(anActivator, anAction);
        }

        public void unregister(Action anAction, JComponent anActivator) {
            // Removes the listener only when no other actions are still registered for the same
            // activator.
            gActivators.remove_2(anActivator, anAction);
            if (!gActivators.containsKey(anActivator))
                anActivator.removeAncestorListener(this);
        }

        public void ancestorAdded(AncestorEvent e) {
            Component changedComp = e.getComponent();
            // Action lists are refreshed before the actions connect. The actions connect whatever
            // isVisible would report.
            updateAllActionLists(changedComp);
            Vector actions = (Vector)gActivators.get(changedComp);
            for (int i = 0; i < actions.size(); i++) 
                setConnect(true, (Action)actions.elementAt(i));
        }

        public void ancestorRemoved(AncestorEvent e) {
            // Leaving the hierarchy disconnects every action registered for that activator.
            Vector actions = (Vector)gActivators.get(e.getComponent());
            for (int i = 0; i < actions.size(); i++) 
                setConnect(false, (Action)actions.elementAt(i));
        }

        public void ancestorMoved(AncestorEvent e) {
            // Ancestor moves and resizes trigger a visibility recheck. A second event with the
            // same component and the same result returns early. Because the slot holds one
            // component, alternating events from two activators are never suppressed.
            boolean visible = isVisible(e.getComponent());
            if (gLastComponent == e.getComponent() && gLastWasVisible == visible)
                return;
            gLastWasVisible = visible;
            gLastComponent = e.getComponent();
            if (visible)
                updateAllActionLists(gLastComponent);
            Vector actions = (Vector)gActivators.get(gLastComponent);
            for (int i = 0; i < actions.size(); i++)
                setConnect(visible, (Action)actions.elementAt(i));
        }
    }

    class ActionStateHandler implements PropertyChangeListener {
        /**
         * Used as a set, each action mapped to itself, so one action is listened to once however
         * many items it drives.
         */
        Hashtable gActionChangeList;

        public ActionStateHandler() {
            super();
            gActionChangeList = new Hashtable();
        }

        private void register(Action anAction) {
            if (gActionChangeList.get(anAction) == null) {
                gActionChangeList.put(anAction, anAction);
                // The outer field names this very handler instance.
                anAction.addPropertyChangeListener(gActionStateHandler);
            }
        }

        private void unregister(Action anAction) {
            if (gActionChangeList.get(anAction) != null) {
                gActionChangeList.remove(anAction);
                anAction.removePropertyChangeListener(gActionStateHandler);
            }
        }

        /**
         * Only "enabled" and "checked" on Action sources matter, and the new value must be a
         * Boolean. Enabling reattaches the action to each item and copies the enabled state.
         * Disabling detaches it, and an item goes disabled only when no other action remains on
         * it. "checked" sets the state of JCheckBoxMenuItem items only.
         */
        public void propertyChange(PropertyChangeEvent e) {
            Object source = e.getSource();
            if (source instanceof Action) {
                String propName = e.getPropertyName();
                Action action = (Action)source;
                if (CaffeineStrings.equals(propName,"enabled") || CaffeineStrings.equals(propName,"checked")) {
                    boolean propValue = ((Boolean)e.getNewValue()).booleanValue();
                    Vector items = (Vector)gActionsAndItems.get(action.getValue(Action.NAME));
                    if (items == null)
                        return;
                    if (CaffeineStrings.equals(propName,"enabled")) {
                        if (propValue) {
                            for (int i = 0; i < items.size(); i++) 
                                registerActionListener((AbstractButton)items.elementAt(i), action);
                        } else
                            for (int i = 0; i < items.size(); i++)
                                unregisterActionListener((AbstractButton)items.elementAt(i), action);
                    } else if (CaffeineStrings.equals(propName,"checked"))
                        for (int i = 0; i < items.size(); i++) 
                            if (items.elementAt(i) instanceof JCheckBoxMenuItem)
                                ((JCheckBoxMenuItem)items.elementAt(i)).setState(propValue);
                }
            }
        }
    }

    /**
     * Maps each key to a Vector of values. Since remove_2 drops emptied Vectors, containsKey means
     * at least one value is present.
     */
    public static class HashVector extends Hashtable {
        /**
         * Returns the existing Vector when appending; for a new key it returns put's previous
         * value, which is null.
         */
        public Object addToVector(Object key, Object value) {
            if (containsKey(key)) {
                Vector v = (Vector)get(key);
                v.addElement(value);
                return v;
            }
            else {
                Vector v = new Vector();
                v.addElement(value);
                return super.put(key, v);
            }
        }

        /**
         * Removes the first equals match. It returns the Vector only when the key is dropped,
         * otherwise null; for example, a key holding [x, x] returns null on the first call and the
         * Vector on the second.
         */
        public Object remove_2(Object key, Object value) {
            if (containsKey(key)) {
                Vector v = (Vector)get(key);
                int index = v.indexOf(value);
                if (index != -1) {
                    v.removeElementAt(index);
                    if (v.size() == 0) 
                        return super.remove(key);
                }
            }
            return null;
        }
        
        /**
         * Matches by identity (==), unlike remove_2, which uses equals through indexOf.
         */
        private boolean contains(Object key, Object action) {
            if (!containsKey(key))
                return false;
            Vector values = (Vector)get(key);
            for (int i = 0; i < values.size(); i++)
                if (action == values.elementAt(i)) 
                    return true;
            return false;
        }

        /**
         * Identity scan; when a value sits under several keys, the key returned depends on
         * Hashtable's unspecified enumeration order.
         */
        public Object getKeyForValue(Object aValue) {
            for ( Enumeration keys = keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                Vector values = (Vector)get(key);
                for (int i = 0; i < values.size(); i++)
                    if (aValue == values.elementAt(i)) 
                        return key;            
            }
            return null;
        }
    }

    /**
     * Identity check against the button's current ActionListeners, catching an action attached by
     * code outside this coordinator.
     */
    private static boolean actionAlreadyRegistered(AbstractButton aButton, Action anAction) {
        boolean result = false;
        EventListener[] listeners = aButton.getListeners(ActionListener.class);

        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] == anAction) {
                 result = true;
                 break;
            }
        }

        return result;
    }
    
    /**
     * Items are found by the action's NAME. The state-handler call inside the loop repeats per
     * item but only takes effect once. Disconnecting also stops state updates for that action.
     */
    public void setConnect(boolean aConnect, Action aAction) {
        if (aAction == null)
            return;
        Vector items = (Vector)gActionsAndItems.get(aAction.getValue(Action.NAME));
        if (items == null)
            return;
        if (aConnect) {
            for (int i = 0; i < items.size(); i++) {
                registerActionListener((AbstractButton)items.elementAt(i), aAction);
                gActionStateHandler.register(aAction);
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                unregisterActionListener((AbstractButton)items.elementAt(i), aAction);
                gActionStateHandler.unregister(aAction);
            }
        }
    }
    
    private static Action[] getActions(Object aTarget) {
        // Only these two target types supply actions; anything else returns null, which callers
        // treat as nothing to do.
        if (aTarget instanceof JTextComponent) 
            return ((JTextComponent)aTarget).getActions();
        else if (aTarget instanceof ActionList)
            return ((ActionList)aTarget).getActions();
        else
            return null;
        
    }
    
    private void registerActionListener(AbstractButton item, Action anAction) {
        if (item == null || anAction == null)
            return;
        // The pair is recorded even when the action was already on the button from elsewhere, so a
        // later disconnect removes that listener too. The enabled state is copied on every call,
        // so reconnecting refreshes it.
        if (!gActionListeners.contains(item, anAction)) {
            if (!actionAlreadyRegistered(item, anAction))
                item.addActionListener(anAction);
            gActionListeners.addToVector(item, anAction);
        }
        item.setEnabled(anAction.isEnabled());
    }
    
    private void unregisterActionListener(AbstractButton item, Action anAction) {
        if (item == null || anAction == null)
            return;
        // Only pairs recorded by this coordinator are removed. For example, with actions A and B
        // on one item, removing A leaves the item enabled as B last set it.
        if (gActionListeners.contains(item, anAction)) {
            item.removeActionListener(anAction);
            gActionListeners.remove_2(item, anAction);
            if (!gActionListeners.containsKey(item)) 
                item.setEnabled(false);
        }
    }

    /**
     * Implemented by components that own actions; updateAllActionLists walks the parents and calls
     * updateActionList on each one.
     */
    public interface ActionHandler {
        /* Register actions to be managed.
         */
        public void registerActions(ActionCoordinator theActionCoordinator);
        /* Unregister all actions.
         */
        public void unregisterActions(ActionCoordinator theActionCoordinator);
        /* Updates the action list of this component.
         */
        public void updateActionList();
        public void updateAllActionLists();
    }
    
    public AbstractButton addToggleButton(String aImage, String aAction, String aTip) 
    {
      // The button is looked up via Icons and starts disabled; a null aAction leaves it unmanaged.
      ImageIcon imageIcon = Icons.getInstance().getIcon(aImage);
      AbstractButton toggleButton = createToggleButton(imageIcon, aTip);
      addButtonAction(toggleButton, aAction);
        
      return toggleButton;
    }

}

package com.talrero.caffeine.panel;

import com.talrero.caffeine.ToolBar;
import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.utils.Modifiable;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * A default panel implementation that increases Caffeine's user interface consistency
 * and decreases the amount of work required to implement a Caffeine panel.
 *
 * <p>
 * This base class sets the modified flag of the panel itself when the setModified method
 * is called.
 *
 * <p>
 * The class makes it less irritating to create the set/getData methods (for those panels
 * with no inner data) which are wrappers around the common Swing getter/setter methods.
 *
 * <p>
 * The class also provides the beginning of a framework for managing the actions performed
 * by the panel.
 *
 */
@SuppressWarnings("unchecked")
public class DefaultPanel extends JPanel implements CaffeinePanel {

    public static final String SHIFTUP = "ShiftUp";
    public static final String SHIFTDOWN = "ShiftDown";
    public static final String SHIFTLEFT = "ShiftLeft";
    public static final String SHIFTRIGHT = "ShiftRight";

    private boolean gModified;
    protected ToolBar gToolBar;
    private Vector gFocusListeners;

    public DefaultPanel() {
        super();
    }

    public DefaultPanel(LayoutManager layout) {
        super(layout);
    }

    public void setData( Object data ) { }

    public Object getData() { return null; }

    public JComponent getComponentForLayout() { return this; }

    public boolean isModified() {
        // A single modified descendant makes the whole panel report modified, even when this
        // panel's own flag is false.
        return gModified || deepIsModified(this);
    }

    public void setModified(boolean modified) {
        if (gModified != modified) {
            gModified = modified;
        }
        // Setting true walks up to the nearest Modifiable ancestor; setting false clears every
        // Modifiable descendant instead.
        deepSetModified(this, modified);

        // Give all action handlers the chance to refresh the state of
        // their actions on the tool bar.
        updateAllActionLists();
    }

    /**
     * Registers this panel and all of its children with the given action coordinator.
     */
    public void registerActions( ActionCoordinator coordinator) {
        // Children that are action handlers register themselves and are not descended into
        // further.
        deepRegisterActions(this, coordinator, true);

        // If this Panel contains a toolbar, then register all of the actions on the toolbar
        if (gToolBar != null && !gToolBar.isRegistered()) {
            gToolBar.setRegistered(true);
            // This recursion re-registers the whole panel with the tool bar's own coordinator, not
            // just the tool bar.
            registerActions(gToolBar.getActionCoordinator());
        }
    }

    /**
     * Unregisters this panel and all of its children with the given action coordinator.
     */
    public void unregisterActions( ActionCoordinator coordinator) {
        deepRegisterActions(this, coordinator, false);

        // If this Panel contains a toolbar, then unregister all of the actions on the toolbar if they originally
        // registered them themselves.
        if (gToolBar != null && gToolBar.isRegistered() && gToolBar.getActionCoordinator() != coordinator) {
            gToolBar.setRegistered(false);
            unregisterActions(gToolBar.getActionCoordinator());
        }
    }

    public void updateAllActionLists() {
        ActionCoordinator.updateAllActionLists(this);
    }

    public void updateActionList() { }

    /**
     * The action name becomes the button's action command, which handlers can use to tell buttons
     * apart.
     */
    static final JButton newButton( String imageFile, String actionName, String toolTip) {
        JButton button = ActionCoordinator.createButton(imageFile, toolTip);
        button.setActionCommand(actionName);
        return button;
    }

    /**
     * The names set here are public constants so other code can find each shift button by name.
     */
    public static void addShiftButtons(ToolBar toolBar) {
        JButton button = null;

        button = toolBar.addRolloverButton(Icons.ICON_UP, "ui-up", CaffeineStrings.EDIT_SHIFTUP);
        button.setName(SHIFTUP);

        button = toolBar.addRolloverButton(Icons.ICON_DOWN, "ui-down", CaffeineStrings.EDIT_SHIFTDOWN);
        button.setName(SHIFTDOWN);

        button = toolBar.addRolloverButton(Icons.ICON_LEFT, "ui-left", CaffeineStrings.EDIT_SHIFTLEFT);
        button.setName(SHIFTLEFT);

        button = toolBar.addRolloverButton(Icons.ICON_RIGHT, "ui-right", CaffeineStrings.EDIT_SHIFTRIGHT);
        button.setName(SHIFTRIGHT);
    }

    /**
     * Adds a tool bar to this panel.
     *
     * @param   placement   The constraint parameter passed when
     *                      calling Container.add(Component,constraint).
     */
    public void addToolBar(JToolBar toolBar, Object placement) {

        // The cast throws ClassCastException unless the tool bar is a ToolBar, and that happens
        // before it is added.
        gToolBar = (ToolBar)toolBar;
        add(toolBar, placement);
    }

    // -------------------------------------------------- //
    // ------ Miscellaneous Package Methods ------------- //
    // -------------------------------------------------- //
    public static void deepSetModified( JComponent component, boolean modified) {
        if (modified) {
            // If the modified state has been switched to true, then we walk
            // up the chain instead of down the chain: we find the nearest
            // Modifiable ancestor of the given component and set its state
            // to true.
            for (Component parent=component.getParent(); parent != null; parent=parent.getParent()) {
                if (parent instanceof Modifiable) {
                    ((Modifiable)parent).setModified(modified);
                    return;
                }
            }
            // When no ancestor is Modifiable, a true value has no effect on anything.
            return;
        }

        int count = component.getComponentCount();

        for (int i=0; i<count; i++) {
            Component subComponent = component.getComponent(i);

            if (subComponent instanceof Modifiable) {
                ((Modifiable)subComponent).setModified(modified);
            } else if (subComponent instanceof JComponent) {
                deepSetModified(((JComponent)subComponent), modified);
            }
        }

    }

    /**
     * Returns true if any of the nested components contained within the given component
     * return true for isModified.
     */
    static boolean deepIsModified( JComponent component ) {

        int count = component.getComponentCount();
        Component subComponent = null;
        boolean isModified = false;

        for ( int i=0; !isModified && i<count; i++ ) {
            subComponent = component.getComponent(i);

            if ( subComponent instanceof Modifiable ) {
                isModified = ((Modifiable)subComponent).isModified();
                if (isModified) return true;
            } else if ( subComponent instanceof JComponent ) {
                isModified = deepIsModified((JComponent)subComponent);
                if (isModified) return true;
            }
        }

        return isModified;
    }

    /**
     * Depth first, in child order; register picks which of the two handler calls is made.
     */
    static void deepRegisterActions( JComponent component, ActionCoordinator coordinator, boolean register ) {

        int count = component.getComponentCount();
        Component subComponent = null;

        for (int i=0; i<count; i++) {
            subComponent = component.getComponent(i);

            if (subComponent instanceof ActionCoordinator.ActionHandler) {
                if (register)
                    ((ActionCoordinator.ActionHandler)subComponent).registerActions(coordinator);
                else
                    ((ActionCoordinator.ActionHandler)subComponent).unregisterActions(coordinator);
            } else if (subComponent instanceof JComponent) {
                deepRegisterActions((JComponent)subComponent, coordinator, register);
            }
        }
    }

    // Keeps a local record of the focus listeners registered on this panel.
    @Override
    public void addFocusListener(FocusListener l) {
        super.addFocusListener(l);
        if (gFocusListeners == null) gFocusListeners = new Vector();
        gFocusListeners.addElement(l);
    }

    @Override
    public void removeFocusListener(FocusListener l) {
        super.removeFocusListener(l);

        // The list is created here so removing before any add does not throw; it is dropped again
        // once empty.
        if (gFocusListeners == null) gFocusListeners = new Vector();
        gFocusListeners.removeElement(l);
        if (gFocusListeners.size() == 0) gFocusListeners = null;
    }
}

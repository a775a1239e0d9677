package com.talrero.caffeine.panel;

import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.pref.PreferenceModel;
import com.talrero.caffeine.pref.PreferenceTreeNode;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 *
 *
 * The adapter class for all Preference Panels.
 *
 * @see PreferencePanel
 */
public class PreferencePanelAdapter
	extends Container
    implements PreferencePanel {

    //**************************************************
    //************* Begin Properties *******************
    //**************************************************

	// ------------------------------------------------ Declare variables

    private PreferenceModel model = null;
    private List actionListeners = new ArrayList();
    private ActionListener saveAction = null;

    private Container view = null;

    private String title = null;
    /**
     * Stays -1 until init runs; getTitle maps -1 or any unknown type to the empty string.
     */
    private byte viewType = -1; //ensure this is set since we will check for this in getTitle()
    private final byte FRAME_TYPE = 0;
    private final byte DIALOG_TYPE = 1;
    private final byte JCOMPONENT_TYPE = 2;

    //**************************************************
    //*************  Begin Methods *********************
    //**************************************************

    /**
     * This constructor assumes that we are adapting from a JComponent.
     */
    public PreferencePanelAdapter(JComponent aPreferenceView, ActionListener aSaveAction) {
        super();

        // Only the JComponent type is ever set here, so getTitle's frame and dialog branches are
        // never reached through this constructor.
        init(aPreferenceView, JCOMPONENT_TYPE, aSaveAction);
    }

    private void init(Container aPreferenceView, byte aPreferenceViewType, ActionListener aSaveAction) {
        setView(aPreferenceView);
        setViewType(aPreferenceViewType);
        setSaveAction(aSaveAction);
    }

    /**
     * Will be called whenever a PrefTreeNode is deselected.
     */
    public void saveData() {
        if (getSaveAction() == null) return;

        // The save action is called with a null event, so it must not read its ActionEvent
        // argument.
        getSaveAction().actionPerformed(null);
    }

    public void setData(PreferenceModel aPreferenceModel) {
        // A null model is ignored and leaves the current one as it is.
        if (aPreferenceModel == null) return;

        if (getModel() != null) {
            //copy the properties into the model
            if (getModel().getProperties() == null) getModel().setProperties(new String[0][0]);

            getModel().getProperties().putAll(aPreferenceModel.getProperties());
        } else {
            // The first model given is kept as the adapter's own model, and later calls copy into
            // it.
            setModel(aPreferenceModel);
        }
    }

    public void setTitle(String aTitle) {
        //we are overriding the title, so don't check the view here
        title = aTitle;
    }

    public void createView() {

        if (getView() == null) {
            //we don't have a view, so make a dummy one
            setView(new JPanel());
        }
    }

    public String getTitle() {
        if (title != null) {
            return title;
        } else {
            switch(getViewType()) {
                case(FRAME_TYPE): return Frame.class.cast(getView()).getTitle();
                case(DIALOG_TYPE): return Dialog.class.cast(getView()).getTitle();
                default: return CaffeineStrings.EMPTY_STRING;
            }
        }
    }

    public void registerComponentsWithListener(ActionListener listener) {
        if (listener == null) return;
        if (getActionListeners() == null) {
            setActionListeners(new ArrayList());
        }
        getActionListeners().add(listener);
    }

    /**
     * Cleanup any resources that can be cleaned up.
     */
    public void cleanup() {}

    /**
     * Returns true if this panel should be shown.  This method might
     * depend on runtime selections made elsewhere in the program.
     *
     * @param    node    The tree node which the program is proposing to
     *                   display.
     */
    public boolean canView(PreferenceTreeNode node) {
       return true;
    }

    /**
     * As the class using this panel for display, which JComponent
     * should be added to the display?  Most likely, the preferred
     * size will be used, but there's at least a remote possibility
     * that the panel has a maximum or instead dynamically sets an
     * always-scroll strategy.
     */
    public JComponent getComponentForLayout() {
        // Requires a view, set by the constructor or createView; without one this throws
        // IllegalStateException.
        if (getView() == null) throw new IllegalStateException();
        if (getView() instanceof JComponent) {
            return JComponent.class.cast(getView());
        } else {
            //the view is not a JComponent, so embed it into a JPanel
            JPanel layoutComponent = new JPanel(new BorderLayout());
            layoutComponent.setPreferredSize(getView().getPreferredSize());
            layoutComponent.add(getView(), BorderLayout.CENTER);
            return layoutComponent;
        }
    }


    /**
     * Return the location of the help file for this component.
     */
    public String getHelpFile() {
        return null;
    }

    private PreferenceModel getModel() {
        return model;
    }

    private void setModel(PreferenceModel model) {
        this.model = model;
    }

    private List getActionListeners() {
        return actionListeners;
    }

    private void setActionListeners(List actionListeners) {
        this.actionListeners = actionListeners;
    }

    /**
     * @return the saveAction
     */
    private ActionListener getSaveAction() {
        return saveAction;
    }

    /**
     * @param saveAction the saveAction to set
     */
    private void setSaveAction(ActionListener saveAction) {
        this.saveAction = saveAction;
    }

    private Container getView() {
        return view;
    }

    private void setView(Container view) {
        this.view = view;
    }

    /**
     * @return the viewType
     */
    private byte getViewType() {
        return viewType;
    }

    /**
     * @param viewType the viewType to set
     */
    private void setViewType(byte viewType) {
        this.viewType = viewType;
    }
}

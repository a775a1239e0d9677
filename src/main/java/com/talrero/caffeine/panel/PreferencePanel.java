package com.talrero.caffeine.panel;

import com.talrero.caffeine.pref.PreferenceModel;
import com.talrero.caffeine.pref.PreferenceTreeNode;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 *
 * The reader API for all preference panels.
 */
public interface PreferencePanel {

    // ------------- Data Methods ------------- //

    /**
     * Set or initialize the data associated with the PrefTreeNode.
     * This will be the PrefTreeNode that this panel is being shown.
     *
     */
    void setData(PreferenceModel aPreferenceModel);

    /**
     * Will be called whenever a PrefTreeNode is deselected.
     *
     */
    void saveData();


    // ------------- View Methods ------------- //

    /**
     * The framework calls this method to create a view for this
     * PreferencePanel.
     *
     */
    void createView();

    /**
     * @return String
     *
     */
    String getTitle();

    /**
     * Register any components that we want to listen for changes with
     * the model.  For example: instead of handling a property
     * change on a Check Box, the Preference Panel writer
     * can register the Check Box with the instance of the
     * ActionListener that this method is being called with.
     */
    void registerComponentsWithListener(ActionListener aActionListener);

    /**
     * Cleanup any resources that can be cleaned up.
     *
     */
    void cleanup();

    // ---- Layout Methods ---- //

    /**
     * Returns true if this panel should be shown.  This method might
     * depend on runtime selections made elsewhere in the program.
     *
     * @param    node    The tree node which the program is proposing to
     *                   display.
     */
    boolean canView(PreferenceTreeNode node);

    /**
     * As the class using this panel for display, which JComponent
     * should be added to the display?  Most likely, the preferred
     * size will be used, but there's at least a remote possibility
     * that the panel has a maximum or instead dynamically sets an
     * always-scroll strategy.
     *
     */
    JComponent getComponentForLayout();

    /**
     * Return the location of the help file for this component.
     *
     */
    String getHelpFile();
}

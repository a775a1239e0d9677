package com.talrero.caffeine.panel;

import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.pref.CaffeinePreferences;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tabbed panel for Caffeine.
 *
 */
@SuppressWarnings("unchecked")
public class TabbedPanel
    extends JTabbedPane
    implements CaffeinePanel, PropertyChangeListener
{
    
    /**
     * This flag is used to determine whether we want to use the primary
     * Caffeine preference for top or bottom tabs (versus the secondary
     * Caffeine preference for top or bottom tabs).
     */
    private boolean isPrimaryTab;
    
    /**
     * Indicates whether modifications have been made to this tabbed
     * panel.
     */
    private boolean gModified;
    
    /**
     *
     * @param       tabsOnTop       Should this tabbedpane
     *                              be in tab-on-top mode as opposed
     *                              to tab-on-bottom mode?
     */
    public TabbedPanel( boolean tabsOnTop ) {
        this(tabsOnTop, true);
    }
    
    /**
     *
     * @param       tabsOnTop       Should this tabbedpane
     *                              be in tab-on-top mode as opposed
     *                              to tab-on-bottom mode?
     * 
     * @param       isPrimaryTab    This determines whether this is a primary tab
     *                              to be handled by Caffeine preferences.  If this 
     *                              is not a primary tab, the secondary Caffeine
     *                              preference for tabs on top is used.
     */
    public TabbedPanel(boolean tabsOnTop, boolean isPrimaryTab) {
        // The constructor flag only sets the first placement; later changes follow the preference.
        super(tabsOnTop ? JTabbedPane.TOP : JTabbedPane.BOTTOM);
        
        // set up primary tab flag
        this.isPrimaryTab = isPrimaryTab;
        
        // Looks up the newly selected page whenever the selection changes.
        this.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The looked up page is not used, so this listener has no effect.
                JComponent newPage =  (JComponent)getSelectedComponent();
            }
        }
        );
        
        // listen for tab preference changes
        CaffeinePreferences.getInstance().addPropertyChangeListener(this);
    }
    
    /**
     * Set the data in the object...
     *
     * Requires that the IData structure
     * is a flat structure with immediately
     * nested objects implementing CaffeinePanel.
     *
     * The setData method should thus correspond to
     * an IData returned by getData.
     */
    public void setData( Object data ) {
        // Requires an IData; a null argument or any other type throws here.
        IData values = (IData)data;
        
        for ( Enumeration keys=ValuesEmulator.keys(values); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            
			// Each key is matched against the tab titles by locale collation, and a key with no
			// matching tab is skipped.
			Collator coll = Collator.getInstance();
			CollationKey collationKey = coll.getCollationKey(key);
			
			// Now loop through our tabs and check the caption.  If the caption
		    // matches a key from the data source, then set the value on
		    // the respective component.  Otherwise, skip.
		    
		    for(int i=0; i<getTabCount(); i++) {
		    	if(collationKey.compareTo(coll.getCollationKey(getTitleAt(i))) == 0) {
		    	    Object pageN = getComponentAt(i);
		    		if(pageN instanceof CaffeinePanel) {
		    		    CaffeinePanel panel = (CaffeinePanel)pageN;
		    			// Every tab whose title matches gets the value, so tabs with duplicate
		    			// titles all receive the same data.
		    			panel.setData(ValuesEmulator.get(values, key));
		    		}
		    	}
		    }
        }
    }
    
    public Object getData() {
        IData data = IDataFactory.create();
        
        for ( int i=0; i<getTabCount(); i++ ) {
            Object pageN = getComponentAt(i);
            
            if ( (pageN instanceof CaffeinePanel) ) {
                CaffeinePanel panel = (CaffeinePanel)pageN;
                // Keys are tab titles, so with duplicate titles only the last one is kept. Tabs
                // that are not CaffeinePanels are left out.
                ValuesEmulator.put(data, getTitleAt(i), panel.getData());
            }
        }
        
        return data;
    }
    
    /**
     * Register all of the actions of this component and all of its
     * children with the given action coordinator.
     *
     */
    public void registerActions( ActionCoordinator coordinator) {
        DefaultPanel.deepRegisterActions(this, coordinator, true);
    }
    
    /**
     * Unregister all of the actions of this component and all of its
     * children.
     */
    public void unregisterActions( ActionCoordinator coordinator) {
        DefaultPanel.deepRegisterActions(this, coordinator, false);
    }
    
    public void updateAllActionLists() {
        ActionCoordinator.updateAllActionLists(this);
    }
    
    public void updateActionList() { }
    
    public JComponent getComponentForLayout() { return this; }
    
    public boolean isModified() {
        return gModified || DefaultPanel.deepIsModified(this);
    }
    
    /**
     * Set the modified state of a tabbed pane.
     */
    public void setModified( boolean modified ) {
        // Unlike DefaultPanel, the action lists are not refreshed here.
        gModified = modified;
        
        DefaultPanel.deepSetModified(this, modified);
    }
    
    /**
     * Releases any resources that can be released.
     */
    public void cleanup() {
        // Should be called before the pane is discarded, so the preference listener is removed.
        removeAll();
        
        // stop listening for tab preference change events
        CaffeinePreferences.getInstance().removePropertyChangeListener(this);
    }
    
    /**
     * Invoked when a property changes.
     */
    public void propertyChange(PropertyChangeEvent evt) {		
        evt.getSource();
        String propName = evt.getPropertyName();
        
        // change is from the primary tabs?
        if (propName.equals(
                "ui.appearance.primaryTabsOnTop"
                ) && this.isPrimaryTab) {
            this.setTabPlacement(
                    CaffeinePreferences.getInstance().isPrimaryTabsOnTop()
                    ? JTabbedPane.TOP
                    : JTabbedPane.BOTTOM
                    );
            return;
        }
        
        // change is from secondary tabs?
        if (propName.equals(
                "ui.appearance.secondaryTabsOnTop"
                ) && !this.isPrimaryTab) {
            this.setTabPlacement(
                    CaffeinePreferences.getInstance().isSecondaryTabsOnTop()
                    ? JTabbedPane.TOP
                    : JTabbedPane.BOTTOM
                    );
            return;
        }
    }
    
    /**
     * Does this tabbed pane contain a tab with the given title?
     *
     * @param       title           The tab title.
     */
    public boolean containsTabTitled (String title) {
        // Title match here is an exact string match, unlike the collation match used in setData.
        return this.indexOfTab(title) != -1;
    }
}

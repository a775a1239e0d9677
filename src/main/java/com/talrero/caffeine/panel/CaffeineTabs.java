/*
 * Tabbed pane that always installs CaffeineKunststoffTabbedPaneUI and offers a popup menu taken
 * from a holder given at construction. updateUI sets that UI, so the casts in getUI and
 * getCustomUI hold. The constructor registers the popup gesture listener on the pane itself, and
 * installScrollableListener must be called separately to register it on the UI's scrolling tab
 * panel.
 */
package com.talrero.caffeine.panel;

import com.talrero.caffeine.menu.AdjustsLocation;
import com.talrero.caffeine.menu.HasPopupMenuSpec;
import com.talrero.caffeine.menu.PopupMenuGestureRecognizer;
import com.talrero.caffeine.menu.PopupMenuInvoker;
import com.talrero.caffeine.menu.PopupMenuSpec;
import com.talrero.caffeine.plaf.CaffeineKunststoffTabbedPaneUI;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.plaf.TabbedPaneUI;

/**
 * Custom tabs with gestureAdapter.
 */
public class CaffeineTabs extends JTabbedPane
	implements PopupMenuInvoker, AdjustsLocation {

	/**
	 * Supplies the popup menu spec each time a popup is requested.
	 */
	HasPopupMenuSpec popupMenuSpecHolder;

	public CaffeineTabs(HasPopupMenuSpec aPopupMenuSpecHolder) {		
		super();
			
		popupMenuSpecHolder = aPopupMenuSpecHolder;
			
		PopupMenuGestureRecognizer.addListenerTo(this);
	}	
	
	public void installScrollableListener()
	{
		// Registers popup gestures on the UI's scroll tab panel, passing this pane as the invoker.
		PopupMenuGestureRecognizer.addListenerTo(getScrollTabPanel(), this);
	}
	
	public JComponent getScrollTabPanel()
	{
		return getCustomUI().getScrollTabPanel();
	}
	
	private CaffeineKunststoffTabbedPaneUI getCustomUI()
	{
		return (CaffeineKunststoffTabbedPaneUI)getUI();
	}
	/**
	 * Scrolls the tab strip so that the given tab is visible.
	 * @param aTabIdx index of the tab
	 */
	public void scrollTabToMakeVisible( int aTabIdx )
	{
		getCustomUI().scrollTabToMakeVisible( aTabIdx );
	}

	/**
	 * @see PopupMenuInvoker#getPopupMenuSpec()
	 */
	public PopupMenuSpec getPopupMenuSpec() {
		return popupMenuSpecHolder.getPopupMenuSpec();
	}

	/**
	 * @see PopupMenuInvoker#preShowPopup(Point)
	 */
	public void preShowPopup(Point aLocation) {
		// does nothing here.
	}

	/**
	 * @see PopupMenuInvoker#postShowPopup()
	 */
	public void postShowPopup() {
		// does nothing here.
	}
		
	/**
	 * @see JTabbedPane#getUI()
	 */
	public TabbedPaneUI getUI() {
		// The cast requires that ui is a CaffeineKunststoffTabbedPaneUI, which updateUI ensures.
		return (CaffeineKunststoffTabbedPaneUI)ui;
	}
	
	/**
	 * @see JTabbedPane#updateUI()
	 */
	public void updateUI() {
		// Replaces the look-and-feel's tab UI with the custom one on every UI update.
		this.setUI(new CaffeineKunststoffTabbedPaneUI());
	}

	public int getXAdjustment()
	{
		// Horizontal adjustment comes from the custom UI.
		return getCustomUI().getXAdjustment();
	}
}

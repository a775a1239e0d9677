package com.talrero.caffeine.plaf;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane UI delegate of the Caffeine look and feel. It highlights the tab under the mouse and
 * gives access to the tab rectangles and, in the scrolling tab layout, to the panel that holds the
 * tabs.
 */
public class CaffeineKunststoffTabbedPaneUI extends BasicTabbedPaneUI
{
	private TabbedPaneHighlighter highlighter;

	public static ComponentUI createUI(JComponent c)
	{
		return new CaffeineKunststoffTabbedPaneUI();
	}

	protected void installListeners()
	{
		super.installListeners();
		// A new highlighter is made each time the UI is installed, and uninstallListeners removes
		// it. A replaced UI then leaves no listener on the pane.
		highlighter = new TabbedPaneHighlighter(this);
		tabPane.addMouseMotionListener(highlighter);
	}

	protected void uninstallListeners()
	{
		tabPane.removeMouseMotionListener(highlighter);
		// Our listener is removed before the superclass clears tabPane's listeners.
		highlighter = null;
		super.uninstallListeners();
	}

	/**
	 * The bounds of each tab, in the coordinates of the component that holds the tabs.
	 */
	public Rectangle[] getRects()
	{
		// The live array that BasicTabbedPaneUI fills on layout, not a copy. It is valid only
		// after layout.
		return rects;
	}

	/**
	 * The panel holding the tabs in the scrolling tab layout, or null in the wrapping layout.
	 */
	public JComponent getScrollTabPanel()
	{
		JViewport viewport = getTabViewport();
		if (viewport == null)
		{
			return null;
		}
		// The viewport's view is the panel the tabs are painted on.
		return (JComponent) viewport.getView();
	}

	/**
	 * Scrolls the tabs so that the given tab is in view; does nothing in the wrapping layout.
	 */
	public void scrollTabToMakeVisible(int aTabIdx)
	{
		JComponent tabPanel = getScrollTabPanel();
		// Indexes outside the tab bounds laid out so far are ignored.
		if (tabPanel == null || aTabIdx < 0 || aTabIdx >= rects.length)
		{
			return;
		}
		// Passed a copy, because scrollRectToVisible may move the rectangle it is given.
		tabPanel.scrollRectToVisible(new Rectangle(rects[aTabIdx]));
	}

	/**
	 * How far the panel holding the tabs is moved right within the tabbed pane, so a point on
	 * that panel can be placed on the tabbed pane. 0 in the wrapping layout.
	 */
	public int getXAdjustment()
	{
		JComponent tabPanel = getScrollTabPanel();
		if (tabPanel == null)
		{
			return 0;
		}
		// The panel's origin is placed on the pane. If the viewport starts 10 pixels in and is
		// scrolled 40, this is -30, and a tab at x 100 shows at 70.
		return SwingUtilities.convertPoint(tabPanel, 0, 0, tabPane).x;
	}

	private JViewport getTabViewport()
	{
		if (tabPane == null)
		{
			return null;
		}
		for (int i = 0; i < tabPane.getComponentCount(); i++)
		{
			Component child = tabPane.getComponent(i);
			// The scrolling layout adds its tab viewport to the tabbed pane as a UI resource,
			// unlike the viewports inside tab pages.
			if (child instanceof JViewport && child instanceof UIResource)
			{
				return (JViewport) child;
			}
		}
		return null;
	}
}

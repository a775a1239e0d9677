package com.talrero.caffeine.plaf;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JTabbedPane;

/**
 * This class is hooked into a JTabbedPane and informed when the mouse moves over a tab.
 */
public abstract class TabbedPaneMouseOverListener implements MouseMotionListener
{
	/**
	 * Supplies the tab rectangles checked against each mouse position.
	 */
	private CaffeineKunststoffTabbedPaneUI tabbedPaneUI;
	/**
	 * The tab last highlighted; null means no tab is highlighted.
	 */
	private Rectangle falseFocusedTabRect;
	/**
	 * Last mouse move; null before the first move, in which case getCurrentTabRect returns null.
	 */
	private MouseEvent event;

	public TabbedPaneMouseOverListener(CaffeineKunststoffTabbedPaneUI ui)
	{
		setTabbedPaneUI(ui);
	} // ctor

	public abstract void mouseOverActionPerformed(MouseEvent e);

	/*
	 *  
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e)
	{} // mouseDragged

	/*
	 *  (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e)
	{
		// The event must be stored first; getCurrentTabRect reads it rather than taking a
		// parameter.
		setEvent(e);
		fireListenerAction();
	} // mouseMoved

	private void fireListenerAction()
	{ // only work with JTabbedPane
		MouseEvent event = getEvent();
		// Ignores moves from any other component, since only a JTabbedPane is repainted below.
		if (!(event.getSource() instanceof JTabbedPane)) return;

		// get JTabbedPane (source), current rectangle and focused rectangle
		JTabbedPane tabbedPane = (JTabbedPane) event.getSource();
		Rectangle currentTabRect = getCurrentTabRect();
		Rectangle falseFocusedTabRect = getFalseFocusedTabRect();

		// perform action
		if (currentTabRect == null)
		{ // mouse is not on a tab anymore reset focus
			// Repaints only once on leaving the tabs, not on every move off them.
			if (getFalseFocusedTabRect() != null)
			{
				tabbedPane.repaint();
				setFalseFocusedTabRect(null);
			} // if we have focused tab
		} // if mouse is not on tab
		else if (falseFocusedTabRect == null)
		{
			// Entering a tab from outside needs no repaint, since nothing is highlighted yet.
			mouseOverActionPerformed(event);
			setFalseFocusedTabRect(currentTabRect);
		} // falseFocus is null
		else if (!falseFocusedTabRect.equals(currentTabRect))
		{ // mouse has invaded new tab
			// Repaint first to clear the old highlight, then draw on the new tab.
			tabbedPane.repaint();
			mouseOverActionPerformed(event);
			setFalseFocusedTabRect(currentTabRect);
		} // focused and current differ
	} // fireListerAction

	/**
	 * Returns a copy of the tab rectangle under the last mouse point, or null if none; the first
	 * matching tab wins.
	 */
	public synchronized Rectangle getCurrentTabRect()
	{
		Rectangle currentTabRect = null;
		MouseEvent mouseEvent = getEvent();
		if (mouseEvent == null) return null;
		Point currentMousePoint = mouseEvent.getPoint();
		Rectangle[] tabRects = getTabbedPaneUI().getRects();
		for (int i = 0; i < tabRects.length; i++)
		{
			// Copied so that storing it as the highlighted tab does not share the UI's own
			// rectangle.
			Rectangle rect = new Rectangle(tabRects[i].x, tabRects[i].y, tabRects[i].width, tabRects[i].height);
			if (rect.contains(currentMousePoint))
			{
				currentTabRect = rect;
				break;
			} // point within tab?
		} // for all tabs
		return currentTabRect;
	} // getCurrentTabRect

	public CaffeineKunststoffTabbedPaneUI getTabbedPaneUI()
	{
		return tabbedPaneUI;
	}

	private void setTabbedPaneUI(CaffeineKunststoffTabbedPaneUI tabbedPaneUI)
	{
		this.tabbedPaneUI = tabbedPaneUI;
	}

	private MouseEvent getEvent()
	{
		return event;
	}

	private void setEvent(MouseEvent event)
	{
		this.event = event;
	}

	private void setFalseFocusedTabRect(Rectangle aRectangle)
	{
		this.falseFocusedTabRect = aRectangle;
	}

	private Rectangle getFalseFocusedTabRect()
	{
		return falseFocusedTabRect;
	}
}

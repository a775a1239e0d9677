package com.talrero.caffeine.table;

import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * This is a horrible hack to deal with the fact that setting a current row (
 * and by virtue current cell) will not work as we need it if you just go to
 * the first element of the table and pretned it worked.  We must listen to 
 * the scroll bar, and once the scrollbar events are all out of the way, do the
 * concerted (or lack of) scrolling then.
 */
public class CurrentRowListener implements AdjustmentListener {
	private JScrollBar gScrollbar;
	private Runnable gRunnable;
	private int gRow;
	private JTable gTable;
	/**
	 * Constructor
	 */
	public CurrentRowListener(
		JScrollBar scrollbar,
		int row,
		JTable table) {
			gScrollbar = scrollbar;
			gRow = row;
			gTable = table;
		}
	/**
	 * Removes this listener again, scrolls the stored row into view and
	 * schedules the runnable.
	 */
	public void adjustmentValueChanged(AdjustmentEvent anAdjustmentEvent){
		// Removed at the first adjustment, so a listener acts only once; install again for
		// another scroll. Removed before scrolling, whose own adjustment would come back here.
		uninstall(); // Just once
		// Column 0 is enough for vertical scrolling, since only the row's position matters.
		Rectangle rect = gTable.getCellRect(gRow, 0, true);
		gTable.scrollRectToVisible( rect );
		// The runnable is queued to run after the scroll bar's pending events; if none was set
		// this passes null to invokeLater.
		SwingUtilities.invokeLater( getRunnable() );
	}
	/**
	 * Add this listener to the scroll bar.
	 */
	public void install(){
		getScrollBar().addAdjustmentListener( this );
	}
	/**
	 * Remove the listener
	 */
	private void uninstall(){
		getScrollBar().removeAdjustmentListener( this );
	}
	/**
	 * Return the scroll bar which triggers the callbacks.
	 */
	private JScrollBar getScrollBar(){
		return gScrollbar;
	}
	/**
	 * Set the runnable which gets called after we know the scroll bar has
	 * set its desired setting.
	 */
	public void setRunnable(Runnable aRunnable){
		gRunnable = aRunnable;
	}
	/**
	 * Get the runnable which was set in setRunnable.
	 */
	private Runnable getRunnable(){
		return gRunnable;
	}
}

package com.talrero.caffeine.table;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * An AdjustmentListener useful to maximize the scroll amount.  
 *
 * <p>
 *
 * Use it as follows,<br>
 * <br>
 * <code>MaxAdjustmentListener mal = new MaxAdjustmentListener 
 * (myScrollPane.getVerticalScrollBar());</code>
 * <code>mal.install();</code>
 *
 * @see javax.swing.JScrollBar
 */
public class MaxAdjustmentListener
implements AdjustmentListener
{

	/**
	 * The scroll bar that is moved to its maximum on the first adjustment.
	 */
	private JScrollBar gScrollbar;

	/**
	 * Optional task run on the event thread after the scroll has been applied.
	 */
	private Runnable gRunnable;

	// ---------------------------------------------------------------------

	public MaxAdjustmentListener( JScrollBar scrollbar )
	{
		gScrollbar = scrollbar;
	}

	// ---------------------------------------------------------------------

	/**
	 * @see AdjustmentListener#adjustmentValueChanged(AdjustmentEvent)
	 * @param anAdjustmentEvent
	 */
	public void adjustmentValueChanged( AdjustmentEvent anAdjustmentEvent )
	{
		// only the first adjustment is handled: removed before setValue, whose own adjustment
		// would otherwise come back here and schedule the runnable a second time
		uninstall();
		// Jumps straight to the maximum, whatever the value carried by the event.
		int maximumValue = getScrollBar().getMaximum();
		getScrollBar().setValue( maximumValue );
		// lets the provider of the Runnable continue its tasks once the
		// scroll has been applied
		if ( getRunnable() != null )
			SwingUtilities.invokeLater( getRunnable() );
	}

	// ---------------------------------------------------------------------

	public void install()
	{
		// Must be called after setRunnable for the runnable to take effect on the first
		// adjustment.
		getScrollBar().addAdjustmentListener( this );
	}

	// ---------------------------------------------------------------------

	private void uninstall()
	{
		getScrollBar().removeAdjustmentListener( this );
	}

	// ---------------------------------------------------------------------

	private JScrollBar getScrollBar() {return this.gScrollbar;}

	// ---------------------------------------------------------------------

	public void setRunnable( Runnable aRunnable)
	{
		this.gRunnable = aRunnable;
	}

	// ---------------------------------------------------------------------

	private Runnable getRunnable() {return this.gRunnable;}
}

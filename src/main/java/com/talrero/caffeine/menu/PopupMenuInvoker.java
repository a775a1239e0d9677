package com.talrero.caffeine.menu;

import java.awt.Point;

/**
 * Interface PopupMenuInvoker
 */
public interface PopupMenuInvoker extends HasPopupMenuSpec
{
	/**
	 * Gives this PopupMenuInvoker a chance to tinker w/ invoker, if it wishes.
	 */
	public void preShowPopup(Point location);
	
	/**
	 * Gives this PopupMenuInvoker a chance to clean up afterwards.
	 */
	public void postShowPopup();

	/**
	 * 
	 * If the PopupMenuInvoker implements this interface, the mouse coordinates
	 * of its popup triggers are multiplied by its scale factor before the popup
	 * is shown.
	 */
	public static interface Scalable
	{
		/**
		 * Multiplier applied to trigger coordinates; 1.0 leaves them unchanged.
		 */
		public double getScaleFactor();
	}
}

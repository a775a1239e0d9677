/*
 * Lets a popup invoker shift its menu sideways; the gesture recognizer adds this offset to the
 * trigger point's x before showing the menu.
 */
package com.talrero.caffeine.menu;

public interface AdjustsLocation
{
	/**
	 * Applied only when the mouse event's source is the invoker itself, not a registered child
	 * component; a negative value shifts the menu left.
	 */
	int getXAdjustment();
}

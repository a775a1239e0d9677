package com.talrero.caffeine.menu;

/**
 * Supplies the popup menu spec for a component.
 */
public interface HasPopupMenuSpec
{
	/**
	 * Gets the popup menu specification
	 * 
	 * @returns the popup menu specification, or null if there is no
	 *          specification
	 */
	public PopupMenuSpec getPopupMenuSpec();
}

package com.talrero.caffeine.menu;

import javax.swing.JComponent;

/**
 * Interface PopupMenuItemSpec.
 */
public interface PopupMenuItemSpec
{
	/**
	 * Returns a Swing component; callers cast the result to JComponent.
	 */
	public Object createPopupMenuItemFor(JComponent anInvoker);

	/**
	 * @return The "name" or "key" of this menu item
	 */
	public String getName();
}

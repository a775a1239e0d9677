package com.talrero.caffeine.menu;

import com.talrero.caffeine.i18n.CaffeineStrings;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * A PopupSeparatorSpec is a A PopupMenuItemSpec that creates a
 * JPopupMenu.Separator for use in pup menus
 */
public class PopupSeparatorSpec implements PopupMenuItemSpec
{
	/**
	 * Every separator shares this name, so removing by that name removes separators.
	 */
	private static final String NAME = CaffeineStrings.MENU_SEPARATOR;

	public Object createPopupMenuItemFor(JComponent anInvoker)
	{
		// A new separator is built on every call, so menus never share one.
		return new JPopupMenu.Separator();
	}
	
	public String getName()
	{
		return NAME;
	}
}

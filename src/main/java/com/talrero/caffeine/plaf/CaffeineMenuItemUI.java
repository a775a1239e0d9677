package com.talrero.caffeine.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Menu item UI delegate of the Caffeine look and feel.
 */
public class CaffeineMenuItemUI extends BasicMenuItemUI {

	/**
	 * Each menu item gets a new delegate, so no state is shared.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new CaffeineMenuItemUI();
	}
}

/*
 * Popup menu UI that behaves like BasicPopupMenuUI, with a new instance for each component.
 */
package com.talrero.caffeine.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

public class CaffeinePopupMenuUI extends BasicPopupMenuUI {

	public static ComponentUI createUI(JComponent x) {
		return new CaffeinePopupMenuUI();
	}
}

package com.talrero.caffeine.plaf;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 * Combo box UI delegate of the Caffeine look and feel.
 */
public class CaffeineComboBoxUI extends MetalComboBoxUI {

	public static ComponentUI createUI(JComponent c) {
		// Swing calls this through the UI manager to make one delegate per combo box.
		return new CaffeineComboBoxUI((JComboBox) c);
	}

	/**
	 * Public no-argument constructor, kept beside the factory method.
	 */
	public CaffeineComboBoxUI() {
		super();
	}

	/**
	 * The combo box is installed later, through installUI.
	 */
	public CaffeineComboBoxUI(JComboBox aComboBox) {
		super();
	}
}

/*
 * Metal-based split-pane UI that draws no divider border, turns off F6 and F8 in the pane, and
 * keeps a horizontal drag from ending within 12 pixels of the right edge.
 */
package com.talrero.caffeine.plaf;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalSplitPaneUI;

public class CaffeineSplitPaneUI extends MetalSplitPaneUI {
	private static MetalLookAndFeel metalLAF = new MetalLookAndFeel();
	
	JComponent thisThingsJComponent;
	
	static {
		metalLAF.getDefaults();
	}
	
	public static ComponentUI createUI(JComponent x) {
	  return new CaffeineSplitPaneUI();
	}
		
	protected int getDividerBorderSize() {
		return 0;
	}
	
	protected void installKeyboardActions() {
		super.installKeyboardActions();
		// Must come after super, which installs the default bindings; mapping a key to none, which
		// has no action, overrides its binding for this pane.
		splitPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");
		splitPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "none");
	}	
	
	protected void finishDraggingTo(int location) {
		if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
			// Example: a width of 400 gives a max of 388, so a drop at 395 ends at 388, while a
			// drop at 200 stays at 200.
			int max = splitPane.getSize().width - 12;
			if (location >= max) {
				super.finishDraggingTo(max);
			} else {
				super.finishDraggingTo(location);
			}
		} else {
			super.finishDraggingTo(location);
		}
	}
}

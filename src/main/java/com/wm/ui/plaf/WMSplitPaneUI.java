/*
 * A Metal-based split pane UI whose divider has no border and whose F6 and F8 shortcuts do
 * nothing.
 */
package com.wm.ui.plaf;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalSplitPaneUI;

public class WMSplitPaneUI extends MetalSplitPaneUI 
{
	public static ComponentUI createUI(JComponent splitPane) 
	{
		return new WMSplitPaneUI();
	}

	protected int getDividerBorderSize()
	{
		return 0;
	}

	protected void installKeyboardActions() {

		super.installKeyboardActions();
		
		// Disable the split pane's F8 and F6 key bindings
		splitPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( "F8" ), "none" );
		// These overrides must follow the super call, which is what installs the original
		// bindings.
		splitPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( "F6" ), "none" );
	}
};

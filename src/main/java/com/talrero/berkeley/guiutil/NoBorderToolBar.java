package com.talrero.berkeley.guiutil;

import com.talrero.berkeley.util.Constants;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JToolBar;

/** This class makes the toolbars more Windows like. */
public class NoBorderToolBar extends JToolBar {
	public NoBorderToolBar() {
	}

	public JButton add(Action action) {
		return add(action, true);
	}
	
	public JButton add(Action action, boolean noButtonBorder) {
		JButton button = super.add(action);
		if (noButtonBorder)
			makeBorderless(button);

		
		//These settings for "Alignment" improve the alignment of buttons
		//on each toolbar.
		button.setAlignmentX(0.5f);
		button.setAlignmentY(0.5f);

		
		Object icon = action.getValue(Action.SMALL_ICON);
		
		// Text is removed only when an icon exists, so an action without an icon keeps its label.
		if (!Constants.TOOLBARS_SHOW_TEXT )
			if (icon != null)
				button.setText(null);
		if (!Constants.TOOLBARS_SHOW_ICON )
			button.setIcon(null);
		
		Object desc = action.getValue(Action.SHORT_DESCRIPTION);
		if (desc != null)
			button.setToolTipText(desc.toString());
				
		repaint();
		
		return button;
	}

	/** Replaces the button's default border with an etched border. */
	protected JButton makeBorderless(JButton button) {
		button.setBorder (BorderFactory.createEtchedBorder ());

		return button;
	}
	
}

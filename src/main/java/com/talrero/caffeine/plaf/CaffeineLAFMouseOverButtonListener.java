package com.talrero.caffeine.plaf;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * Marks a button as rolled over while the mouse is on it, so the button paints its mouse-over
 * state. One listener may serve many buttons: it acts on the button the event comes from.
 */
public class CaffeineLAFMouseOverButtonListener extends MouseAdapter {

	private AbstractButton button;

	public CaffeineLAFMouseOverButtonListener(AbstractButton aButton) {
		button = aButton;
	}

	public void mouseEntered(MouseEvent e) {
		setRollover(e, true);
	}

	public void mouseExited(MouseEvent e) {
		setRollover(e, false);
	}

	private void setRollover(MouseEvent e, boolean rollover) {
		// An event from a component that is not a button falls back to the button given at
		// construction.
		AbstractButton source = (e.getSource() instanceof AbstractButton) ? (AbstractButton) e.getSource() : button;
		// A disabled button shows no mouse-over state.
		if (source.isEnabled() || !rollover) {
			// Turning rollover off is always allowed, so a button disabled while the mouse is on
			// it loses its mouse-over look.
			source.getModel().setRollover(rollover);
			source.repaint();
		}
	}
}

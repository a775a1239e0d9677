package com.talrero.berkeley.guiutil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 * Timer listener that puts a label's earlier text back when it fires; reportErrorInLabel uses it
 * as a one-shot reset.
 */
class EraseLabelListener implements ActionListener {
	String _orig;
	JLabel _label;

	/**
	 * The constructor
	 * @param label the JLabel to erase
	 * @param orig  text to replace the label
	 */
	public EraseLabelListener(JLabel label, String orig) {
		_orig = orig;
		// The label and text are stored as given; the text is applied on each timer event.
		_label = label;
	}

	/**
	 * The method that does the text replace
	 */
	public void actionPerformed(ActionEvent event) {
		_label.setText(_orig);
	}
}

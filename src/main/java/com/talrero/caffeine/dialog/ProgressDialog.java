/*
 * Shows a dialog with a progress bar above a status label and a single close button. The caller
 * can drive the bar through setMinimum, setMaximum and setValue. In continuous mode, a
 * 50-millisecond Swing timer bounces the value up and down instead. The dialog is its own
 * ActionListener: events from buttons go to one registered listener and timer ticks advance the
 * bar. stop halts the timer and disposes the window.
 */
package com.talrero.caffeine.dialog;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.utils.CaffeineUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class ProgressDialog extends Dialog implements ActionListener {

	private static final String STOP_BUTTON = CaffeineStrings.BUTTON_CLOSE;
	/**
	 * Passed to the base constructor, so the dialog offers only the close button.
	 */
	private static String[] DEFAULT_BUTTONS = { STOP_BUTTON };
	/**
	 * Current sweep direction in continuous mode, either FORWARD or BACKWARD.
	 */
	private int gDirection = 0;
	private static final int FORWARD = 0;
	private static final int BACKWARD = 1;
	private long gMillisToDecideToPopup = 100;
	private boolean gContinuous = false;

	private JProgressBar gProgressBar;
	private JLabel gMessage;
	private Timer gTimer;
	private ActionListener gActionListener;

	public ProgressDialog(JFrame parent, String title, boolean modal,
		String statusString) {
		super(parent, title, modal, DEFAULT_BUTTONS, null);
		JPanel bodyPanel = new JPanel(new GridBagLayout());
		gProgressBar = new JProgressBar();
		gMessage = CaffeineUtils.createLabel(statusString);
		GridBagConstraints gbc = setGridBagConstraints(0);
		((GridBagLayout) bodyPanel.getLayout()).setConstraints(gProgressBar, gbc);
		bodyPanel.add(gProgressBar);

		gbc = setGridBagConstraints(1);
		((GridBagLayout) bodyPanel.getLayout()).setConstraints(gMessage, gbc);
		bodyPanel.add(gMessage);
		super.setBody(bodyPanel);
	}

	/**
	 * Builds constraints for one full-width row in column 0; row 0 holds the bar and row 1 the
	 * message.
	 */
	private static GridBagConstraints setGridBagConstraints(int yPos) {

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = yPos;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.weightx = 1.0;
		return gbc;
	}

	public void setStatusMessage(String message) {
		gMessage.setText(message);
	}

	/**
	 * Only a change of value acts, so repeated calls with true never start a second timer. true
	 * creates a fresh 50 ms timer that calls actionPerformed here; false stops it and drops the
	 * reference.
	 */
	public void setContinuous(boolean value) {
		if (value != gContinuous) {
			gContinuous = value;
			if (gContinuous) {
				gTimer = new Timer(50, this);
				gTimer.start();
			} else if (gTimer != null) {
				gTimer.stop();
				gTimer=null;
			}
		}
	}

	/**
	 * Keeps only one listener; a later call replaces the earlier one.
	 */
	public void addActionListener(ActionListener listener) {
		gActionListener = listener;
	}

	public void setMinimum(int x){
		gProgressBar.setMinimum(x);
	}
	public void setMaximum(int x){
		gProgressBar.setMaximum(x);
	}
	public void setValue(int x){
		gProgressBar.setValue(x);
	}
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// Events from a button go to the registered listener, if any; timer ticks move the bar
		// only while continuous mode is still on.
		if (e.getSource() instanceof JButton) {
			if (gActionListener != null) {
				gActionListener.actionPerformed(e);
			}
		} else if (e.getSource() instanceof Timer) {
			if(gContinuous) {
				fillProgressBar();
			}
		}
	}
	private void fillProgressBar() {
		// Turns back at the maximum and at values of 0 or below. With the bar's default range of 0
		// to 100, the value climbs from 0 to 100 and falls back, each sweep taking 100 ticks,
		// about 5 seconds at 50 ms per tick.
		if (gProgressBar.getValue() == gProgressBar.getMaximum()) {
			gDirection = BACKWARD;
		} else if (gProgressBar.getValue() <= 0) {
			gDirection = FORWARD;
		}
		if (gDirection == FORWARD) {
			gProgressBar.setValue(gProgressBar.getValue()+1);
		} else {
			gProgressBar.setValue(gProgressBar.getValue() - 1);
		}
	}
	/**
	 * Works with or without a running timer; the dialog is then hidden and disposed, releasing its
	 * window resources.
	 */
	public void stop() {
		if (gTimer != null) {
			gTimer.stop();
		}
		gTimer = null;
		setVisible(false);
		dispose();
	}

	public static void main(String[] args) {
		
		ApplicationMediator app = ApplicationMediator.create();
		try {
			ProgressDialog dialog = new ProgressDialog(null, "Hello", true, "Message");
			// The listener stops the dialog when the close button fires; quit in the finally block
			// ends the application whether or not showing the dialog threw.
			dialog.addActionListener(new ActionListener() {
				/* (non-Javadoc)
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				public void actionPerformed(ActionEvent e) {
					dialog.stop();
				}
			});
			dialog.setContinuous(true);
			System.out.println(dialog.showDialog());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			app.quit(0);
		}
	}
}

/*
 * Builds a borderless window holding the splash image in a raised bevel, centred on the screen.
 */
package com.talrero.caffeine.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * A borderless window showing the application's splash image, centred on the screen.
 */
public class SplashScreen extends JWindow {

	public SplashScreen(ImageIcon splashImageIcon) {
		JLabel imageLabel = new JLabel(splashImageIcon);
		imageLabel.setBorder(BorderFactory.createRaisedBevelBorder());
		getContentPane().add(imageLabel, BorderLayout.CENTER);
		// Packing first gives the window its size, which the centring needs. Example: 1920 wide
		// screen, 600 wide window, x is 660.
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = getSize();
		setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	}
}

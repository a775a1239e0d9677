/*
 * Shows a thumbnail of the file selected in a JFileChooser and, on a mouse press, opens a modal
 * dialog with the full-size image. When the chooser's selected file changes, the file is stored;
 * if the component is showing, the image is reloaded and repainted, otherwise loading waits until
 * paintComponent finds no thumbnail. Pressing the popup's label disposes the dialog.
 */
package com.talrero.berkeley.guiutil;

import com.talrero.berkeley.util.BerkeleyUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** This class implements the internals of the image preview
	that is used in the <code>ImagePreviewChooser</code>. */
public class ImagePreview extends JComponent
	implements PropertyChangeListener {

	/**
	 * Holds the full image when it is narrow enough, or a copy scaled to IMAGE_WIDTH; it stays
	 * null until a file loads.
	 */
	ImageIcon thumbnail = null;
	File file = null;

	JDialog _popupView;
	/**
	 * One label is reused, and each press adds it to a newly built dialog.
	 */
	JLabel _popupLabel = new JLabel();
	ImageIcon _currentImage;

	static int IMAGE_WIDTH = 145;
	
	public ImagePreview(JFileChooser fc) {

		_popupLabel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		_popupLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				_popupView.dispose();
			}
		});

		// The extra 5 pixels match the minimum left margin that paintComponent keeps.
		setPreferredSize(new Dimension(IMAGE_WIDTH+5, 75));
		fc.addPropertyChangeListener(this);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				_popupLabel.setIcon(_currentImage);
				
				Component win = SwingUtilities.getAncestorOfClass(Window.class,
					ImagePreview.this);
				String title = BerkeleyUtil.msg ("guiutil.imagePreview");

				if (win instanceof Dialog)
					_popupView = new JDialog((Dialog)win,title,true);
				else
					_popupView = new JDialog((Frame)win,title,true);

				_popupView.getContentPane().add(_popupLabel);
				_popupView.pack();
				_popupView.setLocationRelativeTo(ImagePreview.this);
				// The dialog is modal, so this call blocks until a press on the label disposes it.
				_popupView.setVisible(true);
			}
		});
	}

	/** This method loads the selected image if a file is selected, or does
		nothing otherwise. Wide images are scaled down to a thumbnail. */
	public void loadImage() {
		if (file == null) {
			return;
		}

		_currentImage = new ImageIcon(file.getPath());

		// A height of -1 keeps the aspect ratio: a 290x200 image becomes 145x100.
		if (_currentImage.getIconWidth() > IMAGE_WIDTH) 
			thumbnail = new ImageIcon(_currentImage.
				getImage().getScaledInstance(IMAGE_WIDTH,-1,
				Image.SCALE_FAST));

		else
			thumbnail = _currentImage;
	}

	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();

		if (prop.equals("SelectedFileChangedProperty")) {
			file = (File) e.getNewValue();
			if (isShowing()) {
				loadImage();
				repaint();
			}
		}
	}

	public void paintComponent(Graphics g) {
		if (thumbnail == null) {
			loadImage();
		}

		if (thumbnail != null) {
			// The image is centred, but x is held to at least 5 and y to at least 0, so tall
			// images sit at the top.
			int x = getWidth()/2 - thumbnail.getIconWidth()/2;
			int y = getHeight()/2 - thumbnail.getIconHeight()/2;
			
			if (y < 0) {
				y = 0;
			}
			
			if (x < 5) {
				x = 5;
			}
			thumbnail.paintIcon(this, g, x, y);
		}
	}
}

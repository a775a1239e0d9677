package com.talrero.berkeley.guiutil;

import javax.swing.JFileChooser;

/**<p> Where you would normally use a <code>JFileChooser</code>, use
	this class instead. It provides mechanisms to recognize files of type GIF and
	JPEG, and to provide static previews of those types. This class requires that
	the files <code>ImageFilter.java, ImageFileView.java, and ImagePreview.java</code>
	are used.

	@see ImageFilter, ImageFileView, ImagePreview */
public class ImagePreviewChooser extends JFileChooser {
	public ImagePreviewChooser() {
		// The filter, file view and preview are installed together; the preview registers itself
		// for selection changes on this chooser.
		addChoosableFileFilter(new ImageFilter());
		
		setFileView(new ImageFileView());
		// The preview sits beside the file list as the chooser's accessory.
		setAccessory(new ImagePreview(this));
	}	
}

package com.talrero.berkeley.editors;

import com.talrero.berkeley.guiutil.ImagePreviewChooser;

/**
 * SelectImageEditor supports selecting image files as property values.
 * This extends SelectFileEditor to give it image preview capability.
 */

public class SelectImageEditor extends SelectFileEditor {

    /**
     * Same behaviour as SelectFileEditor, except the file chooser shows image previews.
     */
    public SelectImageEditor() {
	// Replace chooser
	setChooser(new ImagePreviewChooser());
    }
}

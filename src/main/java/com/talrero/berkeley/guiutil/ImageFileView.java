package com.talrero.berkeley.guiutil;

import java.io.File;

import javax.swing.filechooser.FileView;

/**
 * The file view of the image chooser: it names the type of the image files it knows and leaves
 * everything else to the look and feel.
 */
public class ImageFileView extends FileView {

  public String getTypeDescription(File f) {
    String extension = ImageFileUtils.getExtension(f);
    if (extension == null) {
      // null leaves the type description to the look and feel.
      return null;
    }
    if (extension.equals("jpeg") || extension.equals("jpg")) {
      return "JPEG Image";
    }
    if (extension.equals("gif")) {
      return "GIF Image";
    }
    if (extension.equals("tiff") || extension.equals("tif")) {
      return "TIFF Image";
    }
    return null;
  }
}

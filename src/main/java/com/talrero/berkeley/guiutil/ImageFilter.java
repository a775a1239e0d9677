package com.talrero.berkeley.guiutil;

import com.talrero.berkeley.util.BerkeleyUtil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A filter class for use with FileChooser dialogs that will
 * restrict them to image file types.
 */
public class ImageFilter extends FileFilter {
  /**
   * Directories are always accepted so the user can navigate into them.
   */
  public boolean accept(File f) {
    if (f.isDirectory()) {
      return true;
    }

    String extension = ImageFileUtils.getExtension(f);
    if (extension != null) {
      // The match is case-sensitive as written, so an extension like "JPG" is rejected unless
      // getExtension lowercases it.
      if (extension.equals("tiff")
        || extension.equals("tif")
        || extension.equals("gif")
        || extension.equals("jpeg")
        || extension.equals("jpg")) {
        return true;
      } else {
        return false;
      }
    }

    return false;
  }

  public String getDescription() {
    return BerkeleyUtil.msg("guiutil.imageFiles");
  }
}

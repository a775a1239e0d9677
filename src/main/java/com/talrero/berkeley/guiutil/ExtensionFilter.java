package com.talrero.berkeley.guiutil;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts the files whose names end with one extension (such as ".xml"), ignoring case, and
 * directories. Serves both the AWT file dialog and the Swing file chooser.
 */
public class ExtensionFilter extends FileFilter implements FilenameFilter {

  private String description;
  private String extension;

  public ExtensionFilter(String description, String extension) {
    this.description = description;
    // Lower-cased once, so accept only needs to lower-case the name.
    this.extension = extension.toLowerCase();
  }

  public boolean accept(File dir, String name) {
    // The FilenameFilter form used by the AWT file dialog.
    return accept(new File(dir, name));
  }

  public boolean accept(File f) {
    // Directories are accepted so the user can browse into them.
    if (f.isDirectory()) {
      return true;
    }
    return f.getName().toLowerCase().endsWith(extension);
  }

  public String getDescription() {
    return description;
  }
}

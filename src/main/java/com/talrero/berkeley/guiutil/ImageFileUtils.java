package com.talrero.berkeley.guiutil;

import java.io.File;

/**
 * File name helpers for the image file chooser.
 */
public class ImageFileUtils {

  /**
   * The lower-case extension of the file's name, without the dot, or null if it has none.
   */
  public static String getExtension(File f) {
    String name = f.getName();
    int dot = name.lastIndexOf('.');
    // dot > 0 means ".profile" has no extension, and a name ending in a dot gives null too.
    if (dot > 0 && dot < name.length() - 1) {
      return name.substring(dot + 1).toLowerCase();
    }
    return null;
  }
}

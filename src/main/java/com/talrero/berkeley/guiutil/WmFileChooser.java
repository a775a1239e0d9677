package com.talrero.berkeley.guiutil;

import java.awt.Component;
import java.awt.im.InputContext;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**<P> This class helps to support language specific components
 *  under windows.  It must be used in lieu of JFileChooser to
 *  ensure that under Windows the dialogs have the same
 *  keyboard as the underlying frame.
 *
 * This issue could become vendor specific.
 */
public class WmFileChooser extends JFileChooser {

   public Component _parent;

   /**
     * Constructs a FileChooser pointing to the user's
     * default directory. This default depends on the
     * operating system. It is typically the "My Documents"
     * folder on Windows, and the users home directory on Unix.
     */
    public WmFileChooser() {
        super();
    }

   public WmFileChooser(Component parent) {
      super();
      _parent = parent;
   }


    /**
     * Constructs a FileChooser using the given currentDirectory
     */
    public WmFileChooser(File currentDirectory) {
        super(currentDirectory);
    }

    public WmFileChooser(File currentDirectory, FileSystemView fsv) {
        super(currentDirectory, fsv);
    }

    /**
     * Constructs a FileChooser using the given FileSystemView
     */
    public WmFileChooser(FileSystemView fsv) {
        super(fsv);
    }


   public WmFileChooser(Component parent,
        String currentDirectoryPath) {
        super(currentDirectoryPath);
        _parent = parent;
   }

    /**
     * Constructs a FileChooser using the given current directory path
     * and FileSystemView
     */
    public WmFileChooser(String currentDirectoryPath, FileSystemView fsv) {
        super(currentDirectoryPath, fsv);
    }


   /**
    * A chooser made without a parent falls back to its own input context.
    */
   public InputContext getInputContext () {
      if (_parent != null)
         return _parent.getInputContext ();
      else
         return super.getInputContext ();
   }

}

package com.talrero.berkeley.guiutil;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.im.InputContext;

import javax.swing.JDialog;

/**<P> This class supports language specific components
 *  under windows.  It must be used in lieu of JDialog to
 *  ensure that under Windows the dialogs have the same
 *  keyboard as the underlying frame.
 *
 * This issue could become vendor specific.
 */
public class WmDialog extends JDialog {


    public WmDialog() {
        super();
    }

    public WmDialog(Dialog owner) {
        super(owner);
    }

    public WmDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    public WmDialog(Dialog owner, String title) {
        super(owner, title);
    }

    public WmDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public WmDialog(Frame owner) {
        super(owner);
    }

    public WmDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public WmDialog(Frame owner, String title) {
        super(owner, title);
    }

    public WmDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }


    /** Return the input context of the owner window, or the dialog's
      * own input context if it has no owner.
      */
    public InputContext getInputContext () {
        // Sharing the owner's input context keeps the dialog on the same keyboard layout as its
        // window.
        Window parent = getOwner();
        if (parent != null)
            return parent.getInputContext();
        else
            return super.getInputContext ();
    }
}

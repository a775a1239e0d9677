package com.talrero.berkeley.guiutil;

import java.awt.Component;
import java.awt.im.InputContext;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 *  <P> This class supports language specific components
 *  under windows.  It must be used in lieu of JOptionPane to
 *  ensure that under Windows the dialogs have the same
 *  keyboard as the underlying frame.
 *
 * This issue could become vendor specific.
 */
public class WmOptionPane extends JOptionPane {

   Component _parent;

    public WmOptionPane() {
        super();
    }

    public WmOptionPane(Object message) {
        super(message);
    }

    public WmOptionPane(Object message, int messageType) {
        super(message,messageType);
    }

    public WmOptionPane(Object message, int messageType, int optionType) {
        super(message,messageType,optionType);
    }


    public WmOptionPane(Object message, int messageType, int optionType, Icon icon) {
        super (message, messageType, optionType, icon);
    }

    public WmOptionPane(Object message, int messageType, int optionType, Icon icon, Object [] options) {
        super(message, messageType, optionType, icon, options);
    }

    public WmOptionPane(Object message, int messageType, int optionType, Icon icon, Object [] options, Object initialValue)
    {
        super(message, messageType, optionType, icon, options, initialValue);
    }

   /**
    * The parent is kept only for its input context; it is not passed to JOptionPane.
    */
   public WmOptionPane(Component parentComponent, Object message, int messageType, int optionType) {
      super (message, messageType, optionType);
      _parent = parentComponent;
   }

   /**
    * Only the constructor taking a parent component sets _parent; all others use the pane's own
    * context.
    */
   public InputContext getInputContext () {
      if (_parent != null)
         return _parent.getInputContext ();
      else
         return super.getInputContext ();
   }

}

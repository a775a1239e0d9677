/*
 * Display-only text area: word-wrapped, not editable, in a fixed-width font, and it never reports
 * being modified.
 */
package com.talrero.caffeine.text;

import com.talrero.caffeine.ApplicationMediator;

public class ReadOnlyTextArea extends CaffeineTextArea {
   public ReadOnlyTextArea() {
      super();
      initialize();
   }

   public ReadOnlyTextArea(String s) {
      super(s);
      initialize();
   }

   private void initialize() {
      setLineWrap(true);
      setEditable(false);
      // A null background makes the area take its parent's color.
      setBackground(null);
      setFont(ApplicationMediator.FONT_FIXEDWIDTH);
      setWrapStyleWord(true);
   }

   /**
    * Ignores the flag, so isModified below keeps returning false.
    */
   public void setModified(boolean flag) {
   }

   public boolean isModified() {
      return false;
   }

}

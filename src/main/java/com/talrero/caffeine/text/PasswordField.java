/*
 * Password field whose two constructors both turn off input method support, with or without
 * initial text.
 */
package com.talrero.caffeine.text;

import javax.swing.JPasswordField;

public class PasswordField extends JPasswordField {
   public PasswordField() {
      super();
      enableInputMethods(false);
   }
   public PasswordField(String text) {
      super(text);
      enableInputMethods(false);
   }
}

/*
 * Plain JTextField whose constructors pass straight to the superclass; setEditable also recolours
 * the field from the look-and-feel defaults.
 */
package com.talrero.caffeine.text;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.Document;

/**
 * text field
 */
public
class ITETextField extends JTextField
{
    public
    ITETextField()
    {
        super();
    }

    public
    ITETextField(Document doc, String text, int columns)
    {
        super(doc, text, columns);
    }

    public
    ITETextField(int columns)
    {
        super(columns);
    }

    public
    ITETextField(String text)
    {
        super(text);
    }

    public
    ITETextField(String text, int columns)
    {
        super(text, columns);
    }

    // make sure editable and gray

    public
    void setEditable(boolean mayEdit)
    {
        super.setEditable(mayEdit);
        // The foreground is the same in both states; only the background switches, to
        // "TextField.background" when editable and "control" when read-only.
        if (mayEdit) {
            this.setForeground(UIManager.getColor("TextField.foreground"));
            this.setBackground(UIManager.getColor("TextField.background"));
        } else {
            this.setForeground(UIManager.getColor("TextField.foreground"));
            // Non-editable fields use the look-and-feel gray "control" colour for the background.
            this.setBackground(UIManager.getColor("control"));
        }
    }
}

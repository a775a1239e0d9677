// Stand-in for the JDK's Windows text field UI delegate, which this JDK does not ship: Swing's
// Basic text field UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

public class WindowsTextFieldUI extends BasicTextFieldUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new WindowsTextFieldUI();
    }
}

// Stand-in for the JDK's Windows text area UI delegate, which this JDK does not ship: Swing's
// Basic text area UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;

public class WindowsTextAreaUI extends BasicTextAreaUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new WindowsTextAreaUI();
    }
}

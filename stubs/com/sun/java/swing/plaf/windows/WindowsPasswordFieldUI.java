// Stand-in for the JDK's Windows password field UI delegate, which this JDK does not ship: Swing's
// Basic password field UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;

public class WindowsPasswordFieldUI extends BasicPasswordFieldUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new WindowsPasswordFieldUI();
    }
}

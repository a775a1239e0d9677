// Stand-in for the JDK's Windows scroll pane UI delegate, which this JDK does not ship: Swing's
// Basic scroll pane UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

public class WindowsScrollPaneUI extends BasicScrollPaneUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new WindowsScrollPaneUI();
    }
}

// Stand-in for the JDK's Windows split pane UI delegate, which this JDK does not ship: Swing's
// Basic split pane UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class WindowsSplitPaneUI extends BasicSplitPaneUI
{
    public WindowsSplitPaneUI()
    {
        super();
    }

    public static ComponentUI createUI(JComponent x)
    {
        return new WindowsSplitPaneUI();
    }
}

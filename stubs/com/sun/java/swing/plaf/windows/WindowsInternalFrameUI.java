// Stand-in for the JDK's Windows internal frame UI delegate, which this JDK does not ship: Swing's
// Metal internal frame UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalInternalFrameUI;

public class WindowsInternalFrameUI extends MetalInternalFrameUI
{
    public WindowsInternalFrameUI(JInternalFrame w)
    {
        super(w);
    }

    public static ComponentUI createUI(JComponent b)
    {
        return new WindowsInternalFrameUI((JInternalFrame) b);
    }
}

// Stand-in for the JDK's Windows icon factory, which this JDK does not ship: hands the internal
// frame title bar icons on to Swing's Metal icon factory.
package com.sun.java.swing.plaf.windows;

import javax.swing.Icon;
import javax.swing.plaf.metal.MetalIconFactory;

public class WindowsIconFactory
{
    private static final int FRAME_ICON_SIZE = 16;

    public static Icon createFrameCloseIcon()
    {
        return MetalIconFactory.getInternalFrameCloseIcon(FRAME_ICON_SIZE);
    }

    public static Icon createFrameIconifyIcon()
    {
        return MetalIconFactory.getInternalFrameMinimizeIcon(FRAME_ICON_SIZE);
    }

    public static Icon createFrameMaximizeIcon()
    {
        return MetalIconFactory.getInternalFrameMaximizeIcon(FRAME_ICON_SIZE);
    }

    /** The "restore" icon a maximized frame shows in place of maximize. */
    public static Icon createFrameMinimizeIcon()
    {
        return MetalIconFactory.getInternalFrameAltMaximizeIcon(FRAME_ICON_SIZE);
    }
}

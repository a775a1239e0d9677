// Stand-in for the JDK's Windows border factory, which this JDK does not ship; the themes name it
// in lazy UI defaults. Hands on to Swing's Metal and Basic borders.
package com.sun.java.swing.plaf.windows;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.metal.MetalBorders;

public class WindowsBorders
{
    public static Border getProgressBarBorder()
    {
        Color shadow = UIManager.getColor("controlShadow");
        return new BorderUIResource.LineBorderUIResource(shadow != null ? shadow : Color.gray, 1);
    }

    public static Border getToolBarBorder()
    {
        return new MetalBorders.ToolBarBorder();
    }

    public static Border getInternalFrameBorder()
    {
        return new MetalBorders.InternalFrameBorder();
    }
}

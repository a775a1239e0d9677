// Stand-in for the Kunststoff look and feel's default theme (com.incors.plaf.kunststoff), which is
// not served by Maven Central: Swing's default Metal theme with plain (not bold) fonts.
package com.incors.plaf.kunststoff;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class KunststoffTheme extends DefaultMetalTheme
{
    private final FontUIResource controlFont = new FontUIResource("Dialog", Font.PLAIN, 12);
    private final FontUIResource titleFont = new FontUIResource("Dialog", Font.BOLD, 12);
    private final FontUIResource smallFont = new FontUIResource("Dialog", Font.PLAIN, 10);

    public String getName()
    {
        return "Default Kunststoff Theme";
    }

    public FontUIResource getControlTextFont()
    {
        return controlFont;
    }

    public FontUIResource getMenuTextFont()
    {
        return controlFont;
    }

    public FontUIResource getSystemTextFont()
    {
        return controlFont;
    }

    public FontUIResource getUserTextFont()
    {
        return controlFont;
    }

    public FontUIResource getWindowTitleFont()
    {
        return titleFont;
    }

    public FontUIResource getSubTextFont()
    {
        return smallFont;
    }
}

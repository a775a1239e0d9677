// Stand-in for the Kunststoff look and feel (com.incors.plaf.kunststoff), which is not served by
// Maven Central: Swing's Metal look and feel that makes the Kunststoff theme the current Metal theme
// when its defaults are built.
package com.incors.plaf.kunststoff;

import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class KunststoffLookAndFeel extends MetalLookAndFeel
{
    public String getID()
    {
        return "Kunststoff";
    }

    public String getName()
    {
        return "Kunststoff";
    }

    public String getDescription()
    {
        return "Look and Feel giving a plastic effect";
    }

    public boolean isNativeLookAndFeel()
    {
        return false;
    }

    public boolean isSupportedLookAndFeel()
    {
        return true;
    }

    protected void createDefaultTheme()
    {
        setCurrentTheme(new KunststoffTheme());
    }

    protected void initClassDefaults(UIDefaults table)
    {
        super.initClassDefaults(table);
        String kunststoffPackageName = "com.incors.plaf.kunststoff.";
        Object[] uiDefaults = {
            "ButtonUI", kunststoffPackageName + "KunststoffButtonUI",
            "ProgressBarUI", kunststoffPackageName + "KunststoffProgressBarUI",
            "ToolBarUI", kunststoffPackageName + "KunststoffToolBarUI",
            "TreeUI", kunststoffPackageName + "KunststoffTreeUI",
        };
        table.putDefaults(uiDefaults);
    }
}

// Stand-in for the JDK's Windows look and feel (com.sun.java.swing.plaf.windows), which this JDK
// does not ship: the class the Caffeine and webMethods look and feels extend, built on Swing's own
// Metal look and feel so that it loads on every platform.
package com.sun.java.swing.plaf.windows;

import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel
{
    public String getName()
    {
        return "Windows";
    }

    public String getID()
    {
        return "Windows";
    }

    public String getDescription()
    {
        return "The Microsoft Windows Look and Feel";
    }

    public boolean isNativeLookAndFeel()
    {
        String osName = System.getProperty("os.name");
        return osName != null && osName.startsWith("Windows");
    }

    public boolean isSupportedLookAndFeel()
    {
        return isNativeLookAndFeel();
    }

    protected void initClassDefaults(UIDefaults table)
    {
        super.initClassDefaults(table);
        String windowsPackageName = "com.sun.java.swing.plaf.windows.";
        // Only these seven delegates are swapped in, so the rest stay Metal, unlike the JDK's
        // Windows look and feel, which replaces nearly all.
        Object[] uiDefaults = {
            "TreeUI", windowsPackageName + "WindowsTreeUI",
            "SplitPaneUI", windowsPackageName + "WindowsSplitPaneUI",
            "TextFieldUI", windowsPackageName + "WindowsTextFieldUI",
            "TextAreaUI", windowsPackageName + "WindowsTextAreaUI",
            "PasswordFieldUI", windowsPackageName + "WindowsPasswordFieldUI",
            "ScrollPaneUI", windowsPackageName + "WindowsScrollPaneUI",
            "InternalFrameUI", windowsPackageName + "WindowsInternalFrameUI",
        };
        table.putDefaults(uiDefaults);
    }
}

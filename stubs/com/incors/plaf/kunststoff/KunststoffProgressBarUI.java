// Stand-in for the Kunststoff progress bar UI delegate (com.incors.plaf.kunststoff), which is not
// served by Maven Central; the Caffeine look and feel names it. Swing's Metal progress bar UI.
package com.incors.plaf.kunststoff;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalProgressBarUI;

public class KunststoffProgressBarUI extends MetalProgressBarUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new KunststoffProgressBarUI();
    }
}

// Stand-in for the Kunststoff tool bar UI delegate (com.incors.plaf.kunststoff), which is not
// served by Maven Central; the Caffeine look and feel names it. Swing's Metal tool bar UI.
package com.incors.plaf.kunststoff;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToolBarUI;

public class KunststoffToolBarUI extends MetalToolBarUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new KunststoffToolBarUI();
    }
}

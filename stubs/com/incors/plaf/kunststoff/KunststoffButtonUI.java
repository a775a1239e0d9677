// Stand-in for the Kunststoff button UI delegate (com.incors.plaf.kunststoff), which is not served
// by Maven Central: Swing's Metal button UI.
package com.incors.plaf.kunststoff;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

public class KunststoffButtonUI extends MetalButtonUI
{
    private static final KunststoffButtonUI buttonUI = new KunststoffButtonUI();

    public static ComponentUI createUI(JComponent c)
    {
        return buttonUI;
    }
}

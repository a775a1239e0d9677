// Stand-in for the Kunststoff tree UI delegate (com.incors.plaf.kunststoff), which is not served by
// Maven Central: Swing's Metal tree UI.
package com.incors.plaf.kunststoff;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTreeUI;

public class KunststoffTreeUI extends MetalTreeUI
{
    public KunststoffTreeUI(JComponent tree)
    {
        super();
    }

    public static ComponentUI createUI(JComponent tree)
    {
        return new KunststoffTreeUI(tree);
    }
}

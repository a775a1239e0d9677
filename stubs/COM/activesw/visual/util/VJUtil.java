// Stand-in for the broker client's visual utilities (COM.activesw.visual.util), which cannot be
// had: the screen size, taken from the AWT toolkit.
package COM.activesw.visual.util;

import java.awt.Dimension;
import java.awt.Toolkit;

public class VJUtil
{
    public static Dimension getScreenSize(Toolkit toolkit)
    {
        if (toolkit == null)
            toolkit = Toolkit.getDefaultToolkit();
        return toolkit.getScreenSize();
    }
}

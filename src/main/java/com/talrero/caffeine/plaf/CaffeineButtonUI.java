/*
 * Supplies one shared Kunststoff-based button UI that adds a mouse-over listener to each button it
 * installs on and removes it on uninstall.
 */
package com.talrero.caffeine.plaf;

import com.incors.plaf.kunststoff.KunststoffButtonUI;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonListener;

public class CaffeineButtonUI extends KunststoffButtonUI {

    /**
     * Every button gets this same instance from createUI, so the listener field below is shared by
     * all of them.
     */
    private static CaffeineButtonUI INSTANCE = new CaffeineButtonUI();

    private CaffeineLAFMouseOverButtonListener mouseOverListener;

    public static ComponentUI createUI(JComponent component) {
       return INSTANCE;
    }

    public void installListeners(AbstractButton button) {
       super.installListeners(button);

       // The listener is built once, around the first button installed, and that same object is
       // then added to every later button.
       if (getMouseOverListener() == null)
          setMouseOverListener(new CaffeineLAFMouseOverButtonListener(button));

       button.addMouseListener(getMouseOverListener());
    }

    public void uninstallListeners(AbstractButton button) {
       super.uninstallListeners(button);

       button.removeMouseListener(getMouseOverListener());
    }

    /**
     * @return Returns the mouseOverListener.
     */
    protected CaffeineLAFMouseOverButtonListener getMouseOverListener() {
       return mouseOverListener;
    }

    private void setMouseOverListener(CaffeineLAFMouseOverButtonListener mouseOverListener) {
       this.mouseOverListener = mouseOverListener;
    }

    protected BasicButtonListener createButtonListener(AbstractButton b) {
       return new BasicButtonListener(b);
    }

}

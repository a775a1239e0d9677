package com.talrero.berkeley.guiutil;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dialogs of the bean tools; they run only where there is a display.
 */
public class GuiUtilTest {

    @BeforeClass
    public static void needsDisplay() {
        // This has to run before GraphicsEnvironment is first asked. That is why it sits in
        // @BeforeClass, ahead of any Swing use.
        if (System.getenv("DISPLAY") != null) {
            System.setProperty("java.awt.headless", "false");
        }
        // On a machine without a display the whole class is skipped instead of failing.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    }

    @Test
    public void showInputDialogReturnsTheEnteredText() throws Exception {
        // Answers the dialog as a user would once it shows: enters text and presses OK.
        Timer answer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The timer fires every 100 ms on the event thread. It finds the dialog by
                // scanning the open windows, since the test holds no reference to it.
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    if (windows[i] instanceof JDialog && windows[i].isShowing()) {
                        // This relies on the option pane being the first component of the dialog's
                        // content pane.
                        JOptionPane pane = (JOptionPane) ((JDialog) windows[i]).getContentPane().getComponent(0);
                        pane.setInputValue("typed");
                        // Setting the value closes the dialog, which ends the modal wait inside
                        // invokeAndWait.
                        pane.setValue(new Integer(JOptionPane.OK_OPTION));
                    }
                }
            }
        });
        answer.start();
        try {
            // Shown from the event thread, as Swing wants: the answer then comes only once the
            // modal dialog runs its own event loop.
            final Object[] entered = new Object[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    entered[0] = GuiUtil.showInputDialog(null, "Title", "Name?", "initial");
                }
            });
            assertEquals("typed", entered[0]);
        } finally {
            // The timer is stopped even when the assert fails, so it cannot touch dialogs opened
            // later.
            answer.stop();
        }
    }
}

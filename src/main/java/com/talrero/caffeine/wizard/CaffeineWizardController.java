/*
 * Translates wizard events into page navigation and button updates for one CaffeineWizardDialog.
 * Button clicks go to the dialog's next, back, finish and cancel hooks. Next and Back also switch
 * the CardLayout card, set the current page id and maintain the dialog's back-order stack. Any
 * other action, text edit, tree selection or item change makes the current page recompute which
 * buttons are enabled.
 */
package com.talrero.caffeine.wizard;

import com.talrero.caffeine.i18n.I18NUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * This class will abstract out the business logic of
 * enabling/disabling buttons and page flipping business logic.
 */
public class CaffeineWizardController extends WindowAdapter
        implements ActionListener, DocumentListener, TreeSelectionListener, ItemListener {

    // store the wizard that we are controlling.
    private CaffeineWizardDialog gWizContainer;

    public CaffeineWizardController(CaffeineWizardDialog wizard) {
        this.gWizContainer = wizard;
    }

    /**
     * Only marks the dialog cancelled and hides it; the dialog's own window listener runs the
     * cancel hook and disposes.
     */
    public void windowClosing(WindowEvent e) {
        gWizContainer.setCancelled(true);
        gWizContainer.setVisible(false);
    }

    public void actionPerformed(ActionEvent e) {

        CaffeineWizardPage page = gWizContainer.getCurrentPage();

        // Help, finish and cancel return before the updateActions step at the end.
        if (e.getSource() == gWizContainer.gHelpButton) {
            page.showHelpFile();
            return;
        }

        if (e.getSource() == gWizContainer.gNextButton) {
            // With the default doNextAction, in a three-page wizard page 0 yields 1 and page 2
            // yields -1, so the wizard stays on the current page.
            int nextPageNum = gWizContainer.doNextAction(gWizContainer.getCurrentPageId());
            if (nextPageNum >= 0) {
                page = (CaffeineWizardPage) gWizContainer.getPagesTable().get(new Integer(nextPageNum));
                // The card name must be built with the same formatNumber call that addPage used,
                // otherwise the layout finds no card.
                gWizContainer.showPage(gWizContainer.getPagePanel(), I18NUtil.formatNumber((page.getPageId())));
                gWizContainer.setCurrentPageId(page.getPageId());

                // Avoid adding the same page a second time
                if (page != (CaffeineWizardPage) gWizContainer.getBackOrderStack().peek()) {
                    gWizContainer.getBackOrderStack().push(page);
                }
                gWizContainer.refreshTitle(page);

            }
        } else if (e.getSource() == gWizContainer.gBackButton) {
            // The hook runs before the stack changes, so it still sees the page being left.
            gWizContainer.doBackAction(gWizContainer.getCurrentPageId());
            if (!gWizContainer.getBackOrderStack().empty()) {
                // Pop drops the current page; the previous page is then on top and becomes current
                // without being removed.
                gWizContainer.getBackOrderStack().pop();
                page = (CaffeineWizardPage) gWizContainer.getBackOrderStack().peek();
                gWizContainer.showPage(gWizContainer.getPagePanel(), I18NUtil.formatNumber(page.getPageId()));
                gWizContainer.setCurrentPageId(page.getPageId());
                gWizContainer.refreshTitle(page);
            }
        } else if (e.getSource() == gWizContainer.gFinishButton) {
            gWizContainer.doFinishActions();
            return;
        } else if (e.getSource() == gWizContainer.gCancelButton) {
            gWizContainer.setCancelled(true);
            gWizContainer.doCancelAction(gWizContainer.getCurrentPageId());
            gWizContainer.setVisible(false);
            gWizContainer.dispose();
            return;
        }

        // see if the button pressed enables or
        // disables the buttons.
        if (page != null) {
            // Runs on the page just shown after Next or Back, or on the current page for events
            // from its own components.
            page.updateActions();

            if (e.getSource() instanceof JTextField) {
                // Enter in a page text field presses the default button, which enableButton
                // switches between Next and Finish.
                gWizContainer.getRootPane().getDefaultButton().doClick();
            }
        }
    }

    /**
     // ************** DocumentListener Methods
     */
    public void changedUpdate(DocumentEvent e) {
        // Each text edit re-evaluates the buttons, so Next can become enabled as soon as a field
        // is filled.
        gWizContainer.getCurrentPage().updateActions();
    }

    public void insertUpdate(DocumentEvent e) {
        gWizContainer.getCurrentPage().updateActions();
    }

    public void removeUpdate(DocumentEvent e) {
        gWizContainer.getCurrentPage().updateActions();
    }

    public void valueChanged(TreeSelectionEvent e) {
        gWizContainer.getCurrentPage().updateActions();
    }

    public void itemStateChanged(ItemEvent e) {
        gWizContainer.getCurrentPage().updateActions();
    }

}

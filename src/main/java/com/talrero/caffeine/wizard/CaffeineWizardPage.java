package com.talrero.caffeine.wizard;

import com.talrero.caffeine.ApplicationMediator;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;

/**
 * A page shown as one card of a CaffeineWizardDialog; its id names the card and keys the dialog's
 * page table.
 */
public abstract class CaffeineWizardPage extends JPanel {

    // the wizard that we belong to.
    protected CaffeineWizardDialog containerWizard;

    // this will be used to select the panel in the
    // CardLayout.
    private int gPageId = -1;

    // the title of the page.
    private String title;

    // url to a help location. this allows a user specific
    // page to show help.
    private String gHelpString;

    public CaffeineWizardPage(CaffeineWizardDialog container, int pageId) {
        containerWizard = container;
        gPageId = pageId;
    }

    public void cleanup() {
        // Listeners are removed while containerWizard is still set, since getController returns
        // null once it is cleared.
        removeListeners(this);
        containerWizard = null;
    }

    public int getPageId() { return gPageId; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public void setHelpString(String fileUrl) { gHelpString = fileUrl; }

    /**
     * Perform all initialization
     */
    public void initialize() {
    }

    /**
     * Enable/disable buttons based onthe current state of the wizard/page.
     */
    public void updateActions() {
        // The Back button is always reset from the stack of visited pages; subclasses set the
        // other buttons.
        if (containerWizard == null) return;

        // To remain in synch with back button
        enableButton(1, containerWizard.canGoBack());
    }

    /**
     * Enables or disables a button. Possible values are:
     * 0) next
     * 1) back
     * 2) cancel
     * 3) finish
     * 4) help
     */
    public void enableButton(int button, boolean enable) {
        if (containerWizard == null) return;

        containerWizard.enableButton(button, enable);
    }

    public CaffeineWizardController getController() {
        if (containerWizard != null)
            return containerWizard.getController();

        return null;
    }

    /**
     * Override to show a specific help page.
     */
    public void showHelpFile() {

        // Shows the page's help string, which is null unless setHelpString was called.
        ApplicationMediator.getInstance().showURLInBrowser(gHelpString);

        return;
    }

    /**
     // ********** Listeners and user data convenience methods.
     */

    protected void addListeners(Container parent) {

        int count = parent.getComponentCount();

        for (int i = 0; i < count; i++) {
            Component subComponent = parent.getComponent(i);

            // Nested containers are walked first, so controls at any depth are wired to the
            // controller.
            if (subComponent instanceof Container)
                addListeners((Container) subComponent);

            // Text fields get both listeners: a document listener for edits and an action listener
            // for Enter.
            if (subComponent instanceof JTextField) {
                ((JTextField) subComponent).getDocument().addDocumentListener(getController());
                ((JTextField) subComponent).addActionListener(getController());
            } else if (subComponent instanceof JTree) {
                ((JTree) subComponent).addTreeSelectionListener(getController());
            } else if (subComponent instanceof AbstractButton) {
                ((AbstractButton) subComponent).addActionListener(getController());
            }
        }
    }

    protected void removeListeners(Container parent) {

        int count = parent.getComponentCount();

        for (int i = 0; i < count; i++) {
            // Must mirror addListeners so each listener that was added is removed.
            Component subComponent = parent.getComponent(i);

            if (subComponent instanceof Container)
                removeListeners((Container) subComponent);

            if (subComponent instanceof JTextField) {
                ((JTextField) subComponent).getDocument().removeDocumentListener(getController());
                ((JTextField) subComponent).removeActionListener(getController());
            } else if (subComponent instanceof JTree) {
                ((JTree) subComponent).removeTreeSelectionListener(getController());
            } else if (subComponent instanceof AbstractButton) {
                ((AbstractButton) subComponent).removeActionListener(getController());
            }
        }
    }


    public void postShow() {

        giveFocusToFirstComponent();
    }


    private void giveFocusToFirstComponent() {
        if (getFirstComponent() == null) return;

        getFirstComponent().requestFocusInWindow();
        // The dialog keeps this component so focus returns to it whenever the window is
        // reactivated.
        containerWizard.setFirstFocus(getFirstComponent());

        containerWizard.repaint();
    }


    protected JComponent getFirstComponent() {
        // by default no component gets the first focus
        return null;
    }
}

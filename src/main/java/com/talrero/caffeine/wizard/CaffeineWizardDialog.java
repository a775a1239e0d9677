package com.talrero.caffeine.wizard;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.im.InputContext;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A sequence of pages where the user enters information.
 * The dialog provides the ability to step through the pages
 * using the next and back buttons. The finish button ends
 * the wizard.
 *
 * The wizard builds its gui using CaffeineWizardPages
 * that are added to the CardLayout. As the user clicks the
 * next and back buttons the card layout is cycled to the
 * next/prev page setup.
 *
 * If using:
 *
 * 1) construct the dialog.
 * 2) call DialogObj.addPage( pageObj );
 * 3) call DialogObj.show().
 *
 * The title of the dialog is the wizard title set with setWizardTitle.
 */
public class CaffeineWizardDialog extends JDialog {
    // the standard buttons that appear on the wizard.
    private JPanel gButtonPanel;
    /**
     * Component that should hold focus whenever the dialog is activated; it is set by the page
     * shown.
     */
    private JComponent gFirstFocus;

    // action commands: 0 next, 1 back, 2 cancel, 3 finish, 4 help
    public JButton gBackButton = createButton(CaffeineStrings.BUTTON_BACK, String.valueOf(1));
    public JButton gNextButton = createButton(CaffeineStrings.BUTTON_NEXT, String.valueOf(0));
    public JButton gFinishButton = createButton(CaffeineStrings.BUTTON_FINISH, String.valueOf(3));
    public JButton gCancelButton = createButton(CaffeineStrings.BUTTON_CANCEL, String.valueOf(2));
    public JButton gHelpButton = createButton(CaffeineStrings.BUTTON_HELP, String.valueOf(4));

    // the page flipping/dynamic layout
    private CardLayout gLayout = new CardLayout();

    // our controller in the MVC stategy
    private CaffeineWizardController gController;

    // the main area of the UI that contains the wizard pages
    private JPanel gPagePanel;

    // keeps track of what page is visible.
    private int gCurrPage = -1;

    // table of all pages in the wizard. each added page is mapped to an int.
    private Hashtable pagesTable = new Hashtable();

    // stack of visited pages that keeps track of back states.
    private Stack backOrderStack = new Stack();

    // cancelled state
    private boolean gIsCancelled = false;

    // the title of this wizard.
    private String wizardTitle = null;

    // used for custom implementation of windowActivated for setting
    // focus, etc.
    private UiWizardWindowListener gWindowListener = null;

    /**
     * Once set, enableButton calls still queued on the event thread do nothing, because the
     * buttons they would touch are null.
     */
    private boolean cleanUpIsCalled = false;

    private class UiWizardWindowListener extends WindowAdapter {

        public void windowClosing(WindowEvent e) {
            // The dialog registers both this listener and the controller, so closing the window
            // runs both windowClosing handlers.
            doCancelAction(gCurrPage);
            gIsCancelled = true;
            setVisible(false);
            dispose();
        }

        public void windowActivated(WindowEvent e) {
            if (gFirstFocus != null) {
                // Focus is requested later on the event thread, once activation has finished; the
                // field is checked again because cleanup may have cleared it meanwhile.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {

                        if (gFirstFocus != null &&
                            !gFirstFocus.hasFocus()) {
                            gFirstFocus.requestFocusInWindow();
                        }
                    }
                });
            }
        }
    }

    /**
     * Constructs an empty 0 x 0 wizard owned by the application's dialog parent.
     */
    public CaffeineWizardDialog() {
        // A size of 0 x 0 expects the caller to size or pack the dialog before it is shown.
        this(ApplicationMediator.getInstance().getParentForDialog(), 0, 0);
    }

    /**
     * Creates a wizard dialog with the specified parent and size.
     * @param owner the Frame that owns this Dialog.
     */
    public CaffeineWizardDialog(Frame owner, int width, int height) {
        super(owner);

        getContentPane().setLayout(new BorderLayout());

        gPagePanel = new JPanel(gLayout);
        gPagePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Pages are shown as CardLayout cards named by their formatted page id.
        getContentPane().add("Center", gPagePanel);

        // make next the default button.
        getRootPane().setDefaultButton(gNextButton);

        gButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        gButtonPanel.add(gCancelButton);
        gButtonPanel.add(gBackButton);
        gButtonPanel.add(gNextButton);
        gButtonPanel.add(gFinishButton);
        gButtonPanel.add(gHelpButton);

        // set the initial state of the buttons. user can set them through
        // the getWizButtons call.
        enableButton(2, true);
        enableButton(4, false);
        enableButton(0, false);
        enableButton(1, false);
        enableButton(3, false);

        getContentPane().add("South", gButtonPanel);

        // create the wizard's controller
        gController = new CaffeineWizardController(this);

        addWindowListener(gController);

        // Only buttons in the button panel get the controller, so other buttons added there later
        // are also wired if they are added before this loop runs.
        Component b[] = getWizButtons();

        for (int i = 0; i < b.length; i++) {
            Component c = b[i];

            if (c instanceof JButton) {
                JButton b2 = (JButton) c;
                b2.addActionListener(gController);
            }
        }

        // finally set up the window
        setModal(true);
        setSize(width, height);
        setLocationRelativeTo(getParent());

        gWindowListener = new UiWizardWindowListener();
        addWindowListener(gWindowListener);
    }


    /**
     * Uses the input context of the dialog parent when there is one.
     */
    public InputContext getInputContext() {

        // Falls back to the dialog's own input context when there is no dialog parent.
        InputContext context = super.getInputContext();
        if (ApplicationMediator.getInstance().getParentForDialog() != null) {
            context = ApplicationMediator.getInstance().getParentForDialog().getInputContext();
        }

        return context;
    }


    /**
     // ************** add pages, get pages, etc.
     */

    /**
     * Add a new page to the dialog. The first page you add is the
     * default one.
     * @param newPage    the page to add.
     */
    public void addPage(CaffeineWizardPage newPage) {
        addPage(newPage, newPage);
    }

    /**
     * Add a new page to the dialog. The first page you add is the
     * default one.
     * @param newPage    the page to add.
     * @param view           the view for the page.
     */
    public void addPage(CaffeineWizardPage newPage, Component view) {
        // The card name must be what showPage is given later; postShow parses it back into an int,
        // so formatNumber must give a form Integer.parseInt can read.
        gPagePanel.add(I18NUtil.formatNumber(newPage.getPageId()), view);

        // put the added page in our hashtable of pages. the wizard will
        // switch between these when user presses next/back buttons
        pagesTable.put(new Integer(newPage.getPageId()), newPage);

        // if this is a first page, then make it the default
        if (gCurrPage == -1) {
            gCurrPage = newPage.getPageId();
            backOrderStack.push(newPage);
            refreshTitle();
        }
    }

    public CaffeineWizardPage getCurrentPage() {
        if (gCurrPage == -1) return null;
        return (CaffeineWizardPage) pagesTable.get(new Integer(gCurrPage));
    }

    public final JPanel getPagePanel() { return gPagePanel; }

    public Hashtable getPagesTable() { return pagesTable; }

    public CaffeineWizardPage getPage(int pageId) {
        if (pageId == -1) return null;
        return (CaffeineWizardPage) pagesTable.get(new Integer(pageId));
    }

    public int getCurrentPageId() {
        return gCurrPage;
    }

    public void setCancelled(boolean cancelled) {
        gIsCancelled = cancelled;
    }

    public void setCurrentPageId(int id) {
        gCurrPage = id;
    }

    /**
     * Determine if we can go back to a previous page (base on stack history)
     */
    public boolean canGoBack() {
        // A size of one means only the first page has been visited.
        return backOrderStack.size() != 1;
    }

    /**
     * Make the finish button the default button.
     */
    public void setFinishAsDefault() {
        getRootPane().setDefaultButton(gFinishButton);
    }


    public Stack getBackOrderStack() {
        return backOrderStack;
    }

    /**
     * Returns a new copy of the buttons that belong to this dialog.
     */
    public Component[] getWizButtons() {

        // After cleanup the panel is null, so callers get null rather than an empty array.
        if (gButtonPanel != null)
            return gButtonPanel.getComponents();

        return null;
    }

    public CaffeineWizardController getController() {
        return gController;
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

        final int bfinal = button;
        final boolean efinal = enable;

        // Queued so the change happens on the event thread even when called from elsewhere; the
        // effect is therefore not visible right away.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if (cleanUpIsCalled() == true) return;
                enableButtonInternal(bfinal, efinal);
            }
        });
    }

    private boolean cleanUpIsCalled() {
        return cleanUpIsCalled;
    }

    private void enableButtonInternal(int button, boolean enable) {

        if (button == 1) {
            gBackButton.setEnabled(enable);
        } else if (button == 0) {
            gNextButton.setEnabled(enable);
            // Enabling Next makes it the default button and disabling it makes Finish the default,
            // so Enter follows whichever can be used.
            setDefaultButton(enable);
        }

        if (button == 3) {
            gFinishButton.setEnabled(enable);
        }

        if (button == 2) {
            gCancelButton.setEnabled(enable);
        }

        if (button == 4) {
            gHelpButton.setEnabled(enable);
        }


    }


    private void setDefaultButton(boolean nextEnabled) {
        if (getRootPane() == null) return;

        if (nextEnabled) {
            getRootPane().setDefaultButton(gNextButton);
        } else {
            getRootPane().setDefaultButton(gFinishButton);
        }
    }

    /**
     * Handles pushing the finish button. The default action
     * is to just dispose() the dialog. Override to specialize
     * this.
     */
    public void doFinishActions() {
        gIsCancelled = false;
        setVisible(false);
        dispose();
    }

    /**
     * Called when user presses next.
     * @param currentPage    the page currently showing.
     * @return the next page to show.
     * @return -1 to remain on the current page.
     */
    public int doNextAction(int currentPage) {
        // The default assumes page ids run from 0 to the page count minus one; with other ids it
        // may return an id that is not in the table.
        if (currentPage == getNumPages() - 1) return -1;
        return currentPage + 1;
    }

    /**
     * Called when user presses back. Override to specialize back
     * functions.
     * @param currentPage    the page currently showing.
     */
    public void doBackAction(int currentPage) {
    }

    // to be overridden by the product specific wizard
    public void doCancelAction(int currentPage) {
        // empty for now
    }

    /**
     * To be overriden
     */
    public void doPostJob() {
    }


    /**
     * If we want to know if somebody cancelled us.
     */
    public boolean isCancelled() {
        return gIsCancelled;
    }

    /**
     * Sets the state of a button.
     * @param buttonId    the id of the button.
     * @param enable      if true then user may press the button.
     */
    public void setButtonState(int buttonId, boolean enable) {

        Component b[] = getWizButtons();

        // ignore sillyness.
        if (b == null) return;

        for (int i = 0; i < b.length; i++) {
            Component c = b[i];

            if (c instanceof JButton) {
                JButton b2 = (JButton) c;
                if (b2.getActionCommand().equals(String.valueOf(buttonId))) {
                    b2.setEnabled(enable);
                    // Whatever button was changed last becomes the default, even when it was
                    // disabled.
                    getRootPane().setDefaultButton(b2);
                }
            }
        }
    }

    /**
     * Firgure out how many pages we have.
     */
    private int getNumPages() {

        return pagesTable.size();
    }

    /**
     // ************** manage prefs, titles, etc.
     */

    /**
     * Sets the title to use for this wizard.
     */
    public void setWizardTitle(String title) {
        wizardTitle = title;
    }

    public void showPage(Container parent, String name) {
        gLayout.show(parent, name);
        postShow(name);
    }

    private void postShow(String name) {
        CaffeineWizardPage page = getPage(name);
        // Throws if no page has this id, so showPage may only name cards added through addPage.
        page.postShow();
    }

    private CaffeineWizardPage getPage(String name) {
        int pageId = Integer.parseInt(name);
        CaffeineWizardPage page = getPage(pageId);
        return page;
    }

    /**
     * Returns the title used for this wizard.
     */
    public String getWizardTitle() {
        return wizardTitle;
    }

    /**
     * Called by CaffeineWizardController when page switches.
     * @param page    the newly switched page.
     */
    protected void refreshTitle(CaffeineWizardPage page) {

        if (page == null) return;

        String fullTitle = getWizardTitle();

        // Every page shows the same wizard title; the page is only checked for null.
        setTitle(fullTitle);
    }

    /**
     * Convenience method for refreshing the title in refreshTitle().
     */
    private void refreshTitle() {
        if (gCurrPage >= 0)
            refreshTitle((CaffeineWizardPage) pagesTable.get(new Integer(gCurrPage)));
    }

    /**
     * Convenience method for creating the standard set of buttons.
     */
    private static JButton createButton(String text) {

        JButton button = new JButton(text);
        // Clicking does not take focus away from the page's fields.
        button.setRequestFocusEnabled(false);
        button.setAlignmentY(0.5f);
        button.setMargin(new Insets(2, 4, 2, 4));
        button.setBorder(button.getBorder());
        button.setEnabled(false);

        return button;
    }

    private static JButton createButton(String text,
                                        String actionCommand) {
        JButton button = createButton(text);
        button.setActionCommand(actionCommand);

        return button;
    }

    public void setFirstFocus(JComponent firstFocus) {
        gFirstFocus = firstFocus;
    }


    public void cleanup() {

        if (gFirstFocus != null) {
            gFirstFocus = null;
        }


        // Each button is taken out of the panel and unhooked from the controller; the fields are
        // left null, so a later cleanup call skips them.
        if (gBackButton != null) {
            gButtonPanel.remove(gBackButton);
            if (gBackButton != null) {
                gBackButton.removeActionListener(gController);
                gBackButton = null;
            }

        }

        if (gNextButton != null) {
            gButtonPanel.remove(gNextButton);
            if (gNextButton != null) {
                gNextButton.removeActionListener(gController);
                gNextButton = null;
            }

        }

        if (gFinishButton != null) {
            gButtonPanel.remove(gFinishButton);
            if (gFinishButton != null) {
                gFinishButton.removeActionListener(gController);
                gFinishButton = null;
            }

        }

        if (gCancelButton != null) {
            gButtonPanel.remove(gCancelButton);
            if (gCancelButton != null) {
                gCancelButton.removeActionListener(gController);
                gCancelButton = null;
            }

        }

        if (gHelpButton != null) {
            gButtonPanel.remove(gHelpButton);
            if (gHelpButton != null) {
                gHelpButton.removeActionListener(gController);
                gHelpButton = null;
            }

        }


        if (gButtonPanel != null) {

            JRootPane rootPane = getRootPane();
            if (rootPane != null) {
                Container contentPane = rootPane.getContentPane();
                if (contentPane != null) {
                    contentPane.remove(gButtonPanel);
                }
            }
            gButtonPanel = null;
        }

        if (gLayout != null) {
            gLayout = null;
        }

        if (gPagePanel != null) {
            JRootPane rootPane = getRootPane();
            if (rootPane != null) {
                Container contentPane = rootPane.getContentPane();
                if (contentPane != null) {
                    contentPane.remove(gPagePanel);
                }
            }
            gPagePanel = null;
        }

        if (pagesTable != null) {

            Enumeration pages = pagesTable.elements();
            while (pages.hasMoreElements()) {
                CaffeineWizardPage page = (CaffeineWizardPage) pages.nextElement();
                // Each page is cleaned while it still holds its wizard, so the page's listener
                // removal can still reach the controller.
                page.cleanup();
            }

            pagesTable = null;

        }

        if (backOrderStack != null) {
            backOrderStack = null;
        }


        if (wizardTitle != null) {
            wizardTitle = null;
        }


        if (gWindowListener != null) {
            removeWindowListener(gWindowListener);
            gWindowListener = null;
        }

        if (gController != null) {
            // The controller is removed last because pages took it from the wizard during their
            // cleanup above.
            removeWindowListener(gController);
            gController = null;
        }

        setCleanupIsCalled(true);

    }

    private void setCleanupIsCalled(boolean cleanUpIsCalled) {
        this.cleanUpIsCalled = cleanUpIsCalled;
    }

    public void dispose() {

        // The root pane is detached before the exit event and super.dispose, so the dialog's
        // content is no longer referenced through it.
        setRootPane(null);

        //simulate a dummy mouse exit event
        long mouse_time = System.currentTimeMillis();
        // A mouse exit is sent so components under the pointer act as if it left before the window
        // goes away.
        MouseEvent mouse_event = new MouseEvent(this, MouseEvent.MOUSE_EXITED, mouse_time, 0, 0, 0, 0, false);
        dispatchEvent(mouse_event);

        super.dispose();

    }

}

/*
 * Shows a modal error dialog with a message, a sorted list of items and an optional note. The user
 * can swap that view for a larger one that adds a details text. The static entry point builds the
 * dialog, sizes its width from the longest line of the main message, shows it and then cleans it
 * up. Building the body stores the list's scroll pane as the summary component. Pressing the
 * detail button while details are set rebuilds the content pane, places that same scroll pane
 * above the details in a split pane, and resizes the window.
 */
package com.talrero.caffeine.dialog;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.text.CaffeineTextArea;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.NonLocalizableConstants;
import com.wm.util.sort.QuickSort;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class ListAndDetailDialog extends Dialog {

    /**
     * Text for the expanded view; when it is null, the detail button falls through to the base
     * dialog's handling.
     */
    private String details;
    private String topMessage;
    private String[] list;
    private String optionalMessage;
    /**
     * Scroll pane holding the message and list, set by createBody and reused as the top half of
     * the split pane in the detail view.
     */
    private JComponent summaryComponent;
    private JComponent mainComponent;

    /**
     * Callers here pass a null body and set it afterwards, because building the body needs this
     * instance to record the summary component.
     */
    public ListAndDetailDialog(JFrame parent, String dialogTitle, boolean isModal, String buttonNames[], JComponent body) {
        super(parent, dialogTitle, isModal, buttonNames, body);
    }
    /**
     * gets the value of the summaryComponent attribute.
     * @return the summaryComponent.
     */
    private JComponent getSummaryComponent() {
        return summaryComponent;
    }

    /**
     * sets the value of the summaryComponent attribute.
     * @param summaryComponent the summaryComponent to set.
     */
    private void setSummaryComponent(JComponent summaryComponent) {
        this.summaryComponent = summaryComponent;
    }
    /**
     * gets the value of the details attribute.
     * @return the details.
     */
    private String getDetails() {
        return details;
    }
    /**
     * sets the value of the details attribute.
     * @param details the details to set.
     */
    private void setDetails(String details) {
        this.details = details;
    }
    /**
     * Uses a null parent, so the mediator supplies the parent and title, with no optional note,
     * error buttons and the error icon; width and height are passed as zero.
     */
    public static int showListAndDetailDialog(String title, String mainMessage, String[] list, String details) {
        return showListAndDetailsDialog(null, title, mainMessage, list, null,
                ERROR_BUTTONS, 0, 0, "OptionPane.errorIcon", details);
    }

    /**
     * The width and type arguments play no part in what is shown: the width comes from the longest
     * line of mainMessage and height goes to showDialog unchanged. cleanup runs after showDialog
     * returns, and showDialog's result is handed back.
     */
    public static int showListAndDetailsDialog(JFrame parent, String title, String mainMessage, String[] list,
            String optionalMessage, String buttonNames[], int width, int height,
            String type, String details) {
        ListAndDetailDialog dialog = createListDialog(parent, title, mainMessage, list,
                optionalMessage, buttonNames, width, height, type, details);
        // For example, a one-line message of 45 characters gives 8 * 45 = 360 pixels, raised to
        // ERROR_WIDTH if smaller and then passed through sizeWidthToScreen.
        int calculatedWidth = ListDialog.calculateDialogWidth(mainMessage);
        int result = dialog.showDialog(calculatedWidth, height);
        dialog.cleanup();
        return result;
    }

    /**
     * Order matters: the dialog must exist before createBody runs, since createBody stores the
     * summary component on it. The body is then installed and the details saved so buttonClicked
     * can test them. A null parent or title is replaced by the mediator's dialog parent or product
     * name.
     */
    private static ListAndDetailDialog createListDialog(JFrame parent, String title, String mainMessage,
            String[] list, String optionalMessage, String buttonNames[], int width, int height,
            String type, String detail) {
        ListAndDetailDialog dialog = new ListAndDetailDialog(
                parent != null ? parent : ApplicationMediator.getInstance().getParentForDialog(),
                title != null ? title : ApplicationMediator.getInstance().getProductName(), true,
                buttonNames, null);
        JComponent body = dialog.createBody(mainMessage, list, optionalMessage, detail);
        dialog.setBody(body);
        dialog.setDetails(detail);
        return dialog;
    }
    /**
     * Only action names that parse as integers are handled; any other name returns early, without
     * recording a click or reaching the base class.
     */
    public void buttonClicked(String actionName) {
        // Overridden to show the detail panel
        try {
            gButtonClicked = Integer.parseInt(actionName);
        } catch (NumberFormatException e) {
            return;
        }
        // The detail button expands the view only when details were given; with null details, and
        // for every other button, the base class handles the click with gButtonClicked already
        // set.
        if (gButtonClicked == BUTTON_DETAIL && getDetails() != null) {
            showBodyWithDetails();
        } else {
            super.buttonClicked(actionName);
        }
    }
    /**
     * Replaces the whole content pane, so the original buttons are dropped and only an OK button
     * remains; the old size is read first because it is the base for the new height.
     */
    private void showBodyWithDetails() {
        Dimension size = getSize();

        JComponent body = createBodyWithDetails();
        getContentPane().removeAll();
        setBody(body);
        String[] button = { STRING_OK};
        getContentPane().add(createButtonPanel(button), BorderLayout.SOUTH);
        // Doubles the current height; once it is taller than the parent (Swing's hidden 0x0 owner
        // frame when the dialog has none) it becomes two-thirds of the screen, as in showDialog.
        int height  = size.height*2;
        // For example, a 300-pixel dialog over a 900-pixel parent grows to 600; over a 500-pixel
        // parent it becomes two-thirds of a 1080-pixel screen, which is 720.
        if (height  > getParent().getHeight()) {
            height = Toolkit.getDefaultToolkit().getScreenSize().height*2/3;
        }
        // The width follows the longest line of the details text and is capped the same way.
        int calculatedWidth = ListDialog.calculateDialogWidth(getDetails());
        // With the sample details in main, the longest line has 45 characters (the tab counts as
        // one), giving 360 pixels before the ERROR_WIDTH floor.
        if (calculatedWidth > getParent().getWidth()) {
            calculatedWidth = Toolkit.getDefaultToolkit().getScreenSize().width*2/3;
        }
        setSize(calculatedWidth, height);
        // Re-centres on the parent after the size change; validate then lays out the new children
        // and repaint redraws over the removed ones.
        setLocationRelativeTo(getParent());
        validate();
        repaint();
        // getDefaultButton returns null unless one has been set, so this line relies on the new
        // button panel having made OK the default.
        getRootPane().getDefaultButton().requestFocusInWindow();
    }
    /**
     * Builds the expanded body: the stored summary scroll pane on top and the wrapped details
     * below, with the error icon beside them.
     */
    private JComponent createBodyWithDetails() {
        new JPanel();

        // Adding this component to the split pane moves it out of its old parent, because a Swing
        // component has only one parent, so the collapsed body loses its list from here on.
        JComponent component = getSummaryComponent();
        // The cast below requires createTextAreaAsLabel to return a CaffeineTextArea, whose
        // getComponentForLayout result, not the text area itself, goes into the split pane;
        // wrapping is on, so long detail lines fold instead of widening the window.
        JTextArea textArea = CaffeineUtils.createTextAreaAsLabel(getDetails());
        textArea.setLineWrap(true);
        textArea.setTabSize(4);
        textArea.setBorder(new EmptyBorder(10, 10, 10, 10));
        JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                component, ((CaffeineTextArea) textArea).getComponentForLayout());
        pane.setBorder(new EmptyBorder(2, 2, 2, 2));
        // resizeWeight 0.2 gives the top pane 20 percent of any extra height, so the details keep
        // most of the space as the window grows.
        pane.setDividerLocation(0.2);
        pane.setResizeWeight(0.2);
        Icon icon = UIManager.getIcon("OptionPane.errorIcon");
        JPanel masterPanel = null;
        {
            // Same two-cell grid as createBody: the icon is fixed at the top left and the split
            // pane fills the rest; weighty 1.0 on the second cell lets it take all vertical space.
            masterPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();

            JLabel image = new JLabel(icon);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(10, 10, 10, 0);
            gbc.weightx = 0.0;
            ((GridBagLayout) masterPanel.getLayout()).setConstraints(image, gbc);
            masterPanel.add(image);

            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(10, 10, 10, 10);
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            ((GridBagLayout) masterPanel.getLayout()).setConstraints(pane, gbc);
            masterPanel.add(pane);
        }
        return masterPanel;
    }
    /**
     * Builds the collapsed body. It always uses the error icon and a plain label for the optional
     * note. It records the scroll pane as the summary component, so it must run on the instance
     * that will show it.
     */
    private JComponent createBody(String mainMessage, String[] list, String optionalMessage, String details) {
        Icon icon = UIManager.getIcon("OptionPane.errorIcon");
        JPanel mainPanelPanel = new JPanel();
        mainPanelPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        // strLength is a rough height estimate: 10 plus 10 per list entry, so four entries give
        // 50. Only when it exceeds WIZARD_HEIGHT does the scroll pane get a fixed preferred size;
        // otherwise it sizes to its content.
        int labelHeight = 10;
        int strLength = labelHeight;

        BorderLayout layout = new BorderLayout();
        mainPanelPanel.setLayout(layout);
        JTextArea textArea = CaffeineUtils.createTextAreaAsLabel(mainMessage);
        // Line wrap is off, so each line of the main message keeps its full width, matching the
        // width computed from its longest line.
        textArea.setLineWrap(false);
        mainPanelPanel.add(textArea, BorderLayout.NORTH);
        JPanel centerPanel = new JPanel();
        centerPanel.setBorder(BorderFactory.createEmptyBorder( 6, 15, 6, 15));
        BoxLayout boxLayout = new BoxLayout(centerPanel, BoxLayout.Y_AXIS);
        centerPanel.setLayout(boxLayout);
        mainPanelPanel.add(centerPanel, BorderLayout.CENTER);
        if (list != null && list.length > 0) {
            // Entries are shown in sorted order, each as its own copiable text row; a null or
            // empty list leaves the centre panel empty.
            String[] sortedList = QuickSort.sort(list);
            for (int i = 0; i < sortedList.length; i++) {
                centerPanel.add(CaffeineUtils.copiableText(sortedList[i]));
                strLength += labelHeight; 
            }
        }
        if (optionalMessage != null) {
            JLabel bottomLabel = CaffeineUtils.createLabel(optionalMessage);
            mainPanelPanel.add(bottomLabel, BorderLayout.SOUTH);
        }

        // Limit the scroll pane size when the list is too long.
        JScrollPane pane = null;
        pane = new JScrollPane(mainPanelPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        if (strLength > NonLocalizableConstants.WIZARD_HEIGHT) {
            pane.setPreferredSize(new Dimension (NonLocalizableConstants.WIZARD_WIDTH, NonLocalizableConstants.WIZARD_HEIGHT));
        }
        JPanel masterPanel = null;
        masterPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel image = new JLabel(icon);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(10, 10, 10, 0);
        gbc.weightx = 0.0;
        ((GridBagLayout) masterPanel.getLayout()).setConstraints(image, gbc);
        masterPanel.add(image);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        ((GridBagLayout) masterPanel.getLayout()).setConstraints(pane, gbc);
        masterPanel.add(pane);

        // The scroll pane, not masterPanel, is stored, so the detail view reuses the message and
        // list without the icon.
        setSummaryComponent(pane);
        return masterPanel;
    }
    /**
     * Manual demo: a list with a repeated entry plus two-line details under a heading; clicking
     * the detail button shows the split view.
     */
    public static void main(String[] args) {
        ApplicationMediator.create();
        String mainMessage = "Could not copy the following elements:";
        String[] list = {
                "Default/intfA:service",
                "Default/intfA:service",
                "Default/intfA:service2",
                "Default/intfA:service3"
        };

        String details = "CaffeineErrors:\n" +
        		"\tDefault/intfA:service doesn't have read acl.\n"+
        		"\tDefault/intfA:service2 doesn't have read acl";
        showListAndDetailDialog(null, mainMessage, list, details);
    }
}

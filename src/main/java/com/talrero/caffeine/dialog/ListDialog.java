/*
 * Builds and shows modal dialogs that present a message, a sorted list of items and an optional
 * trailing note, with an optional icon. Sizes come from the text: width from eight pixels per
 * character of the longest message line, height from twenty-five pixels per line plus a fixed
 * buffer. The body is built first and given that size as its minimum. It is then wrapped in a
 * dialog whose parent, title and buttons fall back to the application mediator and the base class
 * defaults. A helper joins a problem text and a reason text into one error message for a list.
 */
package com.talrero.caffeine.dialog;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.NonLocalizableConstants;
import com.wm.util.sort.QuickSort;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class ListDialog extends Dialog {
    /**
     * Pixels per character of the longest line when estimating width.
     */
    public static final int DEFAULT_WIDTH_MULTIPLIER = 8;
    /**
     * Pixels per counted line; the buffer below is added once on top.
     */
    public static final int DEFAULT_HEIGHT_MULTIPLIER = 25;
    public static final int DEFAULT_HEIGHT_BUFFER = 100;

    public ListDialog(JFrame parent, String dialogTitle, boolean isModal, String buttonNames[], JComponent body) {
        super(parent, dialogTitle, isModal, buttonNames, body);
    }
    public static int showListDialog(String title, String mainMessage, String[] list,
            String optionalMessage, String buttonNames[], String type) {
        int width = calculateDialogWidth(mainMessage);
        int height = calculateDialogHeight(mainMessage, list, optionalMessage);
        return showListDialog(null, title, mainMessage, list, optionalMessage, buttonNames,
                        width, height, type);
    }
    /**
     * list must not be null, since its length is read directly. Example: a one-line message, four
     * items and a one-line note give 25 * (1 + 4 + 1) + 100 = 250 pixels, if getLineCount counts
     * each single-line text as one.
     */
    public static int calculateDialogHeight(String mainMessage, String[] list, String optionalMessage) {
        int height = DEFAULT_HEIGHT_MULTIPLIER * (CaffeineUtils.getLineCount(mainMessage)
                            + list.length + CaffeineUtils.getLineCount(optionalMessage)) + DEFAULT_HEIGHT_BUFFER;
        return height;
    }
    /**
     * The sample message in main is 88 characters on one line, giving 704 pixels; anything below
     * ERROR_WIDTH is raised to it before sizeWidthToScreen adjusts it for the screen.
     */
    public static int calculateDialogWidth(String mainMessage) {
        int messageLength = getMessageLength(mainMessage);
        int width = DEFAULT_WIDTH_MULTIPLIER*messageLength ;
        if (width < ERROR_WIDTH) {
            width = ERROR_WIDTH;
        }
        width = sizeWidthToScreen(width);
        return width;
    }
    /**
     * Returns the character count of the longest line after tokenizing on "\n"; if no lines come
     * back the result is 0, which calculateDialogWidth lifts to ERROR_WIDTH.
     */
    private static int getMessageLength(String message) {
        String[] messageLines = CaffeineUtils.tokenize(message, "\n");
        int finalLength = 0;
        for (int i = 0; i < messageLines.length; i++) {
            String messageLine = messageLines[i];
            int length = messageLine.length();
            if (length > finalLength) {
                finalLength = length;
            }
        }
        return finalLength;
    }
    public static int showListDialog(JFrame parent, String title, String mainMessage, String[] list,
                    String optionalMessage, String buttonNames[], int width,
                    int height, String type) {
        ListDialog dialog = createListDialog(parent, title, mainMessage, list, optionalMessage,
                                    buttonNames, width, height, type);
        // The same width and height used as the body's minimum size are passed to showDialog, and
        // its return value goes back to the caller.
        return dialog.showDialog(width, height);
    }
    public static ListDialog createListDialog(JFrame parent, String title, String mainMessage,
            String[] list, String optionalMessage, String buttonNames[], int width,
            int height, String type) {
        // The body is built before the dialog exists, which works because this createBody is
        // static and keeps no state; null buttonNames fall back to DEFAULT_BUTTONS.
        JComponent body = createBody(mainMessage, list, optionalMessage, type);
        // Records the computed estimate as the body's minimum size, which layout managers that
        // honour minimums will not shrink below.
        body.setMinimumSize(new Dimension(width, height));
        return new ListDialog(
                parent != null ? parent : ApplicationMediator.getInstance().getParentForDialog(),
                title != null ? title : ApplicationMediator.getInstance().getProductName(), true,
                        buttonNames == null ? DEFAULT_BUTTONS : buttonNames, body);
    }
    public static JComponent createBody(String mainMessage, String[] list, String optionalMessage, String type) {
        // A null type gives no icon, and then the scroll pane is returned without the icon
        // grid.
        Icon icon = type != null ? UIManager.getIcon(type) : null;
        JPanel mainPanelPanel = new JPanel();
        mainPanelPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        int labelHeight = 10;
        int strLength = labelHeight;

        BorderLayout layout = new BorderLayout();
        mainPanelPanel.setLayout(layout);
        JTextArea textArea = CaffeineUtils.createTextAreaAsLabel(mainMessage);
        mainPanelPanel.add(textArea, BorderLayout.NORTH);
        JPanel centerPanel = new JPanel();
        centerPanel.setBorder(BorderFactory.createEmptyBorder( 6, 15, 6, 15));
        BoxLayout boxLayout = new BoxLayout(centerPanel, BoxLayout.Y_AXIS);
        centerPanel.setLayout(boxLayout);
        mainPanelPanel.add(centerPanel, BorderLayout.CENTER);
        // Entries are shown sorted, one copiable row each; strLength grows by 10 per entry, so
        // four entries bring it to 50, and the scroll pane is capped only once this passes
        // WIZARD_HEIGHT.
        if (list != null && list.length > 0) {
            String[] sortedList = QuickSort.sort(list);
            for (int i = 0; i < sortedList.length; i++) {
                centerPanel.add(CaffeineUtils.copiableText(sortedList[i]));
                strLength += labelHeight;
            }
        }
        if (optionalMessage != null) {
            // The note is a text area rather than a JLabel, so a note with several lines keeps its
            // line breaks.
            JTextArea bottomLabel = CaffeineUtils.createTextAreaAsLabel(optionalMessage);
            mainPanelPanel.add(bottomLabel, BorderLayout.SOUTH);
        }

        // Limit the scroll pane size when the list is too long.
        JScrollPane pane = new JScrollPane(mainPanelPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        if (strLength > NonLocalizableConstants.WIZARD_HEIGHT) {
            pane.setPreferredSize(new Dimension (NonLocalizableConstants.WIZARD_WIDTH, NonLocalizableConstants.WIZARD_HEIGHT));
        }
        JPanel masterPanel = null;
        // With an icon, the icon sits fixed in the top-left cell and the scroll pane fills the
        // second cell, taking all extra width and height.
        if (icon != null) {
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
        if (masterPanel != null) {
        	return masterPanel;
        }
        return pane;
    }
    /**
     * Manual demo: the same list is shown once without a trailing note and once with one, both
     * without an icon since type is null.
     */
    public static void main(String[] args) {
        ApplicationMediator.create();
        String mainMessage = "Could not copy selected elements. The following elements don't have Read ACL privileges:";
        String[] list = { 
                    "Default/intfA:service",
                    "Default/intfA:service",
                    "Default/intfA:service2",
                    "Default/intfA:service3"
                };
        String optionalMessage = "Do you want to continue?";
        showListDialog(null, mainMessage, list, null, null, null);
        showListDialog(null, mainMessage, list, optionalMessage, null, null);
    }
    /**
     * Show an exhaustive list of the elements for which this happened.
     * @param dialogTitle dialog title (i.e., Error)
     * @param aProblemMsg reason for the error
     * @param aReasonMsg root cause and/or suggested fix
     * @param list the elements
     */
    public static void showErrorForList(String dialogTitle, String aProblemMsg, String aReasonMsg, String[] list) {
        // new StringBuffer throws for a null aProblemMsg; a reason, when present, follows after a
        // blank line.
        StringBuffer reasonBuffer = new StringBuffer(aProblemMsg);
        if (aReasonMsg != null) {
            reasonBuffer.append(CaffeineStrings.NEWLINE);
            reasonBuffer.append(CaffeineStrings.NEWLINE);
            reasonBuffer.append(aReasonMsg);
        } 
        String[] buttonNames = Dialog.OK_BUTTONS;
        // Sizes are derived from the joined text, OK is the only button and the error icon is
        // used; the result of showListDialog is discarded.
        showListDialog(dialogTitle, reasonBuffer.toString(), list, null, buttonNames, "OptionPane.errorIcon");
    }
}

package com.talrero.caffeine.table;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.dialog.Dialog;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.NonStringResourceBundle;
import com.talrero.caffeine.pref.CaffeinePreferences;
import com.talrero.caffeine.text.CaffeineTextArea;
import com.talrero.caffeine.text.ReadOnlyTextArea;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.NonLocalizableConstants;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFrame;

/**
 * This class handles double-click mouse events on tables.
 * <p>A TableDoubleClickListener must be constructed for each table for which
 * you want to support double-click event handling.
 */
public class TableDoubleClickListener extends MouseAdapter {

    /**
     * Stays 0 if the resource lookup below fails.
     */
    private static int TEXT_DIALOG_HEIGHT;

    /**
     * UI constants
     */
    private static final Color DEFAULT_COLOR = Color.black;
    private static final String NULL_STRING = CaffeineStrings.NULL_STRING;
    private static final Color NULL_COLOR = Color.red;

    static {
        try {
            ResourceBundle uiLocaleElements = I18NUtil.getUiLocaleElements();
            TEXT_DIALOG_HEIGHT = ((Integer) uiLocaleElements
                    .getObject(NonStringResourceBundle.KEY_PNLDATAREADER_DIALOG_HEIGHT)).intValue();
        } catch (MissingResourceException mre) {
            // On failure the class still loads, with the default height.
            CaffeineUtils.handleMissingResourceException(mre);
        }
    }

    //
    // Attributes
    //
    private CaffeineTable gTableToListenTo;
    private String gTitle;
    private CaffeinePreferences gConfig = CaffeinePreferences.create();

    //
    // Constructor
    //

    /**
     * Constructs a new TableDoubleClickListener.
     * @param aTable the table to handle double-click events for.
     */
    public TableDoubleClickListener(CaffeineTable aTable) {
        gTableToListenTo = aTable;
    }

    /**
     * Sets the window title for any dialog that is opened to display the contents
     * of the selected field.
     * @param title dialog title
     */
    public void setDialogTitle(String title) {
        gTitle = title;
    }

    /**
     * Handle a mouse pressed event.  This listener will ignore all events that
     * are not a double click.  On a double-click, it will determine which field
     * was clicked on and if it is a String, open the Reader dialog to display
     * its contents.
     * @param aMouseEvent the MouseEvent which has occured.
     */
    public void mousePressed(MouseEvent aMouseEvent) {
        /* Not a double click, so we don't want to handle it - return */
        boolean isDoubleClick = aMouseEvent.getClickCount() >= 2;
        if (!isDoubleClick)
            return;

        Point point = aMouseEvent.getPoint();
        int row = gTableToListenTo.rowAtPoint(point);
        int column = gTableToListenTo.columnAtPoint(point);

        /* Ensure that we are within the bounds of the table */
        if ((row > -1) && (row < gTableToListenTo.getRowCount()) && (column > -1) &&
                (column < gTableToListenTo.getColumnCount())) {
            /* We have a double click on a table field.  Let's get the value of
             * this field. */
            Object value = gTableToListenTo.getValueAt(row, column);

            /* Only look for strings at the moment - we don't want to display
             * images as Strings for example */
            if (value != null) {
                // Values that are not strings are ignored, but a null value is shown, marked as
                // null.
                if (value instanceof String)
                    showTextDialog(gTitle, (String) value);
            } else {
                /* allow user to see null values in same ReaderDialog */
                showTextDialog(gTitle, null);
            }
        }
    }

    private void showTextDialog(String title, String text) {

        JFrame parentFrame;
        // The application's dialog parent is preferred; otherwise the frame containing the table
        // is used.
        if (ApplicationMediator.getInstance() != null)
            parentFrame = ApplicationMediator.getInstance().getParentForDialog();
        else
            parentFrame = getParentFrame();
        Dialog dialog = new Dialog(parentFrame, title, true, Dialog.OK_BUTTONS, null);
        CaffeineTextArea textArea = new ReadOnlyTextArea(text);
        // The fixed-width font depends on this preference key, whatever its name suggests.
        if (gConfig.getBoolean("ui.appearance.flowTabsOnTop"))
            textArea.setFont(ApplicationMediator.FONT_FIXEDWIDTH);
        if (text != null)
            textArea.setForeground(DEFAULT_COLOR);
        else { /* we want the reader to be able to make sure the value is null */
            textArea.setForeground(NULL_COLOR);
            // Null is shown as a red placeholder string so it cannot be confused with an empty
            // string.
            textArea.setText(NULL_STRING);
        }
        dialog.setBody(textArea.getComponentForLayout());
        dialog.setFirstFocus(dialog.getRootPane().getDefaultButton());
        dialog.showDialog(NonLocalizableConstants.DIALOG_WIDTH,
                TEXT_DIALOG_HEIGHT);
    }

    /**
     * Returns the parent frame for this table.  The method is used to ensure the
     * dialog opens in the correct location.
     * @return parent frame
     */
    private JFrame getParentFrame() {
        return DefaultFrame.getJFrame(gTableToListenTo);
    }
}

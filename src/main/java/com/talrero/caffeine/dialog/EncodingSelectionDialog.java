package com.talrero.caffeine.dialog;

import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.NonStringResourceBundle;
import com.talrero.caffeine.panel.DefaultPanel;
import com.talrero.caffeine.text.CaffeineTextField;
import com.talrero.caffeine.text.ReadOnlyTextArea;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.FileUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog to enable choosing of File Encoding. Shows a dialog with a list of
 * character encodings and an editable textfield. User can either make a
 * selection from the list or enter an encoding in the text field and then hit
 * enter. If the text field is not blank, its contents are returned, otherwise
 * the selected encoding string is returned. If cancelled, returns the string
 * EncodingSelectionDialog.CANCEL_ENCODING_SELECTION.
 * 
 */
public class EncodingSelectionDialog extends Dialog
                                     implements DocumentListener
{
    /**
     * Constructor.
     * The title is passed directly instead of looking it up because the action
     * class may wish to display different titles based on the situation in which
     * the action is used.
     *
     * @param parent   The parent frame to use for the dialog
     * @param title    The title of the dialog to be used
     */
    public EncodingSelectionDialog(JFrame parent, String title)
    {

        // The button labels and body are null here; the body is set later by
        // createAndLayoutComponents through setBody.
        super( parent, title, true, null, null);
        createAndLayoutComponents();
        // Added after the components exist and before setData, which changes only the list, so the
        // starting selection survives.
        encodingField.getDocument().addDocumentListener(this);
        encodingList.addMouseListener(new ListMouseAdapter()); //to facilitate double-click selection of encoding

        //initialize dialog with data
        setData();
    }

    /**
     * initialize all the components
     *
     */
    private void createAndLayoutComponents()
    {
        encodingField = new CaffeineTextField();
        encodingList = new JList();
        encodingList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        encodingListSP = new JScrollPane(encodingList);

        DefaultPanel mainPanel = new DefaultPanel();
        ReadOnlyTextArea chooseEncodingLabel =
                             new ReadOnlyTextArea(CaffeineStrings.ENCODING_SELECTION_MSG);

        GridBagLayout gbl = new GridBagLayout();
        mainPanel.setLayout(gbl);

        GridBagConstraints gbc;
        int x = 0, y = 0;
        int anchor = GridBagConstraints.NORTHWEST;
        int fill = GridBagConstraints.HORIZONTAL;
        int gridWidth = 1, gridHeight = 1;
        double weightX = 0.5, weightY = 0;

        gbc = CaffeineUtils.setGridBagConstraints
                (x, y, anchor, fill, weightX, weightY,
                 gridWidth, gridHeight);
        gbl.setConstraints(chooseEncodingLabel, gbc);
        mainPanel.add(chooseEncodingLabel);

        y = 1;
        JLabel fileEncodingsLabel = new JLabel(CaffeineStrings.FILE_ENCODINGS_LABEL);
        gbc = CaffeineUtils.setGridBagConstraints
            (x, y, anchor, fill, weightX, weightY,
             gridWidth, gridHeight);
        gbl.setConstraints(fileEncodingsLabel, gbc);
        mainPanel.add(fileEncodingsLabel);

        y = 2; fill = GridBagConstraints.BOTH; weightX = 1.0; weightY = 1.0;
        gbc = CaffeineUtils.setGridBagConstraints
                (x, y, anchor, fill, weightX, weightY,
                 gridWidth, gridHeight);
        gbl.setConstraints(encodingListSP, gbc);
        mainPanel.add(encodingListSP);


        y = 3; fill = GridBagConstraints.NONE; weightX = 0; weightY = 0;
        JLabel userDefinedFileEncodingLabel =
                    new JLabel(CaffeineStrings.USER_DEFINED_FILE_ENCODING_LABEL);
        gbc = CaffeineUtils.setGridBagConstraints
            (x, y, anchor, fill, weightX, weightY,
             gridWidth, gridHeight);
        gbl.setConstraints(userDefinedFileEncodingLabel, gbc);
        mainPanel.add(userDefinedFileEncodingLabel);

        y = 4; fill = GridBagConstraints.HORIZONTAL; weightX = 0.5;
        gbc = CaffeineUtils.setGridBagConstraints
                (x, y, anchor, fill, weightX, weightY,
                 gridWidth, gridHeight);
        gbl.setConstraints(encodingField, gbc);
        mainPanel.add(encodingField);

        setBody(mainPanel);


        // Tabbing from Cancel goes back to the encoding list.
        getButtonNamed(Dialog.STRING_CANCEL).setNextFocusableComponent(encodingList);

    }

     /**
     * Sets the data for the List group
     *
     *
     */
    private void setData()
    {
        // Index 0 is selected so an OK with an empty text field returns the first encoding.
        encodingList.setListData(FileUtils.getFileEncodings());
        encodingList.setSelectedIndex(0);

    }

    /**
     * Show the dialog and get the selected (or entered) encoding
     *
     * @return String     The selected (or entered) encoding. Returns
     *                       EncodingSelectionDialog.CANCEL_ENCODING_SELECTION
     *                       if dialog was cancelled.
     */
     public String showDialogAndGetEncoding(int dialogWidth, int dialogHeight)
    {

        int buttonClicked = super.showDialog(dialogWidth, dialogHeight);
        // Button 1 is treated as Cancel; any other result is read as a confirmation.
        if(buttonClicked == BUTTON_CANCEL)
            return CANCEL_ENCODING_SELECTION;

        //The dialog is closed; stop clearing the list selection on
        //further changes to the text field.
        encodingField.getDocument().removeDocumentListener(this);

        String userDefinedEncoding = encodingField.getText();
        // Typed text takes precedence over the list selection; only an empty field uses the list.
        if(userDefinedEncoding == null || CaffeineStrings.equals(userDefinedEncoding,""))
        {
            // The list shows display values; getEncodingKey maps the chosen one to the encoding
            // key returned. With no selection this returns null.
            return encodingList.getSelectedValue() != null ?
                    FileUtils.getEncodingKey(
                                    encodingList.getSelectedValue())
                    : null;
        }
        else
            return userDefinedEncoding;
    }

    /**
     * clear the selection in the list
     */
    private void clearListSelection()
    {
        encodingList.clearSelection();
    }

    /**
     * Clears the list selection when the text field changes.
     *
     * @param e document event corresponding to the change in the
     *          field
     */
     @Override
	public void changedUpdate(DocumentEvent e)
    {
        // Any edit of the field clears the list selection, so the list and the field never both
        // hold a choice while the user is typing.
        clearListSelection();

    }

    /**
     * Clears the list selection when text is inserted into the text field.
     *
     * @param e document event corresponding to the change in the
     *          field
     */
     @Override
	public void insertUpdate(DocumentEvent e)
    {
        clearListSelection();
    }

     /**
     * Clears the list selection when text is removed from the text field.
     *
     * @param e document event corresponding to the change in the
     *          field
     */
     @Override
	public void removeUpdate(DocumentEvent e)
    {
        clearListSelection();
    }


    /**
     * static variable for the width of encoding dialog obtained
     * from resource bundle
     */
    public static int WIDTH;

    /**
     * static variable for the height of encoding dialog
     * obtained from resource bundle.
     */
    public static int HEIGHT;

    /**
     * static variable for Cancel Encoding Selection string
     */
    public static String CANCEL_ENCODING_SELECTION = "EncodingSelectionCancelled";

    /**
     * user defined text field for entering encoding
     */
    private CaffeineTextField encodingField;

    /**
     * encoding list to view and select an encoding
     */
    private JList encodingList;

    /**
     * JScrollPane to display the list of encodings
     */
    private JScrollPane encodingListSP;

    /**
     * getting height and width of encoding dialog
     * from resources bundle
     */
    static {
        try {
            ResourceBundle localeElementsBundle = I18NUtil.
                                                    getUiLocaleElements();
           // If the bundle entry is missing, WIDTH and HEIGHT stay 0 after the handler runs.
           WIDTH = ((Integer)localeElementsBundle.getObject(NonStringResourceBundle.KEY_ENCODING_DIALOG_WIDTH)).intValue();
           HEIGHT = ((Integer)localeElementsBundle.getObject(NonStringResourceBundle.KEY_ENCODING_DIALOG_HEIGHT)).intValue();
        }
        catch (MissingResourceException mre) {
            CaffeineUtils.handleMissingResourceException(mre);
        }
    }

    /**
     * class for the mouse adapter for the JList showing file encodings
     */
    private class ListMouseAdapter extends MouseAdapter
    {
        @Override
		public void mouseClicked(MouseEvent e)
        {
            // Only a left double-click counts; a single click just selects.
            if(e.getClickCount() == 2)
            {
                if (SwingUtilities.isLeftMouseButton(e))
                {
                    // Sends the same action as the OK button, so a double-click closes the dialog
                    // as if OK was pressed.
                    ActionEvent commitAction = new ActionEvent(getButtonNamed(Dialog.STRING_OK),
                    e.getID(), Dialog.STRING_OK);
                    actionPerformed(commitAction);
                }
            }
       }
    }
}

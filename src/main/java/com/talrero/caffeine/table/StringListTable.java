package com.talrero.caffeine.table;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.i18n.ValidatorFocusAdapter;
import com.talrero.caffeine.text.CaffeineTextField;
import com.talrero.caffeine.utils.ClipboardItem;
import com.wm.validator.ValidatorFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

/**
 * Displays an enhanced StringList table that allows you to edit multiple
 * strings as a single field.
 */
public class StringListTable extends ToolBarTable {

    //
    // Attributes
    //
    private boolean gDuplicatesAllowed = true;
    /**
     * Read and written only through private accessors, so callers outside this class can change it
     * only from main.
     */
    private boolean gEmptyRowsAllowed = true;
    protected CaffeineTextField textField;
    /**
     * Set by the text field's focus listener when focus moves to a special component;
     * editingStopped then skips validation, and stopEditingWithoutValidation clears it.
     */
    protected boolean doNotValidateDueToSpecialFocusLoss;
    /**
     * Set by the text field's ENTER handler when the text fails validation, so the next
     * editingStopped puts the same row back into edit mode; cleared after that one use.
     */
    private boolean doNotValidateBecauseEnterWasInvalid;

    /**
     * Construct a StringListTable with the specificd validator parameters.
     * This sets the default cell editor for the table to a validated text editor
     * @param aType type per LINFObase_I
     * @param aName name of validator
     * @param aTypeString userType name
     */
    public StringListTable(Integer aType, String aName, String aTypeString) {
        // This constructor does not call initialize(), unlike the no-argument one.
        postInitialize(aType, aName, aTypeString);
        doNotValidateDueToSpecialFocusLoss = false;
        doNotValidateBecauseEnterWasInvalid = false;
    }

    /**
     * Construct a StringListTable
     */
    public StringListTable() {
        initialize();
        postInitialize(null, null, null );
    }

    /**
     * Functionality shared by several StringList constructors
     */
    private void postInitialize(Integer aType, String aName, String aTypeString ) {
        addButtons(false);
        // Removes the table's CTRL+INSERT and CTRL+DELETE bindings (key codes 155 and 127);
        // addButtons runs first, so the removal applies to what it registered.
        unregisterKeyboardAction(KeyStroke.getKeyStroke(155, InputEvent.CTRL_MASK,
                false)); //insert
        unregisterKeyboardAction(KeyStroke.getKeyStroke(127, InputEvent.CTRL_MASK,
                false)); //delete
        // The editor must be installed before the two listener methods below, because both read
        // the default Object editor.
        installDefaultEditor(aType, aName, aTypeString);
        handleFocusLostFromCellEditor();
        addKeyListener();
        installTextFieldListeners();
    }

    /**
     * Install either a validated text cell editor or a standard text cell editor
     * depending on whether validation information was passed in.
     * @param aType type per LINFObase_I; if a validating type, then also an aName and aTypeString
     * @param aName name of validator (if aType is a validating type)
     * @param aTypeString userType name (if aType is a validating type)
     */
    private void installDefaultEditor(Integer aType, String aName, String aTypeString) {
        // A null type and the validator's unknown type both get the plain text editor, and
        // textField then stays null, which turns validation off in editingStopped.
        if ((aType == null) || (aType == ValidatorFactory.VALIDATOR_TYPE_UNKNOWN))
            TextCellEditor.installTextCellEditor(this);
        else
            installValidatingCellEditor(aType, aName, aTypeString);
    }

    /**
     * Install a validating cell editor
     * <br>If this is a special component. That is, not a text or button component,
     * set a flag to indicate to validate the cell upon loss of focus.
     * @param aType type per LINFObase_I
     * @param aName name of validator
     * @param aTypeString userType name
     */
    protected void installValidatingCellEditor(Integer aType, String aName, String aTypeString) {
        textField = new CaffeineTextField(false,
                null, //validator - N/A
                aType, aName, aTypeString, false/*no scrollbars*/);
        // The editor wraps this CaffeineTextField, which is what the later casts of
        // getCellEditorComponent() to CaffeineTextField depend on.
        setDefaultEditor(Object.class, new DefaultCellEditor(textField));
        textField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                Component opposite = e.getOppositeComponent();
                // Recomputed on every focus loss, so the flag reflects only the most recent focus
                // change.
                doNotValidateDueToSpecialFocusLoss =
                        ValidatorFocusAdapter.
                                losingFocusToASpecialComponent(textField, opposite);
            }
        });
    }

    /**
     * Stop editing this cell.
     * <br>If this was a validated cell editor, then validate the cell.  If it was
     * valid, remove the editor.  If it was not valid, leave the cell in edit mode
     * and place the focus back on the cell editor component.
     */
    public void editingStopped(ChangeEvent e) {
        // With no validating field, or with either skip flag set, editing stops without
        // validating; the skip flags are cleared there.
        if ((textField == null) ||
                (doNotValidateDueToSpecialFocusLoss) ||
                (doNotValidateBecauseEnterWasInvalid)) {
            stopEditingWithoutValidation(e);
            return;
        }

        validateTextFieldAndStopEditing(e);
    }

    private void validateTextFieldAndStopEditing(ChangeEvent e) {
        /* Validate the text field */
        boolean textWasValid = textField.validateText();

        // The row is read before super.editingStopped, because that call ends editing and the
        // editing row is no longer reported after it.
        int currentRow = getEditingRow();
        super.editingStopped(e);

        // Invalid text is still committed by the call above; the cell is only reopened so the user
        // can correct it.
        if (!textWasValid)
            reeditInvalidText(currentRow);
    }

    private void reeditInvalidText(final int currentRow) {
        // If the field was not valid, queue a runnable to place it back in edit
        // mode and request focus on the text field.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                editCellAt(currentRow, 0);
                textField.requestFocusInWindow();
            }
        });
    }

    /**
     * Since special components (ie non-text and non-button) do not get validated
     * when focus is lost, the cell will not normally be stopped from editing since
     * we do not validate the code on loss of focus.
     * <p> BUT, if setCellEditor(null) was called, the editingStopped() method will
     * get called during initialization. Therefore, test this case
     * with the datamember doNotValidateDueToSpecialFocusLoss and if true
     * avoid validating the field, but stop editing.
     * <p>Also, test
     * doNotValidateBecauseEnterWasInvalid and if the filed is invalid
     * do not stop editing the field but place it back into edit mode.
     */
    private void stopEditingWithoutValidation(ChangeEvent e) {
        int currentRow = getEditingRow();
        super.editingStopped(e);
        // ENTER already validated and rejected this text, so the row is reopened at once, without
        // a second validation.
        if(doNotValidateBecauseEnterWasInvalid){
             editCellAt(currentRow, 0);
        }
        // Both flags are one-shot and are cleared here whichever one caused the skip.
        doNotValidateDueToSpecialFocusLoss = false;
        doNotValidateBecauseEnterWasInvalid = false;
    }

    /**
     * Add a key listener to the table to trap for the ENTER or TAB key and process
     * them accordingly
     */
    private void addKeyListener() {
        // The cast assumes the default Object editor is a DefaultCellEditor, which both editor
        // choices in installDefaultEditor must provide.
        DefaultCellEditor objectEditor = (DefaultCellEditor) getDefaultEditor(Object.class);
        final Component editorComponent = objectEditor.getComponent();
        addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
                /* Enter key starts edit of next row */
                if (e.getKeyChar() == ('\n')) {
                    e.consume();
                    /* in the case of no rows, let's start a new row */
                    if (getRowCount() == 0) {
                        addRow();
                        return;
                    }
                    /* if on last row then let's start a new row */
                    int currentRow = getSelectedRow();
                    int numRows = getRowCount();
                    // ENTER on any row other than the last does nothing in this table-level
                    // listener.
                    if ((currentRow + 1) == numRows) {
                        addRow();
                        // The editor's visible rectangle is scrolled into view so the new row is
                        // shown.
                        Rectangle rectangle = ((JComponent) editorComponent).getVisibleRect();
                        scrollRectToVisible(rectangle);
                        return;
                    }
                }

                /* Tab key moves focus to next component */
                if (e.getKeyChar() == ('\t')) {
                    transferFocus();
                    return;
                }

                /* Control key combinations should flow through to cell editor */
                if ((e.getModifiers() & KeyEvent.CTRL_MASK) != 0)
                    return;
            }

            public void keyReleased(KeyEvent e) {
            }
        });
    }

    /**
     * Installs a key listener on the text field used for editing the list.
     * The listener checks the state of the text field on keypressed events.
     */
    private void installTextFieldListeners() {
        DefaultCellEditor objectEditor = (DefaultCellEditor) getDefaultEditor(Object.class);
        Component editorComponent = objectEditor.getComponent();
        // Only a JTextField editor gets the ENTER, BACKSPACE and arrow handling below.
        if (!(editorComponent instanceof JTextField))
            return;
        final JTextField textField = (JTextField) editorComponent;
        textField.addKeyListener(new KeyListener() {

            public void keyTyped(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
                /* ENTER key validates the text and, if valid, starts edit of next row */
                if (e.getKeyChar() == ('\n')) {
                    /* reset the flag; it is set again below if the text is invalid,
                      so the cell is put back into edit mode when editing stops */
                    doNotValidateBecauseEnterWasInvalid = false;
                    e.consume();
                    // The cast assumes the validating CaffeineTextField editor; with the plain
                    // text editor the cast may fail.
                    boolean textWasValid =
                            ((CaffeineTextField) getCellEditorComponent()).validateText();
                    if (!textWasValid) {
                        // Editing is not stopped here; the flag takes effect on the next
                        // editingStopped, which reopens this row.
                        doNotValidateBecauseEnterWasInvalid = true;
                    } else {
                        int currentRow = getSelectedRow();
                        int numRows = getRowCount();
                        if ((currentRow + 1) == numRows) {
                            addRow();
                        } else {
                            // The caret position is kept so the next row opens at the same column.
                            // For example, if the caret was at 5 and the next row holds "abc", the
                            // caret goes to 2, because newPosition is the length minus one.
                            final int theOldPos = textField.getCaretPosition();
                            setRowSelectionInterval(currentRow + 1,
                                    currentRow + 1);
                            editCellAt(currentRow + 1, 0);
                            // Deferred so that editCellAt has installed the next row's text before
                            // the caret is placed.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    Rectangle rectangle = getCellRect(currentRow + 1, 0, false);
                                    scrollRectToVisible(rectangle);
                                    String theText = textField.getText();
                                    if (theText.length() < theOldPos) {
                                        int newPosition = theText.length() - 1;
                                        if (newPosition < 0)
                                            newPosition = 0;
                                        textField.setCaretPosition(newPosition);
                                    } else {
                                        textField.setCaretPosition(theOldPos);
                                    }
                                    textField.getCaret().setVisible(true);
                                }
                            });
                        }
                    }
                }
                /* BACKSPACE key when on a blank row deletes the row*/
                if (e.getKeyCode() == 8) {
                    String text = textField.getText();
                    if (text == null || text.length() == 0) {
                        e.consume();
                        int currentRow = getSelectedRow();
                        removeRow2(currentRow);
                        // Runs after the removal, so getSelectedRow() refers to whichever row is
                        // selected once the row has been removed.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                Rectangle rectangle = getCellRect(getSelectedRow(), 0, false);
                                scrollRectToVisible(rectangle);
                                editCellAt(getSelectedRow(), 0);
                                String theText = textField.getText();
                                textField.setCaretPosition(theText.length());
                                textField.getCaret().setVisible(true);
                            }
                        });
                    }
                }
                /* UP ARROW key moves up a list entry if there is a previous entry */
                if (e.getKeyCode() == 38) {
                    // 38 and 40 are the up and down arrow key codes. The selection itself is moved
                    // by the table's own handling of the key; the deferred code only follows
                    // getSelectedRow().
                    editNextRow(-1);
                }
                /* DOWN ARROW key moves down a list entry */
                if (e.getKeyCode() == 40) {
                    editNextRow(1);
                }
            }

            public void keyReleased(KeyEvent e) {
            }

            /*  UP ARROW key moves up a list entry if there is a previous entry
             * <br> DOWN ARROW key moves down a list entry if there is a next entry */
            public void editNextRow(final int upOrDown) {
                final int theOldPos = textField.getCaretPosition();
                // If the caret was at the end of the text, it stays at the end on the new row,
                // whatever the length of that row.
                final boolean wasEnd = theOldPos == textField.getText().length();
                /* Prevent going up off the top of the list, could occur with
                 inconsistent keys pushed */
                if ((getSelectedRow() + upOrDown) < 0)
                    return;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Rectangle rectangle = getCellRect(getSelectedRow(), 0, false);
                        scrollRectToVisible(rectangle);
                        editCellAt(getSelectedRow(), 0);
                        String theText = textField.getText();
                        if (wasEnd)
                            textField.setCaretPosition(theText.length());
                        else if (theText.length() < theOldPos) {
                            textField.setCaretPosition(theText.length());
                        } else {
                            textField.setCaretPosition(theOldPos);
                        }
                        textField.getCaret().setVisible(true);
                    }
                });
            }
        });
    }

    /**
     * Load this StringListTable with the data in aData
     * @param aData array of Strings to put in the table
     * @param aName column name
     */
    public void setData(String aData[], String aName) {
        // A null array is treated as an empty list.
        if (aData == null)
            aData = new String[0];
        gTableModel.setData(aData, aName);
        // Clearing undo history, cancelling any edit and resetting the editing cell makes the
        // loaded data the new baseline, which is then marked unmodified.
        gUndoManager.clear();
        stopCellEditing();
        setCellEditor(null);
        setEditingRow(-1);
        setEditingColumn(-1);
        adjustView();
        setModified(false);
    }

    /**
     * Load this StringListTable with the data in aData
     * @param aData array of Strings
     */
    public void setData(String aData[]) {
        setData(aData, "");
    }

    /**
     * Returns an array of Strings, one for each string in the list
     * @return array of Strings
     */
    public String[] getData() {
        // An empty table returns null, not an empty array.
        if (gTableModel.getRowCount() < 1)
            return null;
        // Any edit in progress is stopped first so its text is included in the result.
        stopCellEditing();
        String[] theData = new String[gTableModel.getRowCount()];
        for (int i = 0; i < gTableModel.getRowCount(); i++)
            theData[i] = (String) gTableModel.getValueAt(i, 0);
        return theData;
    }

    /**
     * Returns a new row appropriate for the data in this table
     * @return Vector with a new entry for each column, in column order
     */
    protected Object createRowData() {
        Vector data = new Vector();
        data.addElement(new String());
        return data;
    }

    /** No column data is obtained with the StringList table, so just return null */
    protected Object createColumnData() {
        return null;
    }

    /**
     * Makes a deep copy of incoming data
     * @param data data to copy
     */
    protected Object cloneData(Object data) {
        if (data instanceof Vector[]) {
            Vector[] oldData = (Vector[]) data;
            Vector[] newData = new Vector[oldData.length];
            for (int j = 0; j < oldData.length; j++) {
                newData[j] = new Vector();
                // Copies only the first element of each row, since a string list has a single
                // column.
                newData[j].addElement(oldData[j].elementAt(0));
            }
            return newData;
        }
        return null;
    }

    /**
     * Returns a DataFlavor to use with clipboard I/O.
     * @return DataFlavor to use
     */
    protected DataFlavor getDataFlavor() {
        return ClipboardItem.createFlavor(String[].class);
    }

    /*
     * Is empty rows allowed in this string list? default is true
     */
    private boolean isEmptyRowsAllowed() {
        return gEmptyRowsAllowed;
    }

    /*
     * Set whether empty rows allowed in this string list
     */
    private void setEmptyRowsAllowed(boolean flag) {
        gEmptyRowsAllowed = flag;
    }

    /*
     * Are duplicates allowed? Default is true
     */
    private boolean getDuplicatesAllowed() {
        return gDuplicatesAllowed;
    }

    /**
     * Set whether duplicate entries allowed in this string list?
     * @param flag true or false
     */
    public void setDuplicatesAllowed(boolean flag) {
        gDuplicatesAllowed = flag;
    }

    /**
     * Returns the array of data to paste.  If duplicates are not allow by the
     * component, the array may be smaller than that which was passed in because
     * duplicates won't be added.
     */
    protected Vector[] getRowsToPaste(Vector[] rowsFromClipboard) {
        Vector[] rowsPasted = null;
        // With duplicates disallowed, clipboard rows that match an existing row under the
        // default-locale Collator are dropped. The result is null if every row matches, and pasted
        // rows are compared only with rows already in the table, not with each other.
        if (getDuplicatesAllowed() == false) {
            //Need to check clipboard against duplicates
            Vector originalData = gTableModel.getDataVector();
            Vector[] originalRows = new Vector[originalData.size()];
            originalData.copyInto(originalRows);
            Vector[] newRowsPasted = null;
            CollationKey pastedKey;
            Collator coll = Collator.getInstance();
            for (int i = 0; i < rowsFromClipboard.length; i++) {
                String rowString;
                boolean found = false;
                rowString = (String) rowsFromClipboard[i].elementAt(0);
                pastedKey = coll.getCollationKey(rowString);
                for (int j = 0; j < originalRows.length; j++) {
                    String originalRowString =
                            (String) originalRows[j].elementAt(0);
                    CollationKey originalKey =
                            coll.getCollationKey(originalRowString);
                    if (pastedKey.compareTo(originalKey) == 0) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    Vector[] tempVec;
                    if (newRowsPasted == null) {
                        tempVec = new Vector[1];
                    } else {
                        // The array grows by one on each kept row, so the cost is quadratic in the
                        // number of rows kept.
                        tempVec = new Vector[newRowsPasted.length + 1];
                        for (int k = 0; k < newRowsPasted.length; k++) {
                            tempVec[k] = newRowsPasted[k];
                        }
                    }
                    tempVec[tempVec.length - 1] = new Vector(1);
                    tempVec[tempVec.length - 1].add(rowsFromClipboard[i].elementAt(0));
                    newRowsPasted = tempVec;
                }
            }
            rowsPasted = newRowsPasted;
        } else {
            // Duplicates allowed, so return full array
            rowsPasted = super.getRowsToPaste(rowsFromClipboard);
        }
        return rowsPasted;
    }

    /**
     * Used for testing the StringListTable control
     */
    public static void main(String[] args) {
        ApplicationMediator app = ApplicationMediator.create();
        app.setProductionBuild(false); //get under program control for test
        app.processArgs(args);
        Icons.create();

        javax.swing.JFrame frame = new javax.swing.JFrame("TblStringList tester");
        frame.getContentPane().setLayout(new BorderLayout());

        StringListTable instance = new StringListTable();

        String[] data = {"The", "lazy", "brown", "fox", "jumped", "over", "the",
                         "quick", "dog."};
        instance.setData(data);
        // Has no effect anywhere in the shown code; the flag is only stored.
        instance.setEmptyRowsAllowed(false);

        frame.getContentPane().add(instance.getComponentForLayout(), BorderLayout.CENTER);
        frame.setSize(300, 100);
        frame.setVisible(true);
    }
}

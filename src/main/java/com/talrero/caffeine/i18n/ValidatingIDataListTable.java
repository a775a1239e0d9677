/*
 * A table whose rows are added and edited through a modal validating form dialog instead of inline
 * cell editors. Each operation copies cell values into an IData keyed by the table's key array,
 * shows the dialog, and writes the returned IData back into the inherited table model. The
 * inherited form and key array are shared by all the methods, and addRow and insertNewRow build
 * both from existing data when no form has been set yet. getData converts the table model back
 * into one IData per row.
 */
package com.talrero.caffeine.i18n;

import com.talrero.caffeine.dialog.ValidatingFormDialog;
import com.talrero.caffeine.form.FormFactory;
import com.talrero.caffeine.form.FormField;
import com.talrero.caffeine.form.FormSchema;
import com.talrero.caffeine.table.IDataListTable;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A custom table to use with ValidatingForms.
 * @see IDataListTable
 */
public class ValidatingIDataListTable extends IDataListTable {

    public ValidatingIDataListTable(FormSchema form)
    {
        // Turns on both the button and edit-on-double-click options of the base table.
        this(form, true, true);
    }

    private  ValidatingIDataListTable(FormSchema form,
                                      boolean hasButton,
                                      boolean editOnDoubleClick)
    {
        super(form, hasButton, editOnDoubleClick);
    }

    protected void editRow(int row)
    {
        // Column i is stored under getgKeys()[i], so the key array must have at least as many
        // entries as the model has columns.
        int columnCount = gTableModel.getColumnCount();
        IData value = IDataFactory.create();
        for (int i = 0; i < columnCount; i++) {
            Object cellValue = gTableModel.getValueObjectAt(row, i);
            ValuesEmulator.put(value, this.getgKeys()[i], cellValue);
        }
        // The whole row form is shown, prefilled with the row's current values.
        value = ValidatingFormDialog.showModalFormWithConstrainedObjects(null,
                                                        CaffeineStrings.TABLE_INPUT_VALUES,
                                                        null,
                                                        400,
                                                        0,
                                                        gForm,
                                                        value,
                                                        false,
                                                        true,
                                                        true,
                                                        false,
                                                        "",
                                                        true,
                                                        false);
        // A null result returns at once, so the row stays unchanged and setModified is not called.
        if (value == null)
            return;
        // Values are read back by the same keys and written to the same columns they were taken
        // from.
        for (int i = 0; i < columnCount; i++) {
            Object cellValue = ValuesEmulator.get(value, this.getgKeys()[i]);
            gTableModel.setValueAt(cellValue, row, i);
        }
        setModified(true);
    }
    
    public void editValueAt(final int row, final int column)
    {
        if (!isCellEditable(row, column))
            return;
        Object value = gTableModel.getValueObjectAt(row, column);
        
        // Uses the default-locale Collator, so a field matches when its key collates equal to the
        // column name, which can be looser than String.equals.
        Collator coll = Collator.getInstance();
        String columnName = gTableModel.getColumnName(column);
        CollationKey columnKey = coll.getCollationKey(columnName);
        IData valuesWrapper = IDataFactory.create();
        // The cell value goes under the column name, the same key used to read the edited value
        // back below.
        ValuesEmulator.put(valuesWrapper, columnName, value);
        
        FormField wrapperField = null;
        //getForm gets the form currently associated with this table
        Enumeration fields = getForm().getFields();
        // The loop stops at the first matching field, so if several keys collate equal to the
        // name, the earliest field in the form is used.
        while(fields.hasMoreElements() && wrapperField == null)
        {
            FormField currentField = (FormField)fields.nextElement();
            CollationKey  currentFieldKey = coll.getCollationKey(currentField.gKey);
            //locale-sensitive comparison of column name and field key
            if (columnKey.compareTo(currentFieldKey) == 0)
                wrapperField = currentField;
        }
        // A one-field form makes the dialog show and validate only the column being edited.
        FormSchema wrapperForm = new FormSchema();
        wrapperForm.addField(wrapperField);        

        IData newValuesWrapper = ValidatingFormDialog.showModalFormWithConstrainedObjects(null,
                                                            CaffeineStrings.TABLE_INPUT_VALUES,
                                                            null,
                                                            400,
                                                            0,
                                                            wrapperForm,
                                                            valuesWrapper,
                                                            false,
                                                            true,
                                                            true,
                                                            false,
                                                            "",
                                                            true,
                                                            false
                                                           );
        // A null result leaves the cell and the modified flag unchanged.
        if (newValuesWrapper == null)
            return;
        Object newValue = ValuesEmulator.get(newValuesWrapper, columnName);
        // As in editRow, a single-cell edit calls setModified.
        gTableModel.setValueAt(newValue, row, column);
        setModified(true);
    }
    
    public void insertNewRow(int row)
    {
        // Stays null when a form already exists, so the dialog then opens without initial values.
        IData value = null;
        if (gForm == null) {
            // getData returns null for an empty table, so a new empty IData is used. Otherwise the
            // last row is used both to derive the form's fields and to prefill the dialog.
            IData[] allData = getData();
            if (allData == null) {
                value = IDataFactory.create();
            }else {
                value = allData[allData.length-1];
            }
            gForm = FormFactory.createForm(null, value);
            // The key order now follows the new form's fields, and getData and editRow rely on
            // that order.
            this.setgKeys(gForm.getFieldKeys());
        }
        
        value = ValidatingFormDialog.showModalFormWithConstrainedObjects(null,
                                                        CaffeineStrings.TABLE_INPUT_VALUES,
                                                        null,
                                                        400,
                                                        0,
                                                        gForm,
                                                        value,
                                                        false,
                                                        true,
                                                        true,
                                                        false,
                                                        "",
                                                        true,
                                                        false);
        
        // The dialog result is passed on as it is, including null, and this method does not call
        // setModified itself.
        insertNewRow(row, value);
    }

    public void addRow()
    {
        // Uses the same lazy form setup as insertNewRow, so the first row added to an empty table
        // gets a form built from an empty IData.
        IData value = null;
        if (gForm == null) {
            IData[] allData = getData();
            if (allData == null) {
                value = IDataFactory.create();
            }else {
                value = allData[allData.length-1];
            }
            gForm = FormFactory.createForm(null, value);
            this.setgKeys(gForm.getFieldKeys());
        }

        value = ValidatingFormDialog.showModalFormWithConstrainedObjects(null,
                                                        CaffeineStrings.TABLE_INPUT_VALUES,
                                                        null,
                                                        400,
                                                        0,
                                                        gForm,
                                                        value,
                                                        false,
                                                        true,
                                                        true,
                                                        false,
                                                        "",
                                                        true,
                                                        false);
        // Unlike the edit methods, the result is not checked for null, and the table is marked
        // modified either way.
        addRow(value);
        setModified(true);
    }
    
    public IData[] getData()
    {
        // An empty table yields null, not an empty array.
        if (gTableModel.getRowCount() < 1)
            return null;
        stopCellEditing();
        IData[] data = new IData[gTableModel.getRowCount()];
        Vector tableData = gTableModel.getDataVector();
        for (int i = 0; i < data.length; i++) {
            data[i] = IDataFactory.create();
            // Each row reads as many cells as there are keys, so every row vector must have at
            // least that many elements.
            for (int j = 0; j < this.getgKeys().length; j++) {
                Object currentElement = ((Vector)tableData.elementAt(i)).elementAt(j);
                // Null cells are left out, so the key is missing from that row's IData instead of
                // being mapped to null.
                if (currentElement != null)
                    ValuesEmulator.put(data[i], this.getgKeys()[j], currentElement);
            }
        }
        
        return data;
    }
}

package com.talrero.caffeine.table;

import com.talrero.caffeine.utils.ClipboardItem;

import java.awt.datatransfer.DataFlavor;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Displays an editor for a series of strings as a table with an arbitrary number
 * of columns.
 */
public class StringTable extends ToolBarTable {

    //
    // Attributes
    //
    private boolean gRowManipulationAllowed = true;
    private boolean gColManipulationAllowed = true;

    /**
     * Construct a StringTable
     */
    public StringTable() {
        // By default, column selection is enabled.
        this(true);
    }

    /*
     * Version of constructor which lets the caller choose whether column
     * selection is allowed
     */
    public StringTable(boolean allowColumnSelection) {
        if (allowColumnSelection)
            addColumnSelection();
        addButtons(true);
    }

    /**
     * Load this StringTable with the data in aData
     * @param aData array of arrays of Strings to put in the table
     */
    public void setData(String[][] aData, String[] columnNames) {
        // Null data is loaded as an empty table; with null names the model's own headers are used,
        // which the overload below describes as numeric.
        if (aData == null)
            aData = new String[0][0];
        if (columnNames == null)
            gTableModel.setData(aData);
        else
            gTableModel.setData(aData, columnNames);
        gUndoManager.clear();
        stopCellEditing();
        setCellEditor(null);
        setEditingRow(-1);
        setEditingColumn(-1);
        adjustView();
        setModified(false);
    }

    /**
     * Load this StringTable with the data in aData, column names are numeric
     * [0, 1, 2, ...]
     * @param aData array of arrays of Strings to put in the table
     */
    public void setData(String[][] aData) {
        setData(aData, null);
    }

    /**
     * Return the data stored in this table as an array of arrays of Strings
     * @return array of arrays of Strings
     */
    public String[][] getData() {
        // An empty table returns null. The width of the result is the model's column count.
        if (gTableModel.getRowCount() < 1)
            return null;
        stopCellEditing();
        String[][] theData = new String[gTableModel.getRowCount()][gTableModel.getColumnCount()];
        for (int i = 0; i < theData.length; i++)
            for (int j = 0; j < theData[i].length; j++)
                theData[i][j] = (String) gTableModel.getValueAt(i, j);
        return theData;
    }

    /**
     * Add a new row to the end of this table, only if the table is configured
     * to allow row manipulation
     */
    public void addRow() {
        if (isRowManipulationAllowed())
            super.addRow();
    }

    /**
     * Add a new column to the right of the currently selected rows, if table
     * is configured to allow column manipulation.
     */
    public void addColumn() {
        if (isColumnManipulationAllowed()) {
            super.addColumn();
            // Headers are renumbered 0, 1, 2 and so on in view order after every add, so an
            // inserted column never leaves a gap.
            renumberColumns();
        }
    }

    /**
     * Renumber column headings after a change in the columns
     */
    private void renumberColumns() {
        TableColumnModel columnModel = getColumnModel();
        int columnIndex = 0;
        Enumeration columns = columnModel.getColumns();
        while (columns.hasMoreElements()) {
            TableColumn column = (TableColumn) columns.nextElement();
            column.setHeaderValue(String.valueOf(columnIndex));
            columnIndex++;
        }
    }

    /**
     * Remove the currently selected rows, if table is configured to allow row
     * deletion
     */
    public void removeRow(boolean removeAll) {
        if (isRowManipulationAllowed())
            super.removeRow(removeAll);
    }

    /**
     * Remove the currently selected columns, if table is configured to allow
     * column manipulation
     */
    public void removeColumn() {
        // Runs even when removal is refused, which does no harm because renumbering is idempotent.
        if (isColumnManipulationAllowed())
            super.removeColumn();
        renumberColumns();
    }

    /**
     * Update the current list of actions following state change
     */
    public void updateActionList() {
        super.updateActionList();

        // Runs after the superclass has enabled actions, so these restrictions always win. Paste,
        // cut, delete and new are also disabled because they add or remove rows.
        if (!isRowManipulationAllowed()) {
            gAddRowAction.setEnabled(false);
            gRemoveRowAction.setEnabled(false);
            gNewAction.setEnabled(false);
            gPasteAction.setEnabled(false);
            gDeleteAction.setEnabled(false);
            gCutAction.setEnabled(false);
            gMoveRowUpAction.setEnabled(false);
            gMoveRowDownAction.setEnabled(false);
        }

        if (!isColumnManipulationAllowed()) {
            gAddColumnAction.setEnabled(false);
            gRemoveColumnAction.setEnabled(false);
        }
    }

    /**
     * Allow rows to be added, deleted or moved
     * @param b true to allow row manipulation
     */
    public void setRowManipulationAllowed(boolean b) {
        gRowManipulationAllowed = b;
        updateActionList();
    }

    /**
     * Is row manipulate allowed for this string table
     * @return true if rows can be added, deleted or moved
     */
    public boolean isRowManipulationAllowed() {
        return gRowManipulationAllowed;
    }

    /**
     * Allow columns to be added, deleted, moved or reordered
     * @param b true to allow column manipulation
     */
    public void setColumnManipulationAllowed(boolean b) {
        gColManipulationAllowed = b;
        if (!b)
            getTableHeader().setReorderingAllowed(false);
        updateActionList();
    }

    /**
     * Is column manipulation allowed
     * @return true if columns can be added, deleted, moved or reordered
     */
    public boolean isColumnManipulationAllowed() {
        return gColManipulationAllowed;
    }

    /**
     * Returns a new row appropriate for the data in this table
     * @return Vector with a new entry for each column, in column order
     */
    protected Object createRowData() {
        int columnCount = getColumnCount();
        // With no columns, null is returned rather than an empty row.
        if (columnCount > 0) {
            Vector data = new Vector();
            int i = 0;
            while (i < columnCount) {
                data.addElement(new String());
                i++;
            }
            return data;
        } else
            return null;
    }

    /**
     * Returns a new column appropriate for the data in this table
     * @return Vector with a new entry for each row, in row order
     */
    protected Object createColumnData() {
        int rowCount = gTableModel.getRowCount();
        if (rowCount > 0) {
            Vector data = new Vector();
            // The returned value is not used.
            gTableModel.getDataVector();
            int i = 0;
            while (i < rowCount) {
                data.addElement(new String());
                i++;
            }
            return data;
        } else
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
                // A shallow per-row copy: the rows are new vectors, but the cell objects are
                // shared.
                for (int i = 0; i < oldData[j].size(); i++)
                    newData[j].addElement(oldData[j].elementAt(i));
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
        return ClipboardItem.createFlavor(String[][].class);
    }
}

package com.talrero.caffeine.table;

import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * This is our main table model.  It can add and remove columns (not just
 * rows.  </BR>
 * Derived from DefaultTableModel, adding operations which are not publically
 * exposed there.
 */
public class CaffeineTableModel extends DefaultTableModel {
	boolean gCellEditable = true;
    /**
     * Create or replace a column in this table model.  This is based on the
     * method of the same name in JTable, but because we want to be able to
     * instnatiate the model without instantiating the table, we have it here 
     * too.
     */
    public void insertColumn(Vector data, 
                             int col,
                             Object columnName) {
        Vector rows = getDataVector();
        // Only negative indexes are rejected here; an index past the end makes insertElementAt
        // throw, and the catch appends the column instead.
        if( col < 0 ) {
            String reason = 
                CaffeineStrings.formatError(
                    CaffeineErrors.TABLE_MODEL_INCORRECT_COL_NUM_ERROR );
            throw new IllegalArgumentException(reason);
        } else {
            try {
                columnIdentifiers.insertElementAt(columnName,col);
                for( int i = 0; i < rows.size(); i++ ) {
                    Vector rowVector = (Vector)rows.elementAt(i);
                    // Null data fills the new column with nulls; rows past the end of data are
                    // filled with nulls too.
                    if( data == null || i >= data.size() ) {
                        rowVector.insertElementAt(null, col);
                    } else { 
                        rowVector.insertElementAt(data.elementAt(i), col);
                    }
                }
                fireTableStructureChanged();
            } catch(ArrayIndexOutOfBoundsException aoobe){
                // Reached when col is past the end of the column names, before anything was
                // inserted, so addColumn appends the column instead.
                addColumn(columnName, data);    // Append a column
            }
        }
    }
    /**
     * Set the number of rows and columns in the table.
     */
    private void setData(int rows,
                         int columns,
                         String[] columnNames) {
        String[][] data = new String[rows][columns];
        setDataVector( data, columnNames);
    }
    /**
     * Set the data for the entire model, using the column numbers as names.
     */
    public void setData(Object[][] data){
        String[] columnNames =
            getColumnNames( (data.length == 0)?0:data[0].length);
        setDataVector(data, columnNames);
        
    }
    /**
     * Set the data in the table model.
     */
    public void setData(Object[][] data, Object[] columnNames) {
        if( data == null ) {
            String reason = 
                CaffeineStrings.formatError(CaffeineErrors.TABLE_MODEL_SETDATA_ERROR);
            throw new IllegalArgumentException(reason);                
        } else {
            setDataVector(data, columnNames);
        }
    }
    /**
     * Set the data for the first column in the table.  The data provided in the
     * object array does not really bind with this column, it just puts it in.
     */
    public void setData(Object[] inData, String columnName) {
        int rows = inData.length;
        int columns = 1;
        Object[][] data = new Object[rows][columns];
        for (int i = 0; i < rows; i++) {
            data[i][0] = inData[i];
        }
        String[] columnNames = new String[1];
        columnNames[0] = columnName;
        setDataVector(data, columnNames);
    }
    /**
     * Remove a coulmn specified by column number.
     */
    public void removeColumn(int column){
        if ( column >= 0 && column < getColumnCount() ) {
            columnIdentifiers.removeElementAt(column);
            // Listeners are told twice, once after the name is removed and again after the cells;
            // with no rows the method returns after the first.
            fireTableStructureChanged();
            Vector data = getDataVector();
            if( data.size() == 0 ){
                return;
            }
            for(int i = 0; i < data.size(); i++){
                Vector datai = (Vector)data.elementAt(i);
                datai.removeElementAt(column);
            }
            fireTableStructureChanged();
        }
    }
    /**
     * The Caffeine model is designed so that you control when to let a user
     * modify the model.  Prevent editing if user so desires.  Objects are only
     * editable if they are Strings.  
     */
    public boolean isCellEditable(int row, int column) {
        if ( gCellEditable == false ) {
            return false;
	    }
        // With editing allowed, only cells holding a String can be edited; null and every other
        // type are read only.
        if ( getValueAt(row, column) instanceof String ) {
		    return true;
        }
        return false;

    }
    /**
     * Set whether the cells are editable or not, not based on data types, but
     * caller preference.
     */
    public void setCellEditable(boolean b) {
        gCellEditable = b;
    }
    /**
     * Get the actual Object stored in the model, read directly from the
     * data vector.
     */
    public Object getValueObjectAt(int row, int column) {
        // Reads the row vector directly, so bad indexes throw ArrayIndexOutOfBoundsException
        // instead of returning null.
        return( getDataVector().elementAt(row).elementAt(column));
    }
    /**
     * Return a Vector of the actual values for a given column.
     */
    public Vector getColumnData(int column) {
        int count = getColumnCount();
        // Out of range columns return null, not an empty Vector, so callers must check for null.
        if( column < 0 || column > ( count - 1 )){
            return null;
        }
        Vector data   = new Vector();
        Vector dataVector = getDataVector();
        for(int i = 0; i < getRowCount(); i++){
            data.addElement(
                ((Vector)dataVector.elementAt(i)).elementAt(column));
        }
        return data;
    }
    /**
     * Construct column names based on the number of columns provided.
     */
    private static String[] getColumnNames(int columns){
        String[]columnNames = new String[columns];
        for (int j = 0; j < columns; j++) {
            columnNames[j] = Integer.toString(j);
        }
        return columnNames;
    }
    /**
     * Remove all rows from the model.
     */
    public void clearData() {
    	int rowCount = getRowCount();
		// Every removal shifts the remaining rows up, so index 0 is removed rowCount times; each
		// call fires its own row event.
		for( int i = 0; i < rowCount; i++ ){
			// Each removal shifts the remaining rows up, so always remove the first one.
			removeRow( 0 );
		}
    }
}

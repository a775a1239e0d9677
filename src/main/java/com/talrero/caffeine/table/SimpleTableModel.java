package com.talrero.caffeine.table;

import javax.swing.table.AbstractTableModel;

/**
 * A simple table model backed by a two-dimensional object array.
 */
class SimpleTableModel
extends AbstractTableModel
{

	/**
	 * Rows hold cells by column index. Every row is assumed to be at least as long as the
	 * column-name array.
	 */
	private Object[][] gData = ( Object[][] ) null;

	private String[] gColumnNames = null;

	private boolean[] gEditable = null;

	// ---------------------------------------------------------------------

	/**
	 * Constructor takes a two-dimensional object array, a string array
	 * specifying columns and a boolean array. The boolean array specifies
	 * which columns are editable (true) and which are not (false).
	 */
	public SimpleTableModel( Object data[][],
	String columnNames[], boolean[] isEditable )
	{
		this.gData = data;
		this.gColumnNames = columnNames;
		this.gEditable = isEditable;
	}

	// ---------------------------------------------------------------------

	public int getColumnCount()
	{
		// The column count comes from the names, not from the data.
		return gColumnNames.length;
	}

	// ---------------------------------------------------------------------

	public int getRowCount()
	{
		return gData.length;
	}

	// ---------------------------------------------------------------------

	public Object getValueAt( int row, int col )
	{
		return gData[row][col];
	}

	// ---------------------------------------------------------------------

	@Override
	public String getColumnName( int col )
	{
		return gColumnNames[col];
	}

	// ---------------------------------------------------------------------

	@Override
	public Class getColumnClass( int col )
	{
		// The column class is taken from row 0; an empty table or a null first cell gives Object.
		Object value = getRowCount() > 0 ? getValueAt( 0, col ) : null;
		return value == null ? Object.class : value.getClass();
	}

	// ---------------------------------------------------------------------

	@Override
	public boolean isCellEditable( int row, int col )
	{
		// Editability is per column only; the row index is ignored.
		return gEditable[col];
	}

	// ---------------------------------------------------------------------

	@Override
	public void setValueAt( Object aValue, int row, int col )
	{
		// The cell is changed in place and the listeners are told.
		gData[row][col] = aValue;
		fireTableCellUpdated( row, col );
	}
}

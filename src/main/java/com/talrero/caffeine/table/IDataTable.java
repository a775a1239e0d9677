/*
 * Shows the entries of one IData as a two-column table of keys and values, with every cell held as
 * a String. A fixed two-field schema whose keys match the column headers drives the dialogs for
 * adding, inserting and editing rows, and the dialog result is read back by those same keys.
 * setData flattens each value to text with toString, and getData rebuilds an IData from the rows.
 */
package com.talrero.caffeine.table;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.dialog.FormDialog;
import com.talrero.caffeine.form.FormFactory;
import com.talrero.caffeine.form.FormField;
import com.talrero.caffeine.form.FormSchema;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.utils.ClipboardItem;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class IDataTable extends FormTable {
	
	/**
	 * The headers are also the schema's field keys, so dialog results can be read back by column
	 * name.
	 */
	private static final String KEY_COLUMN_NAME 
		= CaffeineStrings.KEY_COLUMN_NAME;
	private static final String VALUE_COLUMN_NAME 
		= CaffeineStrings.VALUE_COLUMN_NAME;

	/**
	 * Positions of the key and value cells in every row.
	 */
	private static final int KEY_COLUMN = 0;
	private static final int VALUE_COLUMN = 1;
	
	private static final int NUM_COLUMNS = 2;

	/*------------------------------------------------------------------------*/
	private IDataTable() {
		// Builds the schema and places the buttons before any data is loaded; both public entry
		// points go through here.
		super();
		inititalize();
	}
	
	/*------------------------------------------------------------------------*/
	public IDataTable(IData aValues) {
		this();
		setData(aValues);
	}

	/*------------------------------------------------------------------------*/
	private void inititalize() {
		gForm = new FormSchema();
		// Both fields are string fields, matching the getString reads of the dialog results.
		gForm.addField(new FormField(KEY_COLUMN_NAME, KEY_COLUMN_NAME, FormFactory.FIELD_STRING));
		gForm.addField(new FormField(VALUE_COLUMN_NAME, VALUE_COLUMN_NAME, FormFactory.FIELD_STRING));
		
		addButtons(false);
	}
	
	
	public void insertNewRow(int row) {

		IData values = null;
		
		// The dialog opens with no prefill, and a dismissed dialog returns null.
		Window window = SwingUtilities.windowForComponent(this);
		if (window instanceof java.awt.Dialog) {
			values = FormDialog.showModalForm((java.awt.Dialog) window, 
											  CaffeineStrings.ENTER_VALUE_LABEL, 
											  null, 400, 0, 
											  gForm, values, true);
		} else {
			values = FormDialog.showModalForm((JFrame) window, 
											  CaffeineStrings.ENTER_VALUE_LABEL, 
											  null, 400, 0, 
											  gForm, values, true);
		}
		
		// A pending cell edit is committed after the dialog closes and before the row indices
		// shift.
		if (isEditing()) {
			stopCellEditing();
		}
		if (values == null) {
			return;
		}

		String newKey = ValuesEmulator.getString(values, KEY_COLUMN_NAME);
		String newValue = ValuesEmulator.getString(values, VALUE_COLUMN_NAME);
		
		String[] newRow = new String[NUM_COLUMNS];
		
		newRow[KEY_COLUMN] = newKey;
		newRow[VALUE_COLUMN] = newValue;
		
		gTableModel.insertRow(row, newRow);
		setModified(true);
		installNewRowListener();		
	}
	
	protected void editRow(int aRow) {
		//
		// Get the row's data as IData...
		//
		gTableModel.getColumnCount();
		
		// Cells are cast to String, which fits rows built by setData, addRow, insertNewRow and
		// createRowData.
		String key = (String) gTableModel.getValueAt(aRow, KEY_COLUMN);
		String value = (String) gTableModel.getValueAt(aRow, VALUE_COLUMN);

		IData values = IDataFactory.create();
		ValuesEmulator.put(values, KEY_COLUMN_NAME, key);
		ValuesEmulator.put(values, VALUE_COLUMN_NAME, value);

		//
		// Edit the row...
		//

		Window window = SwingUtilities.windowForComponent(this);
		IData rowValues;
	
		if (window instanceof java.awt.Dialog) {
			rowValues = FormDialog.showModalForm((java.awt.Dialog) window, 
											  CaffeineStrings.ENTER_VALUE_LABEL, 
											  null, 400, 0, 
											  gForm, values, true);
		} else {
			rowValues = FormDialog.showModalForm((JFrame) window, 
											  CaffeineStrings.ENTER_VALUE_LABEL, 
											  null, 400, 0, 
											  gForm, values, true);
		}
	
		// Dismissing the dialog leaves the row and the modified flag unchanged.
		if (rowValues == null) {
			return;
		}
		
		String newKey = ValuesEmulator.getString(rowValues, KEY_COLUMN_NAME);
		String newValue = ValuesEmulator.getString(rowValues, VALUE_COLUMN_NAME);
		
		gTableModel.setValueAt(newKey, aRow, KEY_COLUMN);
		gTableModel.setValueAt(newValue, aRow, VALUE_COLUMN);
		
		setModified(true);
	}

	public void addRow() {

		IData rowValues = null;

		Window window = SwingUtilities.windowForComponent(this);
		if (window instanceof java.awt.Dialog) {
			// Opens the dialog empty and appends the result as the last row.
			rowValues = FormDialog.showModalForm((java.awt.Dialog) window, 
												 CaffeineStrings.ENTER_VALUE_LABEL, 
												 null, 400, 0, 
												 gForm, 
												 null, 
												 true);
		} else {
			rowValues = FormDialog.showModalForm((JFrame) window, 
												 CaffeineStrings.ENTER_VALUE_LABEL, 
												 null, 400, 0, 
												 gForm, 
												 null, 
												 true);
		}
		
		if (rowValues == null) {
			return;
		}
		
		String newKey = ValuesEmulator.getString(rowValues, KEY_COLUMN_NAME);
		String newValue = ValuesEmulator.getString(rowValues, VALUE_COLUMN_NAME);

		String[] newRow = new String[NUM_COLUMNS];
		
		newRow[KEY_COLUMN] = newKey;
		newRow[VALUE_COLUMN] = newValue;
		
		gTableModel.addRow(newRow);
		setModified(true);
	}
	
	protected Object createRowData() {
		// A blank row is one empty String for the key and one for the value.
		Vector data = new Vector();
		data.addElement(new String());
		data.addElement(new String());
		return data;
	}
	
	protected Object createColumnData() {
		// No column template is given; each row stays the key and value pair built by
		// createRowData.
		return null;
	}
	
	protected Object cloneData(Object data) {
		// Each row's Vector is new, but its cells are shared, which holds for the Strings this
		// table stores.
		if (data instanceof Vector[]) {
			Vector[] oldData = (Vector[]) data;
			Vector[] newData = new Vector[oldData.length];
			
			for (int j = 0; j < oldData.length; j++) {
				newData[j] = new Vector();
				for (int i = 0; i < oldData[j].size(); i++) {
					newData[j].addElement(oldData[j].elementAt(i));
				}
			}
			
			return newData;
		}
		return null;
	}
	
	protected DataFlavor getDataFlavor() {
		// Clipboard content is typed as a single IData, unlike the list table's IData[].
		return ClipboardItem.createFlavor(IData.class);
	}

	public void setData(IData aValues) {
		
		String[] columnNames = {KEY_COLUMN_NAME, VALUE_COLUMN_NAME};
		
		// A null argument gives an empty table that still shows both headers.
		if (aValues == null) {
			aValues = IDataFactory.create();
		}
		
		String[][] data = 
			new String[ValuesEmulator.size(aValues)][NUM_COLUMNS];
			
		Enumeration keys = ValuesEmulator.keys(aValues);
		int i = 0;
		// Row order follows the order of ValuesEmulator.keys. Values become text, so {a:"aaa",
		// n:5} gives the rows (a,"aaa") and (n,"5"), and getData later returns "5" as a String.
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Object value = ValuesEmulator.get(aValues, key);
			data[i][KEY_COLUMN] = key;
			data[i][VALUE_COLUMN] = (value != null) ? value.toString() : null;
			i++;
		}
		
		gTableModel.setData(data, columnNames);
	}
	
	public IData getData(boolean includeEmptyValues) {
		
		//
		// Return null if table is empty...
		//
		if (gTableModel.getRowCount() < 1) {
			return null;
		}
		
		IData values = IDataFactory.create();
		
		for (int row = 0; row < getRowCount(); row++) {
			String key = (String) gTableModel.getValueAt(row, KEY_COLUMN);
			String value = (String) gTableModel.getValueAt(row, VALUE_COLUMN);
			// An empty value is treated as null. For a row (x,""), passing true stores x as "" and
			// passing false stores x as null.
			if (value != null && value.length() == 0) {
				value = null;
			}
			// Rows with a null key are skipped.
			if (key != null) {
				if (value == null && includeEmptyValues) {
					ValuesEmulator.put(values, key, "");
				} else {
					ValuesEmulator.put(values, key, value);
				}
			}
		}
		return values;
	}
	
	public static void main(String[] args) {
		
		// Sets up the application mediator and an action coordinator, then shows an empty table in
		// a frame.
		ApplicationMediator.create();
		
		new ActionCoordinator();
		
		DefaultFrame frame = new DefaultFrame("UiFormTable Test");
		frame.getContentPane().setLayout(new BorderLayout());
		frame.addAppCloser();

		IData v = IDataFactory.create();
		ValuesEmulator.put(v, "a", "aaa");
		ValuesEmulator.put(v, "b", "bbb");
		
		IDataTable instance = new IDataTable();
		instance.setData(null);
		frame.getContentPane().add(instance.getComponentForLayout(),  BorderLayout.CENTER);
		
		frame.pack();
		frame.show();
	}
}

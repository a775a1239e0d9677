/*
 * Shows a list of IData records as a grid, one row per record, with column i holding the value
 * stored under key gKeys[i]. The keys come from the FormSchema when there is one, otherwise from a
 * record's own keys. setData and updateData turn records into a cell grid and reset the undo
 * history. getData turns rows back into records by pairing each column with the key at the same
 * position. Adding, inserting and editing rows go through a modal FormDialog built from the
 * schema, whose result is written into gTableModel and marks the table modified.
 */
package com.talrero.caffeine.table;

import com.talrero.caffeine.dialog.Dialog;
import com.talrero.caffeine.dialog.FormDialog;
import com.talrero.caffeine.form.FormFactory;
import com.talrero.caffeine.form.FormField;
import com.talrero.caffeine.form.FormSchema;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.utils.ClipboardItem;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class IDataListTable extends FormTable {

	/**
	 * Column keys by position: entry i names model column i, so its order must follow the model's
	 * columns. It stays null until a constructor, setData or a form built on demand sets it.
	 */
	private String[] gKeys;

	/*------------------------------------------------------------------------*/
	public IDataListTable(FormSchema aForm) {
		// Defaults to placing the buttons and editing a cell on double click.
		this(aForm, true, true);
	}

	/*------------------------------------------------------------------------*/
	public IDataListTable(FormSchema aForm,
						  boolean placeButtons,
						  boolean editOnDoubleClick) {
		// The no-argument constructor runs first, so the key bindings are dropped and the text
		// cell editor is installed before the form, keys and buttons are set up.
		this();
		gForm = aForm;
		if (gForm != null) {
			// With a schema, the columns follow its field keys in field order.
			setgKeys(gForm.getFieldKeys());
		}
		if (placeButtons == true) {
			addButtons(false);
		} else {
			// Without buttons, the remove-row keystroke is unbound too, so rows cannot be removed
			// from the keyboard either.
			setButtonsEnabled(false);
			unregisterKeyboardAction(gRemoveRowKey);
		}
		if (editOnDoubleClick == true) {
			addCellEditingHandler();
		}
	}

    /*------------------------------------------------------------------------*/
	public IDataListTable() {
		super();

		// Drop the Ctrl+Insert and Ctrl+Delete bindings...
        unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
                                                        InputEvent.CTRL_MASK,
                                                        false));
        unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                                                        InputEvent.CTRL_MASK,
                                                        false));
		// Every constructor path reaches this line, so each instance gets the text cell editor.
		TextCellEditor.installTextCellEditor(this);
	}

	/*------------------------------------------------------------------------*/
	protected void editRow(int aRow) {
		//
		// Get the row's data as IData...
		//
		int columnCount = gTableModel.getColumnCount();
		IData values = IDataFactory.create();
		// Builds one record from the row by pairing column i with key i, so gKeys needs at least
		// as many entries as the model has columns.
		for (int i = 0; i < columnCount; i++) {
			Object value = gTableModel.getValueObjectAt(aRow, i);
			ValuesEmulator.put(values, getgKeys()[i], value);
		}

		//
		// Edit the row...
		//
		Window window = SwingUtilities.windowForComponent(this);
		// Picks the showModalForm overload that matches the type of the window owning the table.
		if (window instanceof java.awt.Dialog) {
			values = FormDialog.showModalForm((java.awt.Dialog)window,
											  CaffeineStrings.TABLE_INPUT_VALUES,
											  null,
											  400,
											  0,
											  gForm,
											  values,
											  true);
		} else {
			values = FormDialog.showModalForm((JFrame)window,
											  CaffeineStrings.TABLE_INPUT_VALUES,
											  null,
											  400,
											  0,
											  gForm,
											  values,
											  true);
		}

		// A null result means the dialog was dismissed: the row and the modified flag are left as
		// they were.
		if (values == null) {
			return;
		}

		//
		// Set the new values...
		//
		for (int i = 0; i < columnCount; i++) {
			Object value = ValuesEmulator.get(values, getgKeys()[i]);
			gTableModel.setValueAt(value, aRow, i);
		}
		setModified(true);
	}

	/*------------------------------------------------------------------------*/
	public FormSchema getForm() {
		return gForm;
	}

	/*------------------------------------------------------------------------*/
	public void setData(IData[] aData) {
		// A null list is treated as no records, which gives a table with no rows.
		if (aData == null) {
			aData = new IData[0];
		}

		//
		// Set the table keys...
		//
		if (gForm != null) {
			// Key choice: the schema's field keys win; without a schema the first record's keys
			// are used. For records {a:1,b:2} and {a:3,c:4} with no schema the columns are a and
			// b, the second row's b cell is null and its c value is dropped.
			setgKeys(gForm.getFieldKeys());
		} else {
			boolean dataNotEmpty = (aData != null) && (aData.length > 0);
			if (dataNotEmpty) {
				IData v = aData[0];
				if (v != null) {
					setgKeys(ValuesEmulator.getKeys(aData[0]));
				} else {
					setgKeys(new String[0]);
				}
			} else {
				setgKeys(new String[0]);
			}
		}

		//
		// Focus the table's data on the keys of the incoming data...
		//
		updateData(aData);
	}

	/*------------------------------------------------------------------------*/
	public void setData(IData[] aData, String[] aTemplate) {
		// The template replaces the keys as given, with no schema involved, and only keys in it
		// become columns.
		setgKeys(aTemplate);
		updateData(aData);
	}

	/*------------------------------------------------------------------------*/
	void updateData(IData[] aData) {
		if (aData != null) {
			// One grid row per record and one column per key; a null record leaves its whole row
			// null.
			Object[][] data = new Object[aData.length][getgKeys().length];

			for (int i = 0; i < aData.length; i++) {
				for (int j = 0; j < getgKeys().length; j++) {
					if (aData[i] != null) {
						data[i][j] = ValuesEmulator.get(aData[i], getgKeys()[j]);
					}
				}
			}
			gTableModel.setData(data, getgKeys());
		} else {
			gTableModel.clearData();
		}
		// Loaded data is a new baseline: the undo history is cleared and the modified flag is
		// reset after the view is rebuilt.
		gUndoManager.clear();
		enableIconDisplay();
		adjustView();
		setModified(false);
	}

	/*------------------------------------------------------------------------*/
	public IData[] getData() {
		// An empty table yields null, not an empty array.
		if (gTableModel.getRowCount() < 1) {
			return null;
		}
		// A cell still being edited is committed first so its value is part of the result.
		stopCellEditing();

		IData[] idata = new IData[gTableModel.getRowCount()];
		Vector tableData = gTableModel.getDataVector();
		for (int i = 0; i < idata.length; i++) {
			idata[i] = IDataFactory.create();
			for (int j = 0; j < getgKeys().length; j++) {
				ValuesEmulator.put(idata[i],
								   getgKeys()[j],
								   ((Vector)tableData.elementAt(i)).elementAt(j));
			}
		}
		return idata;
	}

	/*------------------------------------------------------------------------*/
	public IData getValuesByRow(int aRow) {
		// Converts every row and then picks one, so aRow must lie in 0 to rowCount-1 when the
		// table has rows.
		IData[] data = getData();
		if (data == null) {
			return null;
		}
		return data[aRow];
	}

	/*------------------------------------------------------------------------*/
	public void addColumn() {
		super.addColumn();
		// Each structural change from the base class is followed by enableIconDisplay, as
		// updateData does after loading.
		enableIconDisplay();
	}

	/*------------------------------------------------------------------------*/
	public void removeRow(boolean trim) {
		super.removeRow(trim);
		enableIconDisplay();
	}

	/*------------------------------------------------------------------------*/
	public void removeColumn() {
		super.removeColumn();
		enableIconDisplay();
	}

	/*------------------------------------------------------------------------*/
	void addCellEditingHandler() {
		// Listener for double click...
		MouseAdapter cellListener = new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Acts on the current selection rather than on the clicked point; the first
					// click of the pair has already moved the selection there.
					if (e.getClickCount() == 2) {
						int row = getSelectedRow();
						int column = getSelectedColumn();
						editValueAt(row, column);
					}
				}
			};
		addMouseListener(cellListener);
	}

	/*------------------------------------------------------------------------*/
	void editValueAt(int row, int column) {
		if (!isCellEditable(row, column)) {
			return;
		}
		Object o = gTableModel.getValueObjectAt(row, column);

		// Column names are matched to field keys with the default-locale Collator, so strings it
		// ranks equal count as the same key.
		Collator coll = Collator.getInstance();
		String columnName = gTableModel.getColumnName(column);
		CollationKey columnKey = coll.getCollationKey(columnName);
		IData values = IDataFactory.create();
		ValuesEmulator.put(values, columnName, o);

		//
		// Pick up the FormField corresponding to the column name...
		//

		FormField specificField = null;
		// With no form, one is made from the cell's value. If no field matches, specificField
		// stays null and is added to the temporary form as is.
		FormSchema sourceForm = getForm();
		if (sourceForm == null) {
			sourceForm = FormFactory.createForm(null, values);
		}
		Enumeration fields = sourceForm.getFields();
		// The loop stops at the first field whose key matches.
		while (   (fields.hasMoreElements())
			   && (specificField == null))
		{
			FormField field = (FormField)fields.nextElement();
			CollationKey fieldKey = coll.getCollationKey(field.gKey);
			int isTheSame = columnKey.compareTo(fieldKey);
			if (isTheSame == 0) {
				specificField = field;
			}
		}

		//
		// Popup a dialog taking the data from the selected cell...
		//
		FormSchema tempForm = new FormSchema();
		// A schema holding only the matched field makes the dialog ask for just this cell's value.
		tempForm.addField(specificField);
		Window window = SwingUtilities.windowForComponent(this);

		IData values2;
		if (window instanceof Dialog) {
			values2 =  FormDialog.showModalForm(window,
												CaffeineStrings.TABLE_INPUT_VALUES,
												null,
												400,
												0,
												tempForm,
												values,
												false,
												true,
												false,
												null,
												gIsEditable);
		} else {
			values2 =  FormDialog.showModalForm(window,
												CaffeineStrings.TABLE_INPUT_VALUES,
												null,
												400,
												0,
												tempForm,
												values,
												false,
												true,
												false,
												null,
												gIsEditable);
		}

		//
		// If the dialog was dismissed, return.
		//
		if (values2 == null) {
			return;
		}
		// The edited value is read back under the column name, the key it was stored under before
		// the dialog.
		Object newValue = ValuesEmulator.get(values2, columnName);
		gTableModel.setValueAt(newValue, row, column);
		setModified(true);
	}

	/*------------------------------------------------------------------------*/
	Object[] convertIDataToObjectArray(IData aValue) {
		// With no keys yet, the first record converted supplies them.
		if (getgKeys() == null) {
			setgKeys(ValuesEmulator.getKeys(aValue));
		}
		Object[] data = new Object[getgKeys().length];
		for (int i = 0; i < getgKeys().length; i++) {
			// A null key leaves its cell null instead of looking it up.
			if (getgKeys()[i] != null) {
				data[i] = ValuesEmulator.get(aValue, getgKeys()[i]);
			}
		}
		return data;
	}

	/*------------------------------------------------------------------------*/
	public void insertNewRow(int row) {
		IData values = null;

		// Without a schema, one is built from the last row, or from an empty record when there are
		// no rows, and kept in gForm, so later calls reuse it and its keys become the columns. The
		// last row's values also fill the dialog; with a schema the dialog opens empty.
		if (gForm == null) {
			IData[] valueList = getData();
			if (valueList == null) {
				values = IDataFactory.create();
			} else {
				values = valueList[valueList.length-1];
			}
			gForm = FormFactory.createForm(null, values);
			setgKeys(gForm.getFieldKeys());
		}

		Window window = SwingUtilities.windowForComponent(this);

		if (window instanceof java.awt.Dialog) {
			values = FormDialog.showModalForm((java.awt.Dialog)window,
											  CaffeineStrings.TABLE_INPUT_VALUES,
											  null,
											  400,
											  0,
											  gForm,
											  values,
											  true);
		} else {
			values = FormDialog.showModalForm((JFrame)window,
											  CaffeineStrings.TABLE_INPUT_VALUES,
											  null,
											  400,
											  0,
											  gForm,
											  values,
											  true);
		}

		// Dismissing the dialog gives null, which the two-argument overload ignores.
		insertNewRow(row, values);
	}

	/*------------------------------------------------------------------------*/
	public void insertNewRow(int row, IData values) {
		// A pending cell edit is committed before the row indices shift.
		if (isEditing()) {
			stopCellEditing();
		}
		if (values == null) {
			return;
		}
		Object[] data = convertIDataToObjectArray(values);
		gTableModel.insertRow(row, data);
		setModified(true);
		// Runs after the insert, once the new row is in the model.
		installNewRowListener();
	}

	/*------------------------------------------------------------------------*/
	public void addRow() {
		IData values = null;

		// Same schema and prefill rules as insertNewRow(int); the dialog result is appended at the
		// end instead.
		if (gForm == null) {
			IData[] valueList = getData();
			if (valueList == null) {
				values = IDataFactory.create();
			} else {
				values = valueList[valueList.length-1];
			}
			gForm = FormFactory.createForm(null, values);
			setgKeys(gForm.getFieldKeys());
		}

		Window window = SwingUtilities.windowForComponent(this);
		if (window instanceof java.awt.Dialog) {
			values = FormDialog.showModalForm((java.awt.Dialog)window,
											  CaffeineStrings.TABLE_INPUT_VALUES,
											  null,
											  400,
											  0,
											  gForm,
											  values,
											  true);
		} else {
			values = FormDialog.showModalForm((JFrame)window,
											  CaffeineStrings.TABLE_INPUT_VALUES,
											  null,
											  400,
											  0,
											  gForm,
											  values,
											  true);
		}

		addRow(values);
		setModified(true);
	}

	/*------------------------------------------------------------------------*/
	public void addRow(IData values) {
		if (values == null) {
			return;
		}

		Object[] data = convertIDataToObjectArray(values);
		// When the model has no columns or no rows, the grid is replaced by a single row whose
		// columns are the current keys, so the first record added defines the headers.
		if (   gTableModel.getColumnCount() < 1
			|| gTableModel.getRowCount() < 1) {
			Object[][] dat = new Object[1][];
			dat[0] = data;
			gTableModel.setData(dat, getgKeys());
			enableIconDisplay();
			adjustView();
		} else {
			gTableModel.addRow(data);
		}
		// If a pending cell edit cannot be stopped, the new row stays in the model but is not
		// opened for editing.
		if (stopCellEditing() != true) {
			return;
		}
		// The appended row is always the last one.
		int selected = gTableModel.getRowCount() - 1;
		editNewRow(selected);
		setModified(true);
	}

	/*------------------------------------------------------------------------*/
	protected Object createRowData() {
		// Builds the template for a blank row. With no rows each cell is an empty String;
		// otherwise each cell gets an empty value of the same type as the first row's cell in that
		// column. No columns gives null.
		int column = getColumnCount();
		if (column > 0) {
			Vector data = new Vector();

			if (gTableModel.getRowCount() < 1) {
				for (int i=0; i<column; i++) {
					data.addElement(new String());
				}
			} else {
				Vector tableData = gTableModel.getDataVector();
				for (int j = 0; j < gTableModel.getColumnCount(); j++) {
					Object obj = ((Vector)tableData.elementAt(0)).elementAt(j);
					if (obj instanceof String) {
						data.addElement(new String());
					} else if (obj instanceof String[]) {
						data.addElement(new String[0]);
					} else if (obj instanceof IData) {
						data.addElement(IDataFactory.create());
					} else if (obj instanceof IData[]) {
						data.addElement(new IData[0]);
					} else {
						// A cell of any other type, including null, adds a null, so the new row
						// keeps the column count.
						data.addElement(null);
					}
				}
			}
			return data;
		}
		return null;
	}

	/*------------------------------------------------------------------------*/
	protected Object createColumnData() {
		// Builds a new column's cells, one per row, typed after each row's first cell; no rows
		// gives null.
		if (gTableModel.getRowCount() > 0) {
			Vector data = new Vector();
			Vector tableData = gTableModel.getDataVector();
			for (int j = 0; j < gTableModel.getRowCount(); j++) {
				// Only String, String[], IData and IData[] first cells add an element.
				Object obj = ((Vector)tableData.elementAt(j)).elementAt(0);
				if (obj instanceof String) {
					data.addElement(new String());
				} else if (obj instanceof String[]) {
					data.addElement(new String[0]);
				} else if (obj instanceof IData) {
					data.addElement(IDataFactory.create());
				} else if (obj instanceof IData[]) {
					data.addElement(new IData[0]);
				}
			}
			return data;
		}
		return null;
	}

	/*------------------------------------------------------------------------*/
	public int[] getColumnsWidth() {

		//
		// Get table column count
		//
		int count = getColumnCount();

		//
		// Get table column model
		//
		TableColumnModel model = getColumnModel();

		// Widths are read in the order the column model holds the columns; no columns gives null.
		if (   count > 0
			&& model != null){

			//
			// Create a integer array to store the columns width
			//
			int[] columnsWidth = new int[count];

			//
			// Store width of the columns in array
			//
			for ( int i = 0; i < count; i++ ) {
				TableColumn column = model.getColumn(i);
				int width = column.getWidth();
				columnsWidth[i] = width;

			}
			return columnsWidth;
		}
		return null;
	}

	/*------------------------------------------------------------------------*/
	/**
	 * Sets the preferred column widths based on the array of integers passed
	 * as parameter.
	 */
	public void setColumnsWidth(int[] columnsWidth){

		if (columnsWidth == null || columnsWidth.length <= 0) {
			return;
		}

		//
		// Get the number of widths passed
		//
		int count = columnsWidth.length;

		//
		// Get table column model
		//
		TableColumnModel model = getColumnModel();

		// Entry i sets the preferred width of column i in the column model, and adjustView then
		// applies them.
		if (   count > 0
			&& model != null) {

			//
			// Set the width of the columns depending on the array of
			// integers passed as parameter
			//
			for ( int i = 0; i < count; i++ ) {
				TableColumn column = model.getColumn(i);
                column.setPreferredWidth(columnsWidth[i]);
			}
			adjustView();
		}
	}

	/*------------------------------------------------------------------------*/
	protected Object cloneData(Object data) {
		// Copies the rows of cells type by type: Strings are shared since they cannot change,
		// String arrays and tables are copied element by element, and IData values are cloned with
		// IDataUtil.clone.
		if (data instanceof Vector[]) {
			Vector[] oldData = (Vector[])data;
			Vector[] newData = new Vector[oldData.length];

			for (int j = 0; j < oldData.length; j++) {
				newData[j] = new Vector();
				for (int i=0; i<oldData[j].size(); i++) {
					Object o = oldData[j].elementAt(i);
					if (o instanceof String) {
						newData[j].addElement(o);
					} else if (o instanceof String[]) {
						newData[j].addElement(stringListCopy((String[]) o));
					} else if (o instanceof String[][]) {
						newData[j].addElement(stringTableCopy((String[][]) o));
					} else if (o instanceof IData) {
						newData[j].addElement(IDataUtil.clone((IData) o));
					} else if (o instanceof IData[]) {
						IData[] obj = (IData[]) o;
						IData[] copy = new IData[obj.length];

						// Each record of an IData[] is cloned into a new array, kept as a single
						// element so the row keeps one element per column.
						for (int k = 0; k < obj.length; k++) {
							copy[k] = IDataUtil.clone(obj[k]);
						}
						newData[j].addElement(copy);
					} else {
						// Any other cell, null included, becomes a single-space String in the
						// copy, which keeps the row's length.
						newData[j].addElement(" ");
					}
				}
			}
			return newData;
		}
		return null;
	}

	/*------------------------------------------------------------------------*/
	private static String[] stringListCopy(String[] o) {
		// The array is new but its Strings are shared.
		String[] s = new String[o.length];
		for (int i = 0; i < o.length; i++) {
			s[i] = o[i];
		}
		return s;
	}

	/*------------------------------------------------------------------------*/
	private static String[][] stringTableCopy(String[][] o) {
		// Each inner row is copied with stringListCopy, so the outer and inner arrays are both
		// new.
		String[][] s = new String[o.length][];
		for (int i = 0; i < o.length; i++) {
			s[i] = stringListCopy(o[i]);
		}
		return s;
	}

	/*------------------------------------------------------------------------*/
	protected DataFlavor getDataFlavor() {
		// Clipboard content is typed as IData[], the same type getData returns.
		return ClipboardItem.createFlavor(IData[].class);
	}

	/*------------------------------------------------------------------------*/
	public void updateActionList() {
		super.updateActionList();
		// Adding rows needs a schema with at least one field; delete, copy, paste and cut follow
		// isButtonsEnabled, which the three-argument constructor turns off when placeButtons is
		// false.
		gAddRowAction.setEnabled((gForm != null) && (gForm.getFieldCount() > 0));
		if (gAddRowButton != null) {
			gAddRowButton.setEnabled(gAddRowAction.isEnabled());
		}
		boolean areButtonsEnabled = isButtonsEnabled();
		gDeleteAction.setEnabled(areButtonsEnabled);
		gCopyAction.setEnabled(areButtonsEnabled);
		gPasteAction.setEnabled(areButtonsEnabled);
		gCutAction.setEnabled(areButtonsEnabled);
	}

	public String[] getgKeys() {
		return gKeys;
	}

	public void setgKeys(String[] strings) {
		gKeys = strings;
	}

}

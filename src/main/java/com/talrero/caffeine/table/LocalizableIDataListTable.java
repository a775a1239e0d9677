package com.talrero.caffeine.table;

import com.talrero.caffeine.dialog.FormDialog;
import com.talrero.caffeine.form.FormFactory;
import com.talrero.caffeine.form.FormField;
import com.talrero.caffeine.form.FormSchema;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.awt.Window;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A functionality upgrade to the basic <code>IDataListTable</code>, offers
 * means for localization.  It is pretty useful for most generic list
 * selection operations.  This table arranges its entries of the type
 * <code>IData</code> as flat slots each of which displays in a column.
 *
 * <p>Column labels come from the form's field labels, falling back to
 * the field keys where no label is set.
 *
 * @see IDataListTable
 */
public class LocalizableIDataListTable
	extends IDataListTable
{

	/**
	 * Maps a column label to its field key, so a column header shown in the table can be traced
	 * back to the field it came from.
	 */
	private Hashtable gLabelKeyPairs;

	// ---------------------------------------------------------------------

	public LocalizableIDataListTable( FormSchema form )
	{
		this( form, true, true ); // has buttons, edit by double-click
	}

	// ---------------------------------------------------------------------

	/**
	 * Creates a new IData table.
	 * @param form The <code>FormSchema</code> containing IPipeline fields.
	 * @param hasButton
	 * @param editOnDoubleClick
	 */
	public LocalizableIDataListTable( FormSchema form, boolean hasButton,
	boolean editOnDoubleClick )
	{
		// Runs the no-argument constructor first; the form, keys and buttons are then set up on
		// top of it.
		this();
		// handle the <code>FormSchema</code>
		gForm = form;
		// With no form, the keys stay unset here and are worked out from the first row later, in
		// setData.
		if ( gForm != null )
		{
			gLabelKeyPairs = gForm.getFieldLabelKeyPairs();
			setgKeys( gForm.getFieldKeys() );
		}
		// buttons
		if ( hasButton )
			addButtons( false );
		else
		{
			// Without buttons, the remove-row key binding is also taken away, so a row can't be
			// deleted from the keyboard either.
			setButtonsEnabled( false );
			unregisterKeyboardAction( gRemoveRowKey );
		}
		// cell edit-on-double-click
		if ( editOnDoubleClick )
			addCellEditingHandler();
	}

	// ---------------------------------------------------------------------

	public LocalizableIDataListTable(){}

	// ---------------------------------------------------------------------

	/**
	 * Sets the IData of the table.
	 * @param data The data to set.
	 */
	@Override
	public void setData( IData[] data )
	{
		// if the pipeline is empty, create a default array of length 0
		if ( data == null )
			data = new IData[0];
		// find the keys from the form
		if ( gForm != null )
		{
			// although inefficient, we grab these keys on the fly in case
			// the form has been modified since
			setgKeys( gForm.getFieldKeys() );
			gLabelKeyPairs = gForm.getFieldLabelKeyPairs();
		}
		else
		{
			// The null check always holds here, because a null array was already replaced by an
			// empty one above.
			boolean dataNotEmpty = ( data != null ) && ( data.length > 0 );
			if ( dataNotEmpty )
			{
				// Keys come only from the first row. A field that appears only in later rows gets
				// no column.
				IData firstValues = data[0];
				if ( firstValues != null )
					setgKeys( ValuesEmulator.getKeys( data[0] ) );
				else
				{
					// if we didnt find a form, and the first data slot is empty
					// we simply create an empty key list
					setgKeys( new String[0] );
				}
			}
			else // data is empty
			{
				// if the form is empty, and no keys can be deduced
				setgKeys( new String[0] );
			}
		}
		// here, we update the data
		updateData( data );
	}

	// ---------------------------------------------------------------------

	/**
	 * This method attaches the rows of values to the table via TableModel's
	 * <code>setData()</code>, then resets the undo history and the
	 * modified flag.
	 * @param data An array of IData.
	 */
	@Override
	void updateData( IData[] data )
	{
		if ( data != null )
		{
			// Each row is as wide as the key list. A row that lacks a key, or is itself null,
			// leaves null cells that the renderer can show as null.
			Object[ ][ ] tableData = new Object[ data.length ][
				this.getgKeys().length ];
			for ( int i = 0; i < data.length; i ++ )
			{
				for ( int j = 0; j < this.getgKeys().length; j ++ )
				{
					if ( data[ i ] != null )
						tableData[ i ][ j ] = ValuesEmulator.get(
							data[ i ], this.getgKeys()[ j ] );
				}
			}
			// the column names
			String[] labels = getColumnLabels();
			// The labels come from the form's field order while the cells follow the key order, so
			// the two orders have to match.
			gTableModel.setData( tableData, labels );
		}
		else
		{
			gTableModel.clearData();
		}
		// Once the data is replaced, the old undo steps no longer line up with the rows, so the
		// history is cleared and the table is marked unmodified.
		gUndoManager.clear();
		this.enableIconDisplay();
		adjustView();
		this.setModified( false );
	}

	// ---------------------------------------------------------------------

	private String[] getColumnLabels()
	{
		// without a form, the keys serve as column names
		if ( gForm == null )
			return this.getgKeys();
		// Labels are sized by the field count and filled in enumeration order; a label of null
		// falls back to the field key.
		String[] labels = new String[ gForm.getFieldCount() ];
		Enumeration formEnum = gForm.getFields();
		FormField currentField = null;
		int k = 0;
		while ( formEnum.hasMoreElements() )
		{
			currentField = ( FormField ) formEnum.nextElement();
			if ( currentField.gLabel != null )
				labels[k] = currentField.gLabel;
			else
				labels[k] = currentField.gKey;
			k ++ ;
		}
		return labels;
	}

	// ---------------------------------------------------------------------

	/**
	 * Edits the value at specified by the coordinates.  Done via a form
	 * dialog holding only the field of the edited column. After the dialog
	 * completes its task, the replacement value is set into the table.
	 */
	@Override
	public void editValueAt( int row, int column )
	{
		if ( !isCellEditable( row, column ) )
			return;
		// grab the value
		Object value = gTableModel.getValueObjectAt( row, column );
		// we use a collator for comparing the column key to the field keys
		Collator coll = Collator.getInstance();
		// First, we use the column name to get the corresponding key
		String label = gTableModel.getColumnName( column );
		// The model holds display labels, so the label is turned back into a field key before the
		// field is looked up. A column with no entry in the map keeps its label as the key.
		String columnKey = null;
		if ( this.gLabelKeyPairs != null )
			columnKey = ( String ) gLabelKeyPairs.get( label );
		if ( columnKey == null )
			columnKey = label;
		// collate the key for a locale-aware comparison
		CollationKey columnCollationKey = coll.getCollationKey( columnKey );
		// insert the value into an empty pipeline
		IData valuesWrapper = IDataFactory.create();
		// The dialog edits a one-entry pipeline holding only the current cell value, under the
		// column key.
		ValuesEmulator.put( valuesWrapper, columnKey, value );
		// grab the data field
		FormField wrapperField = null;
		// Finds the first field whose key collates equal to the column key under the default
		// locale, so keys that differ only in ways the collator ignores still match.
		FormSchema sourceForm = this.getForm();
		if ( sourceForm == null )
			sourceForm = FormFactory.createForm( null, valuesWrapper );
		Enumeration fields = sourceForm.getFields();
		while ( fields.hasMoreElements() && wrapperField == null )
		{
			FormField currentField = ( FormField ) fields.nextElement();
			CollationKey currentFieldKey = coll.
				getCollationKey( currentField.gKey );
			// Lets use a fast comparison while supporting collation...
			if ( columnCollationKey.compareTo( currentFieldKey ) == 0 )
				wrapperField = currentField;
		}
		// create wrapper form
		FormSchema wrapperForm = new FormSchema();
		// If no field key matched, wrapperField is still null at this point.
		wrapperForm.addField( wrapperField );

		// use the enclosing window as the parent of the modal dialog
		Window parent = SwingUtilities.windowForComponent( this );
		IData newValuesWrapper;
		// The dialog is parented to the enclosing window. Any window that is not a Dialog is cast
		// to JFrame.
		if ( parent instanceof java.awt.Dialog )
		{
			newValuesWrapper = FormDialog.showModalForm( ( java.awt.Dialog ) parent,
				CaffeineStrings.TABLE_INPUT_VALUES, null,
			   400, 0, wrapperForm,
				 valuesWrapper, true );
		}
		else
		{
			newValuesWrapper = FormDialog.showModalForm( ( JFrame ) parent,
				CaffeineStrings.TABLE_INPUT_VALUES, null,
			   400, 0, wrapperForm,
			   valuesWrapper, true );
		}
		// A null result from the dialog means the user cancelled, and the cell is left as it was.
		if ( newValuesWrapper == null ) // cancelled
			return;
		// commit the change
		Object newValue = ValuesEmulator.get( newValuesWrapper, columnKey );
		gTableModel.setValueAt( newValue, row, column );
		this.setModified( true );
	}

	// ---------------------------------------------------------------------

	/**
	 * Inserts a new row at the specified index; prompts the user to fill
	 * in the data via a form dialog.
	 * @param row The row index.
	 */
	@Override
	public void insertNewRow( int row )
	{
		IData value = null;

		// if the form is null, we create a default one
		if ( gForm == null )
		{
			// we construct a default form here - in case the user belatedly
			// adds a row
			IData[] allData = this.getData();
			// Without a form, the last existing row is taken as a template. Both its keys and its
			// values seed the new form and the dialog.
			if ( allData == null )
				value = IDataFactory.create();
			else value = allData[allData.length - 1];
			// create an instance of FormSchema
			gForm = FormFactory.createForm( null, value );
			// keys are fetched for later
			this.setgKeys( gForm.getFieldKeys() );
			this.gLabelKeyPairs = gForm.getFieldLabelKeyPairs();
		}
		// detect the parenting dialog
		Window parent = SwingUtilities.windowForComponent( this );
		// The value passed to insertNewRow is the dialog result and can be null when the dialog is
		// cancelled.
		if ( parent instanceof java.awt.Dialog )
		{
			value = FormDialog.showModalForm( ( java.awt.Dialog ) parent,
				CaffeineStrings.TABLE_INPUT_VALUES, null,
			   400, 0, gForm, value, true );
		}
		else
		{
			value = FormDialog.showModalForm( ( JFrame ) parent,
				CaffeineStrings.TABLE_INPUT_VALUES, null,
			   400, 0, gForm, value, true );
		}
		// now, actually insert the new row
		insertNewRow( row, value );
	}

	// ---------------------------------------------------------------------

	/**
	 * Adds a row to the table.
	 * @param data IData to add to table.
	 */
	@Override
	public void addRow( IData data )
	{
		// Null data is ignored, so a cancelled addRow() dialog adds nothing.
		if ( data == null ) // short-circuit tail
			return;
		Object[ ] tableData = convertIDataToObjectArray( data );
		// very important because a new row can be added to a zero-length
		// array. So we recompute the table data
		if ( ( gTableModel.getColumnCount() >= 1 ) && ( gTableModel.
		   getRowCount() >= 1 ) )
		{
			// Appending only works once the model already has rows and columns. An empty model is
			// rebuilt with this single row and the column labels instead.
			gTableModel.addRow( tableData );
		}
		else // zero length table case
		{
			Object[ ][ ] dat = new Object[ 1 ][ ];
			dat[0] = tableData;
			// the column names
			String[] labels = getColumnLabels();
			// update the model's data
			gTableModel.setData( dat, labels );
			// update the visual aspects of the view
			this.enableIconDisplay();
			adjustView();
		}
		// stop any editing in progress before editing the new row
		if ( !stopCellEditing() )
			return;
		// here, we will call the edit handler so that we can invoke edit mode
		// on the last row
		int selected = gTableModel.getRowCount() - 1;
		// Opens the new row for editing, but only if any edit already in progress could be
		// stopped; otherwise the row stays and the modified flag is not set.
		editNewRow( selected );
		// fix the flag
		this.setModified( true );
	}

	// ---------------------------------------------------------------------

	/**
	 * Prompts the user to fill in the new row via a form dialog,
	 * then adds the row to the table.
	 */
	@Override
	public void addRow()
	{
		// Same flow as insertNewRow(int), but the filled-in row is appended at the end through
		// addRow(IData).
		IData value = null;

		// if the form is null, we create a default one
		if ( gForm == null )
		{
			// we construct a default form here - in case the user belatedly
			// adds a row
			IData[] allData = this.getData();
			if ( allData == null )
				value = IDataFactory.create();
			else value = allData[allData.length - 1];
			// create an instance of FormSchema
			gForm = FormFactory.createForm( null, value );
			// keys are fetched for later
			this.setgKeys( gForm.getFieldKeys() );
			this.gLabelKeyPairs = gForm.getFieldLabelKeyPairs();
		}
		// detect the parent
		Window parent = SwingUtilities.windowForComponent( this );
		if ( parent instanceof java.awt.Dialog )
		{
			value = FormDialog.showModalForm( ( java.awt.Dialog ) parent,
				CaffeineStrings.TABLE_INPUT_VALUES, null,
			   400, 0, gForm, value, true );
		}
		else
		{
			value = FormDialog.showModalForm( ( JFrame ) parent,
				CaffeineStrings.TABLE_INPUT_VALUES, null,
			   400, 0, gForm, value, true );
		}
		// Uses the normal add API for a LocalizableIDataListTable.
		addRow( value );
		// fix the flag
		this.setModified( true );
	}
}

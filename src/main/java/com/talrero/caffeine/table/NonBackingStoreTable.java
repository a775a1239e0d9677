package com.talrero.caffeine.table;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table class that disables the backing store of its viewport. Useful
 * when editor components must be movable along with their
 * JTable in a JViewport.
 *
 * @see JTable
 */
public class NonBackingStoreTable
extends JTable
{

	// ---------------------------------------------------------------------

	public NonBackingStoreTable()
	{
		super();
		// Every constructor ends here, so each table gets the same header, renderer and editor
		// setup.
		initState();
	}

	// ---------------------------------------------------------------------

	public NonBackingStoreTable( TableModel dm )
	{
		super( dm );
		initState();
	}

	// ---------------------------------------------------------------------

	public NonBackingStoreTable( TableModel dm, TableColumnModel cm )
	{
		super( dm, cm );
		initState();
	}

	// ---------------------------------------------------------------------

	public NonBackingStoreTable( TableModel dm, TableColumnModel cm,
	ListSelectionModel sm )
	{
		super( dm, cm, sm );
		initState();
	}

	// ---------------------------------------------------------------------

	public NonBackingStoreTable( int numRows, int numColumns )
	{
		super( numRows, numColumns );
		initState();
	}

	// ---------------------------------------------------------------------

	public NonBackingStoreTable( Vector rowData, Vector columnNames )
	{
		super( rowData, columnNames );
		initState();
	}

	// ---------------------------------------------------------------------

	public NonBackingStoreTable( Object[][] rowData, Object[] columnNames )
	{
		super( rowData, columnNames );
		initState();
	}

	// ---------------------------------------------------------------------

	private void initState()
	{
		// columns cannot be reordered
		this.getTableHeader().setReorderingAllowed( false );
		// default renderer
		this.setDefaultRenderer( String.class, new TextFieldCellRenderer() );
		// default cell editor
		this.setDefaultEditor( String.class, new TextFieldCellEditor() );
	}

	// ---------------------------------------------------------------------

	Rectangle getEditorCompBounds( int row, int column, boolean includeSpacing )
	{
		// the editor component covers the cell's rectangle
		return getCellRect( row, column, includeSpacing );
	}

	// ---------------------------------------------------------------------

	/**
	 * Starts editing the given cell, placing the editor component on the
	 * bounds of that cell before it is added to the table.
	 * @see JTable#editCellAt(int, int, EventObject)
	 * @param row
	 * @param column
	 * @param e The event that may start the editing.
	 * @return <code>true</code> if the editing was started, otherwise
	 * <code>false</code>.
	 */
	@Override
	public boolean editCellAt( int row, int column, EventObject e )
	{
		// A current edit that refuses to stop blocks editing of the new cell.
		if ( isEditing() && cellEditor != null && !cellEditor.stopCellEditing() )
			return false;

		if ( !isCellEditable( row, column ) )
			return false;

		TableCellEditor editor = getCellEditor( row, column );

		if ( editor != null )
		{
			// The editor component is prepared before the editability check, so it exists even
			// when the method returns false.
			editorComp = prepareEditor( editor, row, column );
			// A text-field editor in the selected cell is treated as editable even when the event
			// alone would not start editing.
			boolean isEditable = editor.isCellEditable( e );
			boolean isSelected = isRowSelected( row ) && ( column ==
			   getSelectedColumn() );
			// if we're passing the user input to the text editor, it should
			// also be permitted
			if ( editor instanceof JTextField && isSelected )
				isEditable = true;
			if ( isEditable )
			{
				// here is where we set the bounds
				editorComp.setBounds( this.getEditorCompBounds( row,
				   column, false ) );
				// The bounds are set before the component is added, so it appears on the cell
				// straight away instead of at a default position.
				add( editorComp );
				editorComp.requestFocus();
				editorComp.validate();

				setCellEditor( editor );
				setEditingRow( row );
				setEditingColumn( column );
				// The table listens for the editor's stop and cancel events.
				editor.addCellEditorListener( this );

				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------

	/**
	 * Disables the backing store of the enclosing scroll pane's viewport.
	 */
	@Override
	protected void configureEnclosingScrollPane()
	{
		// The superclass setup runs first; the backing store is switched off after it.
		super.configureEnclosingScrollPane();

		Container p = getParent();
		// first, we check if the immediate parent is a viewport
		if ( p instanceof JViewport )
		{
			// grab its parent container
			Container gp = p.getParent();
			// if its a JScrollPane
			if ( gp instanceof JScrollPane )
			{
				JScrollPane scrollPane = ( JScrollPane
				   ) gp;
				// Make certain we are the viewPort's view and not, for
				// example, the rowViewport on a list that's been put in the
				// row header
				JViewport viewport = scrollPane.getViewport();
				// Does nothing when this table is not the main view, for example when it sits in a
				// row header.
				if ( viewport == null || viewport.getView() != this )
					return;
				// Without a backing store the viewport repaints instead of blitting, so editor
				// components move along with the table when it scrolls.
				scrollPane.getViewport().setBackingStoreEnabled( false );
			}
		}
	}
}

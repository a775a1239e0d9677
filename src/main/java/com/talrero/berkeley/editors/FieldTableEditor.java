package com.talrero.berkeley.editors;

import com.talrero.berkeley.beans.JTreeTable;
import com.talrero.berkeley.beans.TreeTableModelAdapter;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * An editor component for the cells of the tree table in a field table
 */
public class FieldTableEditor implements TableCellEditor
{
    /**
     * The table model for this editor
     */
    TreeTableModelAdapter _treeModel;

    /**
     * The edit component for the current cell
     */
    DefaultCellEditor _edit;

    /**
     * Created anew for each text edit; it stays pointing at the last text field even while a check
     * box is editing.
     */
    DefocusingTableTextField text;

    JTreeTable _table;

    /**
     * Construct a table cell editor
     */
    public FieldTableEditor ( JTreeTable tree )
    {
        _table = tree;
        // The tree model must be a TreeTableModelAdapter or construction throws.
        _treeModel = (TreeTableModelAdapter) tree.getModel();
    }

    /**
     * Return the component that edits a cell: a check box for boolean
     * values, otherwise a text field.
     */
    @Override
    public Component getTableCellEditorComponent ( JTable table, Object value, boolean isSelected, int row, int column )
    {
        // Cleared first so the delegating methods never act on a stale editor from the previous
        // cell.
        _edit = null;
        Component edComponent;
        if ( value instanceof Boolean )
        {
            JCheckBox checkBox = new JCheckBox();
            checkBox.setHorizontalAlignment ( SwingConstants.CENTER );
            DefaultCellEditor check = new DefaultCellEditor ( checkBox );
            _edit = check;
            // Boolean cells get their check box at once, without the focus-loss handling given to
            // text fields.
            return check.getTableCellEditorComponent ( table, value, isSelected, row, column );

        }

        text = new DefocusingTableTextField();
        text.setFont ( table.getFont() );
        text.addActionListener ( new ActionListener()
        {
            @Override
            public void actionPerformed ( ActionEvent evt )
            {
                stopCellEditing();
            }
        } );
        // A null value is shown as empty text.
        text.setText ( value == null ? "" : value.toString() );
        _edit = new DefaultCellEditor ( text );
        edComponent = _edit.getTableCellEditorComponent ( table, value, isSelected, row, column );

        // Tells the focus handler which component counts as still editing.
        text.setEditor ( edComponent );

        return edComponent;
    }

    /**
     * Return the value of the cell editor
     * if there is an editor component, null otherwise.
     */
    @Override
    public Object getCellEditorValue()
    {
        if ( _edit != null )
        {
            return _edit.getCellEditorValue();
        }
        else
        {
            return null;
        }
    }

    @Override
    public void addCellEditorListener ( CellEditorListener l )
    {
        if ( _edit != null )
        {
            _edit.addCellEditorListener ( l );
        }
    }

    /**
     * Stop the editing session in the current cell editor,
     * returning false if the value is invalid.
     */
    @Override
    public boolean stopCellEditing()
    {
        if ( _edit != null )
            return _edit.stopCellEditing();
        // With no active editor there is nothing to reject, so stopping always succeeds.
        return true;
    }

    /**
     * Cancel editing in the current cell editor.
     */
    @Override
    public void cancelCellEditing()
    {
        if ( _edit != null )
        {
            _edit.cancelCellEditing();
        }
    }

    /**
     * Return true if the current cell may be edited.
     */
    @Override
    public boolean isCellEditable ( EventObject evt )
    {
        if ( _edit == null )
            return true;
        return _edit.isCellEditable ( evt );
    }

    /**
     * Return true if the current cell can be selected
     * without cancelling the editor.
     */
    @Override
    public boolean shouldSelectCell ( EventObject evt )
    {
        if ( _edit != null )
            return _edit.shouldSelectCell ( evt );
        return true;
    }

    @Override
    public void removeCellEditorListener ( CellEditorListener l )
    {
        if ( _edit != null )
            _edit.removeCellEditorListener ( l );
    }

    public class DefocusingTableTextField extends JTextField
    {
        Component _editor;

        public DefocusingTableTextField()
        {
            super();
            addFocusListener ( new FocusListener()
            {
                @Override
                public void focusGained ( FocusEvent e )
                {
                    // nop
                }

                @Override
                public void focusLost ( FocusEvent e )
                {
                    // Deferred until after the focus change, so that the window's new focus owner
                    // is known when deciding whether to stop.
                    SwingUtilities.invokeLater ( new TblEditorFocusLostEvent() );
                }

            } );
        }

        public void setEditor ( Component editor )
        {
            _editor = editor;
        }

        protected boolean isTableInsideDialog()
        {
            Window frame = SwingUtilities.windowForComponent ( _table );
            if ( frame == null )
                return false;
            if ( frame instanceof JDialog )
                return true;
            return false;
        }

        public void focusLostStopEditing()
        {
            // A later cell's editor has replaced this field's; that edit is not this field's to stop.
            if ( _edit == null || _edit.getComponent() != this )
                return;
            Window frame = SwingUtilities.windowForComponent ( _table );
            if ( frame == null )
            {
                // Without a window, focus cannot be checked, so the edit is committed.
                _edit.stopCellEditing();
                return;
            }
            Component currentFocusOwner = frame.getFocusOwner();
            if ( currentFocusOwner == null )
            {
                _edit.stopCellEditing();
            }

            else if ( currentFocusOwner == _editor )
            {
                // Nothing to do the user is still editing
            }
            else if ( currentFocusOwner == this )
            {
                // Focus came back to this field, so it is requested again to keep the edit alive.
                currentFocusOwner.requestFocus();
            }
            else
            {
                // Commit before passing focus on; a button still held down is then clicked so the
                // click that took focus still acts.
                _edit.stopCellEditing();
                currentFocusOwner.requestFocus();
                if ( currentFocusOwner instanceof AbstractButton
                        && ( (AbstractButton) currentFocusOwner ).getModel().isPressed() )
                {
                    ( (AbstractButton) currentFocusOwner ).doClick();
                }
            }
        }

        /**
         * Used only as a Runnable through invokeLater; no thread is ever started.
         */
        class TblEditorFocusLostEvent extends Thread
        {
            public void run()
            {
                focusLostStopEditing();
            }
        };

    }
}

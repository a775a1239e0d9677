package com.talrero.berkeley.editors;

import com.talrero.berkeley.beans.SunJTreeTable;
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
 * Field Table editor.  This basically just a cell editor for an
 * editable cell.  This associates the JTreeTable with this editor.
 */
public class SunFieldTableEditor implements TableCellEditor {

    TreeTableModelAdapter _treeModel;
    DefaultCellEditor _edit;
    DefocusingTableTextField text;
    SunJTreeTable _table;

    public SunFieldTableEditor(SunJTreeTable tree) {
        _table = tree;
        _treeModel = (TreeTableModelAdapter)tree.getModel();
    }

    /**
     * Required implementation of CellEditor.
     */
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {

        // Cleared on every call so the delegate methods below follow only the current cell's
        // editor. While it is null they act as a no-op that permits editing.
        _edit = null;
        // Boolean values are edited with a centred check box; every other value gets a text field.
        if (value instanceof Boolean) {
            JCheckBox checkBox = new JCheckBox();
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            DefaultCellEditor check = new DefaultCellEditor(checkBox);
            _edit = check;
            return check.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
        else {
            // Any other value is edited as text.
            text = new DefocusingTableTextField();
            text.setFont(table.getFont());
            text.addActionListener(new ActionListener () {
                    public void actionPerformed(ActionEvent evt) {
                        stopCellEditing();
                    }
                });

            // A null non-Boolean value is shown as empty text.
            text.setText(value == null ? "" : value.toString());
            _edit = new DefaultCellEditor(text);
            Component edComponent = _edit.getTableCellEditorComponent(table, value, isSelected, row, column);
            // The field must know its editor component so a focus loss can tell whether focus
            // actually moved away.
            text.setEditor(edComponent);
            return edComponent;
        }
    }


    public Object getCellEditorValue() {
        if (_edit != null)
            return _edit.getCellEditorValue();
        else
            return null;
    }

    /**
     * Listeners reach only the delegate that exists right now. A delegate created later for a new
     * cell does not get them.
     */
    public void addCellEditorListener(CellEditorListener l) {
        if (_edit != null)
            _edit.addCellEditorListener(l);
    }

    public boolean stopCellEditing() {
        if (_edit != null)
            return _edit.stopCellEditing();
        else
            return true;
    }

    public void cancelCellEditing() {
        if (_edit != null)
            _edit.cancelCellEditing();
    }

    public boolean isCellEditable(EventObject evt) {
        if (_edit == null)
            return true;
        else
            return _edit.isCellEditable(evt);
    }

    public boolean shouldSelectCell(EventObject evt) {
        if (_edit != null)
            return _edit.shouldSelectCell(evt);
        else
            return true;
    }

    public void removeCellEditorListener(CellEditorListener l) {
        if (_edit != null)
            _edit.removeCellEditorListener(l);
    }

    /**
     *  Text field that stops cell editing when it loses the focus.
     */
    public class DefocusingTableTextField extends JTextField {
        Component _editor;

        public DefocusingTableTextField() {
            addFocusListener(new FocusListener() {
                    public void focusLost(FocusEvent e) {
                        // The check is deferred until the focus change finishes, so the window's
                        // new focus owner is known. Only run() is used, on the event thread, and
                        // no thread is started.
                        SwingUtilities.invokeLater(new TblEditorFocusLostEvent());
                    }

                    public void focusGained(FocusEvent e) {}
                });
        }

        public void setEditor(Component editor) {
            _editor = editor;
        }

        protected boolean isTableInsideDialog() {
            Window frame = SwingUtilities.windowForComponent(_table);

            if (frame == null)
                return false;
            else if (frame instanceof JDialog)
                return true;
            else
                return false;
        }        

        public void focusLostStopEditing() {
            // A later cell's editor has replaced this field's; that edit is not this field's to stop.
            if (_edit == null || _edit.getComponent() != this)
                return;
            Window frame = SwingUtilities.windowForComponent(_table);
            if (frame == null) {
                // With no window, editing is stopped straight away.
                _edit.stopCellEditing();
                return;
            }
        
            Component currentFocusOwner = frame.getFocusOwner();
            
            // No focus owner in the window: stop editing.
            if (currentFocusOwner == null) {
                _edit.stopCellEditing();
            }
            else if (currentFocusOwner != _editor) {
                // If focus came back to this field it is requested again. Otherwise editing stops
                // first, then focus moves on and a button still held down is clicked, so a click that took
                // focus away from the edit still runs its action.
                if (currentFocusOwner == this) {
                    currentFocusOwner.requestFocus();
                }
                else {
                    _edit.stopCellEditing();
                    currentFocusOwner.requestFocus();
                    if (currentFocusOwner instanceof AbstractButton
                            && ((AbstractButton)currentFocusOwner).getModel().isPressed()) {
                        ((AbstractButton)currentFocusOwner).doClick();
                    }
                }
            }
        }

        class TblEditorFocusLostEvent extends Thread {
            public void run() {
                focusLostStopEditing();
            }
        }
    }
}

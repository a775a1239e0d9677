/*
 * Edits a property as plain text in one reusable JTextField. setInitialValue copies the value's
 * string form into the field, and pressing Enter or moving focus away calls stopCellEditing, after
 * which getEditorValue returns the field text. A READ_ONLY argument in setupEditorContext makes
 * the editor read-only, on top of any read-only rule from GenericEditor. Display uses a renderer
 * with the read-only background.
 */
package com.talrero.berkeley.editors;

import com.talrero.berkeley.beans.TreeTableDispatchRenderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

public class StringEditor extends GenericEditor implements ComplexEditor {
    JTextField _textField;
       
    boolean _readOnly = false;

    private DefaultTableCellRenderer readOnlyStringRenderer = new DefaultTableCellRenderer();

    public static final Integer READ_ONLY = new Integer (1);

    public StringEditor() {
	readOnlyStringRenderer.setBackground(TreeTableDispatchRenderer.READ_ONLY_BACKGROUND);
	
	_textField = new JTextField();
	_textField.addActionListener(new ActionListener () {
		public void actionPerformed(ActionEvent evt) {
		    stopCellEditing();
		}
	    });
	_textField.addFocusListener(new FocusListener () {
		public void focusLost(FocusEvent fe) {
		    stopCellEditing();
		}
		public void focusGained(FocusEvent fe) {}
	    });
    }

    /** Setup the initial state of the editor. */
    public void setInitialValue(Object initialValue) {
	// initialValue must be non-null, since toString is called on it.
	_textField.setText(initialValue.toString());
    }
    
    public Object getEditorValue() {
	return _textField.getText();
    }

    public boolean allowEditingSubProperties() {
	return true;
    }

    public boolean isReadOnly(Object value) {
	boolean isReadOnly = super.isReadOnly(value) || _readOnly;
	return isReadOnly;
    }

    public void setupEditorContext(Object bean, Object[] args, ErrorReporter errorReporter) {
        // Only an Integer first argument changes the flag: 1 sets read-only, any other Integer
        // clears it, and anything else keeps the previous setting.
        if (args != null && args.length > 0 && args[0] instanceof Integer) {
            int val = ((Integer)args[0]).intValue();
            if (val == READ_ONLY.intValue()) {
                _readOnly = true;
            }
            else {
                _readOnly = false;
            }
        }        
    }

    public Component getEditorComponent(JComponent table, Object value, boolean isSelected, int row, int column, boolean expanded, boolean leaf) {
	// The same field serves every cell, so it shows the text from the latest setInitialValue call.
	JTextField textField = _textField;
	setFont(table.getFont());
	setComponentProperties(textField);
	
	return textField;
    }
    
    public Component getRendererComponent(JComponent container, Object value, boolean isSelected, int row, int column) {
	// container must be a JTable. Focus is always passed as false, so the renderer never draws a
	// focus border.
	return readOnlyStringRenderer.getTableCellRendererComponent((JTable)container, value, isSelected, false, row, column);
    }

}

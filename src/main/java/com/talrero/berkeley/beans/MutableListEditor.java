/*
 * Edits a value picked from a combo-box list. The model is rebuilt from the superclass's
 * _fixedList each time the editor context is set up, and its selected item serves as both the
 * initial and the returned value.
 */
package com.talrero.berkeley.beans;

import com.talrero.berkeley.editors.ErrorReporter;
import com.talrero.berkeley.editors.ListEditor;

import javax.swing.DefaultComboBoxModel;

public class MutableListEditor extends ListEditor {

    public MutableListEditor() {
        _model = new DefaultComboBoxModel();
    }

    @Override
	public void setupEditorContext(
        Object bean,
        Object[] args,
        ErrorReporter errorReporter){
    
        super.setupEditorContext(bean, args, errorReporter);
        // Replaces any earlier model, so a selection made before setup is discarded.
        _model = new DefaultComboBoxModel(_fixedList.toArray());
    }

    @Override
	public Object getEditorValue() {
        return _model.getSelectedItem();
    }
    
    @Override
	public void setInitialValue(Object value) {
        _model.setSelectedItem(value);
    }
}

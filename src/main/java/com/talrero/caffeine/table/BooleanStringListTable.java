/*
 * Installs a boolean text-field editor as the table's default cell editor. On every focus loss, it
 * records whether focus moved to a component that must not trigger validation, storing the answer
 * in an inherited flag.
 */
package com.talrero.caffeine.table;

import com.talrero.caffeine.i18n.ValidatorFocusAdapter;
import com.talrero.caffeine.text.BooleanCaffeineTextField;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.DefaultCellEditor;

public class BooleanStringListTable extends StringListTable {
	//=================================================================================
	// Constructor
	//=================================================================================
	public BooleanStringListTable(Integer aType, String aName, String aTypeString) {
		super(aType,aName, aTypeString);
	}
	//=================================================================================
	// installValidatingCellEditor
	//=================================================================================
	protected void installValidatingCellEditor(Integer aType, String aName, String aTypeString) {
		// Assigned to the inherited textField, so the focus listener below reads this same
		// instance.
		textField = new BooleanCaffeineTextField(false, null, aType, aName, aTypeString, false);
		DefaultCellEditor tableTextFieldEditor = new DefaultCellEditor(textField);
		// Registered for Object.class, so it edits any column with no more specific editor.
		setDefaultEditor(java.lang.Object.class, tableTextFieldEditor);
		// Make the table value validate (commit) when losing focus
		textField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// This is null when focus leaves to another window or to nothing, and it is passed
				// on as is.
				Component opposite = e.getOppositeComponent();
				// Remember whether the focus went to a component that must not trigger validation
				doNotValidateDueToSpecialFocusLoss = ValidatorFocusAdapter.losingFocusToASpecialComponent(textField, opposite);
			}
		});
	}

}

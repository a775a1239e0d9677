package com.talrero.caffeine.table;

import com.talrero.caffeine.action.ActionKeys;
import com.talrero.caffeine.form.FormSchema;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.Icons;

import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * Implements additional button support for tables that lay their data out in forms.
 * This implementation is application agnostic, especially as to how forms tables
 * are edited and what sizes are appropriate.
 */
public abstract class FormTable extends ToolBarTable {
	protected FormSchema gForm;
	private JButton gEditRowButton;
	/**
	 * Add extra buttons which are specific to rocord oriented data.
	 */
	public void addButtons(
		boolean rowsAndColumns) {
			super.addButtons( rowsAndColumns );
			buttonPanel.add( Box.createVerticalStrut(7));
			gEditRowButton = addAButton(Icons.ICON_EDITROW, buttonPanel, CaffeineStrings.TABLE_EDIT_ROW);
			gEditRowButton.addActionListener(this);
	}
	//=================================================================================
    // actionPerformed
    //=================================================================================
	/**
	 * This is public beacuse it is the result of an interface and can not be made
	 * protected easily.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == gEditRowButton) {
			// The edit action runs before the base class handles the event, and the base class
			// still sees the edit button event.
			gEditRowAction.actionPerformed(e);
		}
		super.actionPerformed(e);
	}
	//=================================================================================
    // editRow
    //=================================================================================
	/**
	 * Allow derived classes to provide a reaction for editing a row in a table.
	 */
	abstract protected void editRow(int row);

	
	//===========================================================================================================
    // gEditRowAction
    //===========================================================================================================
	/**
	 * This action gets called when someone pushes the edit row button.
	 */
    private ActionKeys gEditRowAction = new ActionKeys(gActions, "TableEditor_Edit_Row") {
        // Only the first selected row is edited, even when several rows are selected.
        public void actionPerformed(ActionEvent e) {
			// Edit the first selected row:
			int[] linesSelected = getSelectedRows();
			if( linesSelected != null && linesSelected.length > 0 ) {
				int selectedRow = linesSelected[0];
				editRow( selectedRow );
			}
        }
    };
	//===========================================================================================================
    // updateActionList 
    //===========================================================================================================
    /**
     * Helps to maintain the controls.
     */
	public void updateActionList( ) {
		super.updateActionList();
		// Rows can be added only once a form schema is set; this overrides whatever the base class
		// decided.
		gAddRowAction.setEnabled( gForm != null );
		if( gAddRowButton != null ) {
			gAddRowButton.setEnabled(gAddRowAction.isEnabled());
		}
		// Editing is tied to the copy action, so it is on exactly when copying is on.
		gEditRowAction.setEnabled( gCopyAction.isEnabled() );
		if(gEditRowButton != null){
			gEditRowButton.setEnabled(gCopyAction.isEnabled());
		}
	}
}

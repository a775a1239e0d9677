package com.talrero.berkeley.beans;

import com.talrero.berkeley.editors.GenericEditor;
import com.talrero.berkeley.editors.ListEditor;
import com.talrero.berkeley.editors.StringRenderer;
import com.talrero.caffeine.table.TextCellEditor;
import com.talrero.caffeine.text.CaffeineTextField;
import com.talrero.caffeine.text.NumericTextField;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.utils.KeyTypedBuffer;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyEditor;
import java.text.ParseException;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * An editor for the table that dispatches to different editors depending on the
 * property entry of the row being edited and on the value being edited.
 */
public class TreeTableDispatchEditor implements TableCellEditor {
    TreeTableModelAdapter _treeModel;
    PropertyEditor        _propEditor;
    DefaultCellEditor     _edit;
    TableCellEditor       _tcPropEditor;
    JTreeTable            _table;

    /*
     * Text field used for validating string editing. It is created from the
     * complex editor arguments of the property entry (the class of the
     * text field and the data it needs to configure itself).
    */
    private CaffeineTextField validatingTextField;
    /*
     * Flag for not validating the field (or showing an error message)
     * when the focus lost is a special focus lost.
    */
    private boolean doNotValidateDueToSpecialFocusLoss;
    /*
     * Flag for not validating when the enter press was invalid.
     */
    private boolean doNotValidateBecauseEnterWasInvalid;
    private KeyTypedBuffer keyTypedBuffer;

    /**
     * Construct a table dispatch editor.
     *
     * @param tree The table being edited.
     */
    public TreeTableDispatchEditor(JTreeTable tree) {
        _table     = tree;
        _treeModel = (TreeTableModelAdapter)tree.getModel();
    }
 public TreeTableDispatchEditor(JTreeTable propertiesTreeTable, KeyTypedBuffer keyTypedBuffer) {
        _table     = propertiesTreeTable;
        _treeModel = (TreeTableModelAdapter)propertiesTreeTable.getModel();
        this.keyTypedBuffer = keyTypedBuffer;
    }
    /**
     * Override default to return a TableCellEditor based on the row of
     * the cell being edited.
     *
     * @param table Table being edited.
     * @param value The object being edited.
     * @param isSelected Whether object has been selected.
     * @param row Row of object being edited.
     * @param column Column of object being edited.
     * @return TableCellEditor object.
     */
    public java.awt.Component getTableCellEditorComponent(final JTable table,
                                                          Object       value,
                                                          boolean      isSelected,
                                                          int          row,
                                                          int          column) {

        // The row index is taken as a tree row; nodeForRow must yield a PropertyEntry or the cast
        // fails.
        PropertyEntry e  = (PropertyEntry)_treeModel.nodeForRow(row);
        _propEditor      = e.getEditor();
        // Cleared first so the wrapper methods below route to _tcPropEditor unless the string
        // editor path sets it again.
        _edit            = null;
        
        final Component editor;

        // Booleans are checked before the property editor, so a Boolean value always gets the
        // boolean editor even when the entry has a custom or tagged editor.
        if (value instanceof Boolean) {
            editor =  setupBooleanEditor(e, table, value, isSelected, row, column);
        } else if (_propEditor != null && _propEditor.supportsCustomEditor()) {
           _tcPropEditor    = e.getTCPropertyEditor();
            editor =  _tcPropEditor.getTableCellEditorComponent(table, value, isSelected,row, column);
        } else if ( _propEditor != null && _propEditor.getTags() != null) {
            _tcPropEditor    = e.getTCPropertyEditor();
            editor = _tcPropEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
        } else if (_propEditor == null && e.getGenericEditor()!= null) {
            Component comp = setupGenericEditor(e, value, table, isSelected, row, column);
            editor = comp;
        } else {
          editor =  setupStringEditor(e,table, value, isSelected, row, column);
        }

       /*
        * The last typed key is re-dispatched to the editor once it gains the focus.
        */
       editor.addFocusListener(new FocusAdapter() {
    	   public void focusGained(FocusEvent e) {
    		   redispatchLastKeyTypedTo(editor);
    	   }
       });

       
        if (editor instanceof JComponent) {
			JComponent jrenderer = (JComponent) editor;
			jrenderer.setBorder(StringRenderer.getFocusBorder());
		}
        return editor;
        
    }
    
    private void redispatchLastKeyTypedTo(Component editor) {
    	// If no keyTyped event is recorded, do nothing.
    	if (keyTypedBuffer == null || !keyTypedBuffer.wasThereAKeyTyped())
    		return;
    	final char lastKeyTyped = keyTypedBuffer.getLastKeyTyped();
    	// The buffer is cleared before replay so the same key is not dispatched twice if focus is
    	// gained again.
    	keyTypedBuffer.clearBuffer();
    	// A quick hack for situations where the component
    	// is opening a popup. This will properly position the
    	// popup.
    	if (_tcPropEditor instanceof ListEditor)
    		((ListEditor)_tcPropEditor).showPopup();
    	
    	// Deferred so the key reaches the editor after the focus change and any popup shown above
    	// have finished.
    	SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
    			// The recorded character is replayed as a KEY_PRESSED event with VK_UNDEFINED as
    			// key code.
    			editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED,
                        EventQueue.getMostRecentEventTime(),
                        0,
                        KeyEvent.VK_UNDEFINED, lastKeyTyped));
    		}
	});
	}

	private Component  setupStringEditor(PropertyEntry aPropertyEntry,JTable table, Object value, boolean isSelected, int row, int column) {
    	/*
    	 * Returns the arguments (if any) for the validating text field
    	 */
    	Object[] complexEditorArguments = aPropertyEntry.getComplexEditorArguments();
    	//This property decides if the property will have a ValidatingTextField instance to process the inputs
    	boolean isValidating = false;
    	// Any non-empty argument array turns on validation; an empty array keeps the plain text
    	// editor.
    	if(complexEditorArguments.length > 0) isValidating = true;
    	
    	if(!isValidating) {
    		TextCellEditor textCellEditor = TextCellEditor.getInstance(true);
            _edit = textCellEditor;
    	} else {
    	initializeValidatingTextField(complexEditorArguments);
    	_edit = new DefaultCellEditor(validatingTextField);
    	}
    	// Focus loss on the text component is forwarded to the table so it can decide whether
    	// editing ends.
    	_edit.getComponent().addFocusListener
    	(new FocusAdapter() {

    		public void focusLost(FocusEvent e) {
                    ((JTreeTable)table).proxyForFocusLost();
            }
     });
    	return _edit.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

	/*
	 * 	Creates the validating text field using the class and the data
	 *  given in the complex editor arguments.
	 * 
	 **/
	private void initializeValidatingTextField(Object[] complexEditorArguments) {
		// read the class
		Class validatingTextFieldClass = (Class) complexEditorArguments[0];
		
		// Numeric fields need arguments laid out as class, int[] {type, limit}, boolean[] with at
		// least four flags, and an optional int[] at index 3.
		if ( validatingTextFieldClass == NumericTextField.class)
		{
			// read the integer data
			int[] intArray = (int[]) complexEditorArguments[1];
			// read the boolean data
			boolean[] booleanArray = (boolean[]) complexEditorArguments[2];
			int type = intArray[0];
			int limit = intArray[1];
			boolean positiveNumberOnly = booleanArray[0];
			boolean formatTheNumberValue = booleanArray[1];
			boolean allowGrouping = booleanArray[2];
			boolean allowNull = booleanArray[3];
			validatingTextField = new NumericTextField(
					type, limit, positiveNumberOnly, formatTheNumberValue, allowGrouping);			
			((NumericTextField)validatingTextField).setNullAllowed(allowNull);
			setMinNonNegativeValueForValidatingTextField(complexEditorArguments);
		}
		// See if an alternate implementation of this class was specified
		if ( ValidatingTextField.class.isAssignableFrom(validatingTextFieldClass) )
		{
			try
			{
				validatingTextField = (CaffeineTextField)validatingTextFieldClass.newInstance();			
			} 
			catch (InstantiationException e)
			{
				// On failure the previous validatingTextField, possibly null or from an earlier
				// row, is left in place.
				CaffeineUtils.logException(e);
			}
			catch (IllegalAccessException e)
			{
				CaffeineUtils.logException(e);
			}			
		}
	}
   /*
    * The extra parameter about the minNonNegativeValue that 
    * is used to initialize the ValidatingTextField
    */
	private void setMinNonNegativeValueForValidatingTextField(Object[] complexEditorArguments) {
		
        // Only a four-element argument array carries the minimum value; other lengths skip it.
        if(complexEditorArguments.length == 4) {
        	int[] intArray2 = (int[]) complexEditorArguments[3];
    		int minNonNegativeValue = intArray2[0];
    		
        	try {
				((NumericTextField)validatingTextField).setMinNonNegativeValue(minNonNegativeValue);
			} 
        	catch (FormattedException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}						
        }
	}

	
	
	
	private Component setupGenericEditor(PropertyEntry e, Object value, JTable table, boolean isSelected, int row, int column) {
		_tcPropEditor    = e.getGenericEditor();
		// Read-only is only ever set to true here, never reset, so a shared generic editor keeps a
		// read-only state from an earlier row.
		if (isReadOnly(e)) {
			((GenericEditor)_tcPropEditor).setReadOnly(true);
		}
		((GenericEditor)_tcPropEditor).setInitialValue(value);
		Component comp = _tcPropEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
		comp.setFont(table.getFont());
		return comp;
	}

	/**
	 * The PropertyEntry can be read only for two reasons.
	 * <ol>
	 *   <li>Property is not editable</li>
	 *   <li>ProxyPropertyBean is read only</li>
	 * <ol>
	 * This routine takes care of both.
	 * @param aPropertyEntry
	 */
	static boolean isReadOnly(PropertyEntry aPropertyEntry) {
		if (aPropertyEntry.isReadOnly()) return true;
		if (aPropertyEntry.getParent() instanceof ProxyPropertiesBean) {
			return ((ProxyPropertiesBean)aPropertyEntry.getParent()).isReadOnly();
		}
		return false;
	}

	private Component setupBooleanEditor(PropertyEntry aPropertyEntry, JTable table, Object value, boolean isSelected, int row, int column) {
        _tcPropEditor     = aPropertyEntry.getBooleanEditor();
        ((GenericEditor)_tcPropEditor).setInitialValue(value);
		if (isReadOnly(aPropertyEntry)) {
			((GenericEditor)_tcPropEditor).setReadOnly(true);
		}
        Component comp = _tcPropEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
        comp.setFont(table.getFont());
        return comp;
    }

    /*
     * Wrapper for TableCellEditor methods.
     */

    public Object getCellEditorValue() {
        // Every TableCellEditor method delegates to _edit when the string path built one,
        // otherwise to the editor chosen for the row.
        if (_edit == null) {
            return _tcPropEditor.getCellEditorValue();
        } else {
            return _edit.getCellEditorValue();
        }
    }

    public void addCellEditorListener(CellEditorListener l) {
        if (_edit == null) {
            _tcPropEditor.addCellEditorListener(l);
        } else {
            _edit.addCellEditorListener(l);
        }
    }

    public boolean stopCellEditing() {
        if (_edit == null) {
            return _tcPropEditor.stopCellEditing();
        } else {
            return _edit.stopCellEditing();
        }
    }

    public void cancelCellEditing() {
        if (_edit == null) {
            _tcPropEditor.cancelCellEditing();
        }
        else {
            _edit.cancelCellEditing();
        }
    }

    /**
     * Return whether the passed event should cause an editor to
     * be invoked.
     */
    public boolean isCellEditable(java.util.EventObject evt) {
    	// Mouse clicks are decided from the clicked row's entry and value, not from the current
    	// delegate.
    	if (evt instanceof MouseEvent) {
            JTable table = (JTable) evt.getSource();
            Point point = ((MouseEvent)evt).getPoint();
            int row = table.rowAtPoint(point);
            if (row >= 0) {
                PropertyEntry propertyEntry = (PropertyEntry) this._treeModel.nodeForRow(row);
                int column = table.columnAtPoint(point);
                Object value = table.getValueAt(row, column);
                return PropertiesPanelModel.isPropertyEntryEditable(propertyEntry, value) ;
            }
    	}
        // With no string editor, non-mouse events always start editing.
        if (_edit == null){
            return true;
        }
        else {
            return _edit.isCellEditable(evt);
        }
    }

    public boolean shouldSelectCell(EventObject evt) {
        if (_edit == null) {
            // In this branch selection follows the delegate's isCellEditable rather than its
            // shouldSelectCell.
            return _tcPropEditor.isCellEditable(evt);
        }
        else {
            return _edit.shouldSelectCell(evt);
        }

    }

    public void removeCellEditorListener(CellEditorListener l) {
        if (_edit == null){
            _tcPropEditor.removeCellEditorListener(l);
        }
        else {
            _edit.removeCellEditorListener(l);
        }

    }
public CaffeineTextField getValidatingTextField() {
	return validatingTextField;
}
public Component getComponent() {
	// Only valid after the string editor path; otherwise _edit is null.
	return _edit.getComponent();
}
public class DefocusingTableTextField extends JTextField {
	Component _editor;
	
	public DefocusingTableTextField() {
		/*
		 * Losing the focus schedules stopping the cell editing.
		 */
		addFocusListener(
			new FocusListener() {
				public void focusGained(FocusEvent e) {
				}
				public void focusLost(FocusEvent e) {
					// Deferred so the new focus owner is known when the check runs.
					SwingUtilities.invokeLater(new TblEditorFocusLostEvent());
				}
	
			});
	}
	public void setEditor(Component editor) {
		_editor = editor;
	}
	/**
	 * Returns whether the table we are attached to is inside a dialog.
	 */
	protected boolean isTableInsideDialog() {
		//If we can't even get a window object for the table, the answer is "no."
		Window frame = SwingUtilities.windowForComponent(_table);
		if (frame == null) return false;
		if (frame instanceof JDialog) return true;
		return false;
		
	}
	
	public void focusLostStopEditing() {
		Window frame = SwingUtilities.windowForComponent(_table);
		if (frame==null) {
			//If there is no top level frame, commit the edit operation
			_edit.stopCellEditing();
			return;
		}
		Component currentFocusOwner = frame.getFocusOwner();		
		// No focus owner in the window counts as leaving the cell, so the edit is committed.
		if (currentFocusOwner==null) {
			_edit.stopCellEditing();
		} else if (currentFocusOwner!=_editor) {
			/*
			 * If the focus went to something other than the thing being edited,
			 * stop editing and hand the focus (and a click for buttons) over to it.
			 */
			if (currentFocusOwner==this) {
				currentFocusOwner.requestFocus();
			} else {
				_edit.stopCellEditing();
				currentFocusOwner.requestFocus();
				// Buttons get a click because the focus change used up the press that was meant
				// for them.
				if (currentFocusOwner instanceof AbstractButton) {
					((AbstractButton)currentFocusOwner).doClick();
				}
			}
		}
	}
	
	/**
	 * Used only as a Runnable on the event queue; no thread is started.
	 */
	class TblEditorFocusLostEvent extends Thread {

		public void run() {
			focusLostStopEditing();
		}
	};
}
}

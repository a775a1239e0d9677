/*
 * Shows a Form inside a modal dialog and checks the entered values before the dialog acts on an
 * accepting button. OK and Save first ask the form to convert its field values; on a conversion
 * error the bad field gets focus, the error is shown, and the button press is dropped so the
 * dialog stays open. Cancel goes straight to FormDialog's handling, and Load replaces the form
 * contents. The static factory method builds the button list, form and dialog, sets focus and
 * help, shows the dialog, and returns the form data only when OK was pressed.
 */
package com.talrero.caffeine.dialog;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.form.Form;
import com.talrero.caffeine.form.FormSchema;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.wm.data.IData;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * ValidatingFormDialog implements a form dialog box that validates the form data
 * before it is accepted
 */
public class ValidatingFormDialog extends FormDialog {
	

	private ValidatingFormDialog(JFrame parent, String title, boolean modal,
			String buttonNames[],
			Form component) {
		super(parent, title, modal, buttonNames, component);
	}
	
	private ValidatingFormDialog(Dialog parent, String title, boolean modal,
			String buttonNames[],
			Form component) {
		super(parent, title, modal, buttonNames, component);
	}
	

	/* (non-Javadoc)
	 * @see com.talrero.caffeine.dialog.Dialog#buttonClicked(java.lang.String)
	 */
	public void buttonClicked(String actionName) {
		try {
			// Button action commands carry the button index as text, so the parsed number is
			// stored before any validation, even when the press is later rejected.
			gButtonClicked = Integer.parseInt(actionName);
		} catch (NumberFormatException nfe) {
			// A non-numeric action command is ignored and leaves the dialog untouched.
			return;
		}
		
		// buttons 0 and 3 validate the form data first, 1 passes through, 2 loads values from a file
		if ((gButtonClicked == BUTTON_OK) || (gButtonClicked == BUTTON_SAVE)) {

			// The returned value is discarded; the call is made so the form parses its fields and
			// records any conversion error checked just below.
			gDynamicForm.getData();
			
			if (gDynamicForm.hadDataConversionError()) {
				setFirstFocus(gDynamicForm.getDataConversionComponent());
				ApplicationMediator.getInstance().showScrollableError(gDynamicForm.getDataConversionUiException());
				
				//actually remove the error value so that it does not show up again.
				gDynamicForm.resetDataConversionUiException();
				// Returning before the superclass call keeps the dialog from acting on values that
				// failed to convert, so the user can correct them.
				return;
			}
			
			super.buttonClicked(actionName);

		} else if (gButtonClicked == BUTTON_CANCEL) {
			// Cancel skips validation so it still works while the form holds values that cannot be
			// converted.
			super.buttonClicked(actionName);
		} else if (gButtonClicked == BUTTON_LOAD) {
			IData data = getValuesFromFile();
			// A null result leaves the current form contents as they are.
			if (data != null) {
				gDynamicForm.setData(data);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
       
        Object source = e.getSource();
        
		if (source instanceof JButton) {
			// The help button is caught first so its action command is never parsed as a button
			// index.
			if (source == gHelpButton) {
				showHelpFile();
			} else {
				buttonClicked(((JButton) source).getActionCommand());
			}
		}else if (source instanceof JTextField) {
			// Text field actions go to FormDialog's handling rather than the button logic above.
			super.actionPerformed(e);
		}
	}
	
	/**
	 * This methods sets the first focus component as the focused component
	 */
	public void setFocusJComponent() {
		if (gFirstFocus!=null) {
			gFirstFocus.requestFocusInWindow();
		}
    
	}
	
	private String log(JComponent c){
		if (c instanceof JTextField){
			return ((JTextField)c).getText();
		}
		return c.toString();
	}
	
	 /** 
     * Show a Schema-Driven Modal Form accessing Constrained Objects.
     *
     * @param parent
     * @param title
     * @param buttonNames The array of button names. It may be null.
     * @param width The width of the dialog.
     * @param height The height of the dialog.
     * @param recursiveCall if true, the button names are used as given
     */                                                                                          	
 	public static IData showModalFormWithConstrainedObjects(Window parent, String title,
							 String[] buttonNames,                                     
							 int width, 
							 int height,
							 FormSchema formSchema,
							 IData data,
							 boolean enableSaveLoad,
							 boolean scrollable,
							 boolean includeEmptyStringsCheckBox,
							 boolean forceIncludeEmptyValues,
							 String helpFileName,
							 boolean editable,
							 boolean recursiveCall) {                                                                               
        // When not recursive, a null list becomes DEFAULT_BUTTONS and, with save/load enabled,
        // LOADSAVE_BUTTONS are appended after the given or default names.
        if (recursiveCall == false) {                                                                                           
                if (buttonNames == null) {                                   
                        buttonNames = DEFAULT_BUTTONS;                                   
                }                                                                   
                if (enableSaveLoad == true) {
                	buttonNames = CaffeineStrings.concat(buttonNames, LOADSAVE_BUTTONS);
                }                                                                                                                       
        }                                                                                                                               

        Form formPanel = ApplicationMediator.getInstance().createFormView(formSchema, data, scrollable, includeEmptyStringsCheckBox);                                                                        
        formPanel.setEnabled(editable);                                                                                                                  
        // Only a true flag is pushed to the form; false leaves the form's own setting in place.
        if (forceIncludeEmptyValues) {                                                                                  
        	formPanel.setIncludeEmptyValues(forceIncludeEmptyValues);                                                                                  
        }                                                                                                               
        ValidatingFormDialog dialog = null;
        
        // The parent picks the constructor; any parent that is not a Dialog is cast to JFrame, so
        // other Window types fail with a ClassCastException.
        if (parent instanceof Dialog) {
            dialog = new ValidatingFormDialog((Dialog)parent, title, true, buttonNames, formPanel);         
        } else {
            dialog = new ValidatingFormDialog((JFrame)parent, title, true, buttonNames, formPanel);                                 
        }
        
        JComponent component = formPanel.getForm().getFirstFocusComponent();        
        // Focus starts on the form's preferred component, falling back to the dialog's default
        // button when the form names none.
        if (component!=null) {
				dialog.setFirstFocus(component);
         } else {
        	 dialog.setFirstFocus(dialog.getDefaultButton());
         }            
        if (helpFileName != null) {               
               dialog.setHelpString(helpFileName);                                                  
        }                                                                           

        int buttonClicked = dialog.showDialog(width, height);                                         
        // Every button other than OK, including Save, yields null.
        if (buttonClicked != BUTTON_OK) {                                                   
                return(null);                                                               
        }                                                                                   
        // The form is read again after the dialog returns, so the result holds the values as they
        // were when OK was accepted.
        return((IData)(formPanel.getData()));                                                                       
	}


}

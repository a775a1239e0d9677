/*
 * Checks a CaffeineTextField's text with a validator chosen by a validation type and, on success,
 * rewrites the field with the formatter for that same type; on failure it pulls focus back to the
 * field and queues an error message. validateText is the entry point. A passing result goes to
 * formatAndDisplay, which also pushes the formatted text into an enclosing JTable's model, and a
 * failing one goes to handleError. The constructor must have obtained both the validator and the
 * formatter before validateText is called.
 */
package com.talrero.caffeine.i18n;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.dialog.Dialog;
import com.talrero.caffeine.text.CaffeineTextField;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.wizard.CaffeineWizardDialog;
import com.wm.formatter.FormatFactory;
import com.wm.formatter.UiFormatter;
import com.wm.validator.AbstractValidator;
import com.wm.validator.ValidationResults;
import com.wm.validator.Validator;
import com.wm.validator.ValidatorFactory;

import java.awt.Container;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * Validates and formats the text of a CaffeineTextField and reports
 * validation errors to the user.
 */
public class TextFieldValidator {
    private CaffeineTextField textField;
    private Validator validator;
    private UiFormatter formatter;
    /**
     * Holds the field's name and type in that order, and is passed whole as the argument list of
     * the reason message built in createException.
     */
    private String[] nameAndType;
    
    public TextFieldValidator(CaffeineTextField aUiTextField, Integer validationType, String aName, String aType) {
        textField = aUiTextField;
        nameAndType = new String[] {aName, aType};
        
        try {
            validator = ValidatorFactory.getValidatorInstance(validationType);
            // The formatter is bound to the default locale as it stands when this object is built,
            // so a later change of default locale does not reach it.
            formatter = FormatFactory.getFormatterInstance(validationType, Locale.getDefault()); 
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean validateText() {
        ValidationResults results = validator.validate(textField);
        
        // The boolean lets the caller decide whether to accept the edit, and the field text is
        // reformatted only on this passing path.
        if (results.didPass()) {
          formatAndDisplay(results);
          return true;
        }
        else {
          handleError(results);
          return false;
        }
    }
    
    private void handleError(ValidationResults results) {
        Integer validationErrorType = results.getValidationErrorType(); 
        
        if (validationErrorType != AbstractValidator.VALIDATION_ERROR_VALUE_CLASS_WRONG) {
            ensureReeditOfTextField();
            showException(createException());
        }
    }
    
    private void formatAndDisplay(ValidationResults results) {
            Object textResult = results.getResultsValue();
            
            // A passing result with no value leaves the field text exactly as typed.
            if (textResult == null) return;
        
        	    try {
                	textField.setText(formatter.format(textResult));
                	formatTableParent(results);
        	    } catch (ParseException pe) {
                	pe.printStackTrace();
        	    }
    }
    
    /**
    * When our editor sits on top of a table, writes the formatted text into
    * the table model if the edited cell currently holds a String.
    * @throws ParseException 
    */

    private void formatTableParent(ValidationResults results) throws ParseException {
      Container theContainer = textField.getParent();
      if (theContainer instanceof JTable) {
        JTable theContainerAsJTable = (JTable) theContainer;
        TableModel theContainersTableModel = theContainerAsJTable.getModel();
        // The editing row and column are view indices. The value is read through the table with
        // them, but the write below converts them to model indices, so sorting or moved columns do
        // not send the text to the wrong cell.
        int theEditingRow = theContainerAsJTable.getEditingRow();
        int theEditingColumn = theContainerAsJTable.getEditingColumn();
        Object theEditorValue = theContainerAsJTable.getValueAt(theEditingRow, theEditingColumn);
         
          String theTextFromFormatter = formatter.format(results.getResultsValue());
          // Only String cells are overwritten, so a cell holding another type keeps its object
          // instead of receiving formatted text.
          if (theEditorValue instanceof String)
            theContainersTableModel.setValueAt(theTextFromFormatter, theContainerAsJTable.convertRowIndexToModel(theEditingRow), theContainerAsJTable.convertColumnIndexToModel(theEditingColumn));

      }
    }
 
  
  private FormattedException createException() {
    FormattedException uie = new FormattedException(new Exception());
    uie.setProblem(CaffeineStrings.DATA_ENTRY_ERROR_PROBLEM);
    uie.setReason(CaffeineStrings.get(CaffeineStrings.CONSTRAINED_OBJECT_CONVERSION_REASON, nameAndType));
    return uie;
  }
    
    private static void showException(FormattedException aUiException){
        ApplicationMediator.getInstance().showErrorLater(aUiException);
    }

        
  /**
   * Finds the dialog in which our text field resides to force a re-edit of
   * our text field.  
   */
  private void ensureReeditOfTextField() {
    Dialog dialog = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, textField); 
    if (dialog != null) {
      dialog.setFirstFocus(textField);
    }
    else {
      // Tried only when no Dialog encloses the field; if neither kind is found, focus is left as
      // it is.
      CaffeineWizardDialog wizard = (CaffeineWizardDialog)SwingUtilities.getAncestorOfClass(CaffeineWizardDialog.class, textField); 
      if (wizard != null) wizard.setFirstFocus(textField);
    }
  }
}

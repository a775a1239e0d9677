package com.talrero.caffeine.text;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.DocumentValidationErrorListener;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.ValidatingNumericDocument;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.utils.NonLocalizableConstants;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A text field that validates the input based on numericType.
 *
 * This class traps "bad" characters as keys are pressed and then re-validates
 * again on focus lost (outside of traditional xxxAsYouGO paradigms. Techically, the
 * "AsYouGo" part still works, but we've added the invalid key trapping to give the
 * user better feedback.
 */
public class NumericTextField extends CaffeineTextField implements DocumentValidationErrorListener {

   /**
    * Client property key; a component whose VALIDATES property is Boolean.TRUE suppresses
    * validation when it takes focus from this field.
    */
   public static final ValidationKey VALIDATES = new ValidationKey();
   private static class ValidationKey {}

   /**
    * Type codes select a branch in validateNumberField. Any other value falls to the default
    * branch, which returns an empty string.
    */
   public static final int INT = 0;
   private static final int DOUBLE = 1;
   public static final int LONG = 2;
   private static final int BYTE = 3;
   private static final int FLOAT = 4;
   public static final int SHORT = 5;

   /**
    * Default column limits, not enforced here; the constructor uses only the maxLength it is
    * given.
    */
   public final static int DEFAULT_INT_LIMIT = 11;
   public final static int DEFAULT_LONG_LIMIT = 20;

   private boolean nullAllowed = true;

   private String gPreviousValue;

   private NumberFocusAdapter gFocusAdapter;
   private int type;
   private boolean acceptOnlyPositiveNumber;
   private boolean formatTheNumber;
   private ValidatingNumericDocument numericValidationDoc;
   private boolean allowGrouping;
   /**
    * Lower bound used by isPositiveNumber. It starts at 1, so zero is rejected unless
    * setMinNonNegativeValue(0) is called.
    */
   private int minNonNegativeNumber;
   private boolean errorsAreSynchronous = false;

   /**
    * Defaults to INT, with no length limit, negatives allowed, and formatting and grouping on.
    */
   public NumericTextField() {
      this(INT);
   }
   public NumericTextField(int numericType) {
      this(numericType, -1);
   }
   public NumericTextField(int numericType, int maxLength) {
      this(numericType, maxLength, false);
   }
   public NumericTextField(int numericType, int maxLength, boolean positiveNumber) {
      this(numericType, maxLength, positiveNumber, true, true);
   }

   /**
    * The validating document traps bad keystrokes as they are typed. Focus loss then runs the full
    * parse through NumberFocusAdapter.
    */
   public NumericTextField(int numericType, int maxLength, boolean positiveNumber, boolean formatTheNumberValue, boolean allowGrouping) {
      type = numericType;
      acceptOnlyPositiveNumber = positiveNumber;
      formatTheNumber = formatTheNumberValue;
      this.allowGrouping = allowGrouping;
      minNonNegativeNumber = 1;
      numericValidationDoc = new ValidatingNumericDocument(maxLength);
      setDocument(numericValidationDoc);
      // Keystroke errors come back through displayValidationError.
      numericValidationDoc.addErrorListener(this);

      // Zero or a negative length leaves the column count unchanged.
      if(maxLength > 0) {
         setColumns(maxLength);
      }

      gFocusAdapter = new NumberFocusAdapter();
      this.addFocusListener(gFocusAdapter);
   }

   /**
   Sets whether an empty value is accepted.
   @param aFlag true if an empty value is allowed.
   */
   public void setNullAllowed(boolean aFlag) {
      nullAllowed = aFlag;
   }

   /**
   Sets whether formatted numbers use grouping separators.
   @param allowGrouping true if grouping is used.
   */
   public void setGroupingUsed(boolean allowGrouping) {
      this.allowGrouping = allowGrouping;
   }

   /**
    * Every programmatic set, including the reformatted value written by validateText, becomes the
    * value to revert to.
    */
   public void setText(String aString) {
      super.setText(aString);
      setPreviousValue(aString); 
   }

   /**
    * Set a prev for the first time. After this, setText updates it.
    */
   public void setPreviousValue(String aString) {
      log("settingPreviousValue>" + aString);
      gPreviousValue = aString; 
   }
   
   private String getPreviousValue() {
      return gPreviousValue;
   }

   /**
    * The value is parsed for the field's type before the sign check, so it can throw
    * ParseException first. Only values of 0 or above are stored.
    */
   public void setMinNonNegativeValue(int aMinValue) throws FormattedException, ParseException {
      validateNumberField(type, Integer.toString(aMinValue), formatTheNumber, allowGrouping);

      if(aMinValue > -1) {
         minNonNegativeNumber = aMinValue;
      }
      else {
         throw new FormattedException(new IllegalArgumentException(CaffeineStrings.formatError(CaffeineErrors.INVALID_POSITIVE_NUMBER_ERROR, 
             new String[] {Integer.toString(aMinValue), Integer.toString(1)})));
      }
   }

   /**
    * Returns the text parsed without locale formatting or grouping, or null if the text is null or
    * fails to parse.
    */
   public String getUnformattedString() {
      String result = getText();

      if(result == null) {
         return null;
      }

      try {
         result = validateNumberField(type, result, false, false);
      } 
      catch(ParseException pe) {
         result = null;
      }
      catch(FormattedException e) {
         result = null;
      }

      return result;
   }

   /**
   Displays an error to notify of invalid characters.
   @param anErrorString error string.
   */
   public void displayValidationError(String anErrorString) {
      String reason = CaffeineStrings.formatError(CaffeineErrors.INVALID_CHARACTERS_ERROR, anErrorString);
      String problem = CaffeineStrings.PROBLEM_INVALID_NUMBER;     
      FormattedException e = new FormattedException(null, problem, reason);
      ApplicationMediator.getInstance().showError(e);
   }

   /**
    * Parses aString in the locale first, then checks it against the type's maximum. BYTE and SHORT
    * also check the minimum; for the other types an overly negative value relies on the strict parse to fail.
    */
   private static String validateNumberField(int aType, String aString, boolean formatNumber, boolean allowGrouping) throws ParseException, FormattedException {
      String returnString = "";
      new I18NUtil();
      Number n = I18NUtil.parse(aString);
      switch(aType) {
         case INT:
            // The parse goes through long here so that values above the int range can be reported
            // with the INT limit instead of overflowing.
            if (n.longValue() > Integer.MAX_VALUE) {
                  String reason = CaffeineStrings.formatError(CaffeineErrors.MAX_INT_EXCEED_ERROR, new String[] {aString, Integer.toString(Integer.MAX_VALUE)});
                  throw new FormattedException(null, null, reason);
            } 
            int anInteger = I18NUtil.strictParseInt(aString);
            if (formatNumber) {
               if (allowGrouping) {
                  returnString = I18NUtil.formatNumber(anInteger);
               } else {
                  returnString = I18NUtil.formatNumber(anInteger, allowGrouping);
               }
            } else {
               returnString = I18NUtil.getLocaleInsensitiveNumber(n);
            }            
            break;

         case DOUBLE:
            // Uses the INT error and limit text.
            if (n.doubleValue() > Double.MAX_VALUE) {
                  String reason = CaffeineStrings.formatError(CaffeineErrors.MAX_INT_EXCEED_ERROR, new String[] {aString, Integer.toString(Integer.MAX_VALUE)});
                  throw new FormattedException(null, null, reason);
            } 
            double aDouble = I18NUtil.strictParseDouble(aString);
            if (formatNumber) {
               if (allowGrouping) {
                  returnString = I18NUtil.formatNumber(aDouble);
               } else {
                  returnString = I18NUtil.formatNumber(aDouble, null, allowGrouping);
               }
            } else {
               returnString = I18NUtil.getLocaleInsensitiveNumber(n);
            }            
            break;

         case LONG:
            // This can never be true, since longValue() cannot exceed Long.MAX_VALUE. Overflow has
            // to surface from strictParseLong.
            if (n.longValue() > Long.MAX_VALUE) {
                  String reason = CaffeineStrings.formatError(CaffeineErrors.MAX_LONG_EXCEED_ERROR, new String[] {aString, Long.toString(Long.MAX_VALUE)});
                  throw new FormattedException(null, null, reason);
            } 
            long aLong = I18NUtil.strictParseLong(aString);
            if (formatNumber) {
               if (allowGrouping) {
                  returnString = I18NUtil.formatNumber(aLong);
               } else {
                  returnString = I18NUtil.formatNumber(aLong, allowGrouping);
               }
            } else {
               returnString = I18NUtil.getLocaleInsensitiveNumber(n);
            }            
            break;

         case BYTE:
            if (n.longValue() > Byte.MAX_VALUE || n.longValue() < Byte.MIN_VALUE) {
                  String reason = CaffeineStrings.formatError(CaffeineErrors.MAX_BYTE_EXCEED_ERROR, new String[] {aString, Byte.toString(Byte.MAX_VALUE)});
                  throw new FormattedException(null, null, reason);
            } 
            // Byte input is parsed as int. Unlike the other types, it is formatted without the
            // grouping choice, and unformatted output returns the raw input string.
            int aByte = I18NUtil.strictParseInt(aString);
            if (formatNumber) {
               returnString = I18NUtil.formatNumber(aByte);
            } else {
               returnString = aString;
            }
            break;

         case FLOAT:
            if (n.doubleValue() > Float.MAX_VALUE) {
                  String reason = CaffeineStrings.formatError(CaffeineErrors.MAX_FLOAT_EXCEED_ERROR, new String[] {aString, Float.toString(Float.MAX_VALUE)});
                  throw new FormattedException(null, null, reason);
            }
            float aFloat = I18NUtil.strictParseFloat(aString);
            if (formatNumber) {
               if (allowGrouping) {
                  returnString = I18NUtil.formatNumber(aFloat);
               } else {
                  returnString = I18NUtil.formatNumber(aFloat, allowGrouping);
               }
            } else {
               returnString = I18NUtil.getLocaleInsensitiveNumber(n);
            }            
            break;

         case SHORT:
            if (n.longValue() > Short.MAX_VALUE || n.longValue() < Short.MIN_VALUE) {
                  String reason = CaffeineStrings.formatError(CaffeineErrors.MAX_SHORT_EXCEED_ERROR, new String[] {aString, Short.toString(Short.MAX_VALUE)});
                  throw new FormattedException(null, null, reason);
            } 
            int aShort = I18NUtil.strictParseInt(aString);
            if (formatNumber) {
               if (allowGrouping) {
                  returnString = I18NUtil.formatNumber(aShort);
               } else {
                  returnString = I18NUtil.formatNumber(aShort, allowGrouping);
               }
            } else {
               returnString = I18NUtil.getLocaleInsensitiveNumber(n);
            }            
            break;

         default:
            break;
      }

      return returnString;
   }

   /**
   Validates the text in the textField at hand.
   @return true if the text validated.
   */
   public boolean validateText() {
      String text = getText();
      log("validating>" + text);

      try {
         // With nulls disallowed, empty text throws here and the field reverts.
         guardAgainstNull(text);
         
         // Empty or unchanged text skips parsing, so an empty value passes whenever nulls are
         // allowed.
         if(! textIsNotNullAndChangedFromPrevious(text)) {
            log("textWasNullOrDidNotChange");
            return true;
         }
      
         if(acceptOnlyPositiveNumber) {
            if(! isPositiveNumber(text)) {
               log("was not a positive number");
               return false;
            }
         }

        String parsedNumberString = validateNumberField(type, text, formatTheNumber, allowGrouping);
        // setText also records the formatted value as the new previous value.
        setText(parsedNumberString);
      }

      catch (ParseException x) {
         log("parseException");
         showParseError(x, text);
         revertToPreviousValue();
         return false;
      }
      catch (FormattedException uix) {
         log("randomException");
         showError(uix);
         revertToPreviousValue();
         return false;
      }

      log("...");
      return true;
   }

   /**
    * CaffeineStrings.equals is called with null as the previous value until a first setText or
    * setPreviousValue.
    */
   private boolean textIsNotNullAndChangedFromPrevious(String theText) {
      return theText != null && !CaffeineStrings.equals(theText, "") && !CaffeineStrings.equals(theText, getPreviousValue());
   }

   private void guardAgainstNull(String theText) throws FormattedException {
      if(! nullAllowed && (theText == null || CaffeineStrings.equals("", theText))) {
         FormattedException nullException = new FormattedException(null, null, CaffeineStrings.formatError(CaffeineErrors.NULL_NOT_ALLOWED_NUMBER_ERROR, getPreviousValue()));
         throw nullException;
      }
   }

   /**
    * Only INT, DOUBLE, LONG, FLOAT, SHORT and BYTE are range-checked. Every other type always fails here. On failure
    * this method shows the error and reverts the text itself.
    */
   private boolean isPositiveNumber(String theText) throws ParseException, FormattedException {
      Number n = I18NUtil.parse(theText);
      if (type == INT) {
         if(n.intValue() >= minNonNegativeNumber) {
            return true;
         }
      } else if (type == DOUBLE || type == FLOAT) {
         if(n.doubleValue() >= minNonNegativeNumber) {
            return true;
         }
      } else if (type == LONG || type == SHORT || type == BYTE) {
         if(n.longValue() >= minNonNegativeNumber) {
            return true;
         }
      }
      FormattedException e = new FormattedException(null, null, CaffeineStrings.formatError(CaffeineErrors.INVALID_POSITIVE_NUMBER_ERROR, new String[] {theText, getPreviousValue()}));
      showError(e);
      revertToPreviousValue();
      return false;
   }

   /**
    * Defaults to showErrorLater, so a modal dialog opened during focus loss does not start another
    * focus cycle.
    */
   private void showError(FormattedException uix) {
      uix.setProblem(CaffeineStrings.PROBLEM_INVALID_NUMBER);
      if (errorsAreSynchronous) {
         ApplicationMediator.getInstance().showError(uix);
      } else {
         ApplicationMediator.getInstance().showErrorLater(uix);
      }
   }

   private void showParseError(ParseException x, String textEntered) {
      String oldValue = getPreviousValue();
      FormattedException uix = new FormattedException(x);
      uix.setReason(CaffeineStrings.formatError(CaffeineErrors.INVALID_NUMBER_ERROR, new String[] {textEntered, oldValue}));
      showError(uix);
   }

   /**
    * Refocusing keeps the user in the field after a revert.
    */
   private void revertToPreviousValue() {
      log("revertedToPreviousValue");
      setText(getPreviousValue());
      this.requestFocusInWindow();
   }

   class NumberFocusAdapter extends FocusAdapter {

      /**
      Gets triggered when this component loses focus. This tells the calling class to 
      validate the text of this component. If the text is invalid, we show an error
      and not allow the focus to get passed on.

      @param e The focusEvent.
      */
      public void focusLost(FocusEvent e) {
         log("isTemporary>" + e.isTemporary());

         Component opposite = e.getOppositeComponent();
         // No opposite component, for example when the error dialog takes focus, means no
         // validation. This avoids repeated dialogs.
         if (opposite == null) {
            log("losing focus to error dialog probably");
            log("...");
            return;
         }

         log("losingFocusTo>" + opposite);

         if (opposite instanceof JComponent) {
            Boolean componentValidates = (Boolean) ((JComponent) opposite).getClientProperty(VALIDATES);
            if (componentValidates != null && componentValidates.booleanValue() == true) {
               log("component validates, so stopping validation during focus lost");
               return;
            }
         }

         // These branches only log; they do not affect validation.
         if (opposite instanceof JCheckBox) {
            JCheckBox checkBox = ((JCheckBox)opposite);
            log("checkboxText>" + checkBox.getText());
         }

         if (opposite instanceof JButton) {
            JButton button = ((JButton)opposite);
            log("button>" + button.getText());
         }

         validateText();
      }
   }

   /**
   Override the setEnabled method so that we can change the color of the textfield.
   DISABLED -> Disabled
   ENABLED -> ENABLED
   @param aFlag a boolean to tell us whether to enable or disable.
   */
   public void setEnabled(boolean aFlag) {
      super.setEnabled(aFlag);
      if(aFlag) {
         this.setBackground(NonLocalizableConstants.TEXTAREA_BACKGROUND_COLOR);
      }
      else {
         this.setBackground(NonLocalizableConstants.DISABLED_COLOR);
      }
   }

   /**
      Logs the params. Only for dev
      @param aString a param that denotes the msg.
   */
   private static void log(String aString) {
      // Logging is on only when the system property developer.log.numericValidation is "true".
      if(! Boolean.getBoolean("developer.log.numericValidation")) {
         return;
      }
      System.out.println(aString);
   }

   /**
    * Display synchronous errors immediately rather than later. This is Ok
    * if a modal error is only fired once... But should NOT be used during
    * focus lost events on text fields (where we may repeatedly pop up error
    * boxes, as one context change must lead to another context change and
    * so on...)
    */
   public void setSynchronousErrorDialog(boolean shouldBeSynchronous) {
      this.errorsAreSynchronous = shouldBeSynchronous;
   }

}

/*
 * Gets a validator for each type constant from ValidatorFactory and checks the results: converted
 * values, error types, and what passes. Number and date text depends on the locale, so the default
 * is set to US for the class and restored afterwards. One test reads back exactly what
 * FormatFactory's formatter writes for the same type.
 */
package com.wm.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.formatter.FormatFactory;

import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The validators that check and convert what is typed into the forms' constrained fields.
 */
public class ValidatorFactoryTest {

    /**
     * Holds the JVM default locale so that it can be put back after all the tests.
     */
    private static Locale savedLocale;

    @BeforeClass
    public static void useUSLocale() {
        savedLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @AfterClass
    public static void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    private static ValidationResults validate(Integer type, Object value) {
        // Looks up the validator for the type and passes the value straight to it.
        return ValidatorFactory.getValidatorInstance(type).validate(value);
    }

    @Test
    public void wholeNumbersAreConvertedToTheirTypeAndKeptInRange() {
        // Surrounding spaces and a grouping comma are accepted, and the result is converted to
        // Integer.
        ValidationResults results = validate(ValidatorFactory.VALIDATOR_TYPE_INTEGER, " 1,234 ");
        assertTrue(results.didPass());
        assertEquals(new Integer(1234), results.getResultsValue());

        assertEquals(new Byte((byte) -128), validate(ValidatorFactory.VALIDATOR_TYPE_BYTE, "-128").getResultsValue());
        // 128 is just above the byte range, so it is reported as out of range rather than as a
        // format error.
        assertSame(AbstractValidator.VALIDATION_ERROR_OUT_OF_RANGE,
                validate(ValidatorFactory.VALIDATOR_TYPE_BYTE, "128").getValidationErrorType());
        assertSame(AbstractValidator.VALIDATION_ERROR_OUT_OF_RANGE,
                validate(ValidatorFactory.VALIDATOR_TYPE_LONG, "99999999999999999999").getValidationErrorType());

        ValidationResults fraction = validate(ValidatorFactory.VALIDATOR_TYPE_SHORT, "1.5");
        assertFalse(fraction.didPass());
        assertSame(AbstractValidator.VALIDATION_ERROR_FORMAT, fraction.getValidationErrorType());
        // A failed value is kept as the original text.
        assertEquals("1.5", fraction.getResultsValue());
    }

    @Test
    public void otherTypes() {
        assertEquals(new Double(2.5), validate(ValidatorFactory.VALIDATOR_TYPE_DOUBLE, "2.5").getResultsValue());
        assertEquals(new Character('x'), validate(ValidatorFactory.VALIDATOR_TYPE_CHARACTER, "x").getResultsValue());
        // Two characters cannot become a single Character.
        assertFalse(validate(ValidatorFactory.VALIDATOR_TYPE_CHARACTER, "xy").didPass());
        assertEquals(Boolean.FALSE, validate(ValidatorFactory.VALIDATOR_TYPE_BOOLEAN, "FALSE").getResultsValue());
        assertFalse(validate(ValidatorFactory.VALIDATOR_TYPE_DATE, "not a date").didPass());
    }

    @Test
    public void emptyTextPassesWithoutValueAndOnlyTextIsValidated() {
        // The validator reads the text through getValueToValidate, so the wrapper is checked like
        // plain text.
        ValidationResults empty = validate(ValidatorFactory.VALIDATOR_TYPE_INTEGER, new Validatable() {
            public Object getValueToValidate() {
                return "   ";
            }
        });
        assertTrue(empty.didPass());
        // Blank text passes with no value, instead of failing.
        assertNull(empty.getResultsValue());

        // A value that is already an Integer is rejected because only text is validated.
        assertSame(AbstractValidator.VALIDATION_ERROR_VALUE_CLASS_WRONG,
                validate(ValidatorFactory.VALIDATOR_TYPE_INTEGER, new Integer(3)).getValidationErrorType());
    }

    @Test
    public void whatTheFormatterWritesIsReadBack() throws Exception {
        // The time is cut to whole seconds so that the date read back can equal it when the
        // formatted text carries no milliseconds.
        Date date = new Date(1000L * (System.currentTimeMillis() / 1000L));
        String text = FormatFactory.getFormatterInstance(ValidatorFactory.VALIDATOR_TYPE_DATE.intValue(), Locale.US).format(date);
        assertEquals(date, validate(ValidatorFactory.VALIDATOR_TYPE_DATE, text).getResultsValue());

        String number = FormatFactory.getFormatterInstance(ValidatorFactory.VALIDATOR_TYPE_LONG.intValue(), Locale.US)
                .format(new Long(-1234567L));
        // In the US locale, groups of thousands are separated by commas.
        assertEquals("-1,234,567", number);
        assertEquals(new Long(-1234567L), validate(ValidatorFactory.VALIDATOR_TYPE_LONG, number).getResultsValue());
    }

    @Test
    public void onlyNumberTypesAreNumeric() {
        ValidatorFactory factory = ValidatorFactory.getInstance();
        assertTrue(factory.checkIfValidatorInstanceIsNumeric(ValidatorFactory.VALIDATOR_TYPE_FLOAT, Locale.US));
        assertFalse(factory.checkIfValidatorInstanceIsNumeric(ValidatorFactory.VALIDATOR_TYPE_DATE, Locale.US));
        // The unknown type is not numeric.
        assertFalse(factory.checkIfValidatorInstanceIsNumeric(ValidatorFactory.VALIDATOR_TYPE_UNKNOWN, Locale.US));
    }
}

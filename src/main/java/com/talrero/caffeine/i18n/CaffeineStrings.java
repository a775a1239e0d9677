/*
 * Supplies the application's user-interface text: a static initializer loads one ResourceBundle
 * and copies its entries into public static String fields, mixing in a few fixed literals such as
 * punctuation, spacing and the platform line separator. Static helpers build messages from those
 * strings with MessageFormat, nest an error text inside the ERROR_MESSAGE_CONTAINER pattern,
 * compare strings with a default-locale Collator, and do small array and string chores. An
 * instance also acts as a ResourceSet, answering raw key lookups from the same shared bundle under
 * a fixed id. Every field is filled once, when the class is first initialized, so the first read
 * of any field or call of any method triggers the bundle load.
 */
package com.talrero.caffeine.i18n;

import com.talrero.caffeine.api.extension.ResourceSet;
import com.talrero.caffeine.utils.CaffeineUtils;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Mixes two roles: static constants and helpers that callers use directly, and instance methods
 * that expose the same shared bundle through the ResourceSet contract; every instance reads the
 * one static bundle, and only the application directory differs per instance.
 */
public class CaffeineStrings extends AbstractResourceSet implements ResourceSet {

    /**
     * Returned unchanged by getUniqueId, so every instance reports the same identifier.
     */
    private static final String ID = "ui_strings$1";
    /**
     * Only the two directory accessors touch this; it stays null until setApplicationDir is
     * called, and no other method here reads it.
     */
    private String applicationDirectory = null;

    /**
     * Assigned once by the static initializer and read later by getResource; if getBundle throws,
     * it is never assigned and stays null, and getResource would then throw NullPointerException.
     */
    private static ResourceBundle stringResourceBundle;
    
    static {
        try {
            // The bundle is looked up by base name for the default locale, falling back through
            // the usual ResourceBundle parent chain; if no bundle for this name exists at all,
            // getBundle throws MissingResourceException and the catch below receives it before any
            // field is set.
            stringResourceBundle = ResourceBundle.getBundle("com.talrero.caffeine.i18n.StringResourceBundle");
            
            // Each getString throws MissingResourceException for an absent key, which aborts the
            // rest of this block: every field assigned after the failing line, literals included,
            // is left null, so the order of these lines decides which strings survive an
            // incomplete bundle.
            TABLE_ADD_ROW                     = stringResourceBundle.getString("TableAddRow");
            TABLE_EDIT_ROW                    = stringResourceBundle.getString("TableEditRow");
            TABLE_INSERT_ROW                  = stringResourceBundle.getString("TableInsertRow");
            TABLE_ADD_COLUMN                  = stringResourceBundle.getString("TableAddColumn");
            TABLE_REMOVE_ROW                  = stringResourceBundle.getString("TableRemoveRow");
            TABLE_REMOVE_COLUMN               = stringResourceBundle.getString("TableRemoveColumn");

            // These two headings, like NULL_STRING, MENU_SEPARATOR and TABLE_TREE_ROOT further
            // down, are fixed literals and stay in English whatever locale the bundle was loaded
            // for.
            TABLE_READER_NAME                 = "Name";
            TABLE_READER_VALUE                = "Value";

            VIEW_BACK                         = stringResourceBundle.getString("ViewBack");
            VIEW_FORWARD                      = stringResourceBundle.getString("ViewForward");

            EDIT_LABEL                        = stringResourceBundle.getString("Edit");
            EDIT_OPEN                         = stringResourceBundle.getString("EditOpen");
            EDIT_CUT                          = stringResourceBundle.getString("EditCut");
            EDIT_COPY                         = stringResourceBundle.getString("EditCopy");
            EDIT_PASTE                        = stringResourceBundle.getString("EditPaste");
            EDIT_ADDBEFORE                    = stringResourceBundle.getString("EditAddBefore");
            EDIT_ADDAFTER                     = stringResourceBundle.getString("EditAddAfter");
            EDIT_ADDINSIDE                    = stringResourceBundle.getString("EditAddInside");
            EDIT_DELETE                       = stringResourceBundle.getString("EditDelete");
            EDIT_RENAME                       = stringResourceBundle.getString("EditRename");
            EDIT_FULLY_EXPAND                 = stringResourceBundle.getString("EditExpand");
            EDIT_CONTRACT                     = stringResourceBundle.getString("EditContract");
            EDIT_SHIFTLEFT                    = stringResourceBundle.getString("EditShiftLeft");
            EDIT_SHIFTRIGHT                   = stringResourceBundle.getString("EditShiftRight");
            EDIT_SHIFTUP                      = stringResourceBundle.getString("EditShiftUp");
            EDIT_SHIFTDOWN                    = stringResourceBundle.getString("EditShiftDown");

            ERROR_TITLE                       = stringResourceBundle.getString("ErrorTitle");
            PROBLEM_RUNBROWSER                = stringResourceBundle.getString("RunBrowserProblem");
            PROBLEM_FILENOTFOUND              = stringResourceBundle.getString("FileNotFoundProblem");
            PROBLEM_SAVEFILE                  = stringResourceBundle.getString("SaveFileProblem");
            PROBLEM_DELETE                    = stringResourceBundle.getString("DeleteProblem");
            PROBLEM_RENAME                    = stringResourceBundle.getString("RenameProblem");
            PROBLEM_ENCODING                  = stringResourceBundle.getString("EncodingProblem");
            PROBLEM_MALFORMEDINPUTEXCEPTION   = stringResourceBundle.getString("MalformedUrlProblem");
            PROBLEM_IOEXCEPTION               = stringResourceBundle.getString("IoProblem");

            BUTTON_OK                         = stringResourceBundle.getString("OkLabel");
            BUTTON_CANCEL                     = stringResourceBundle.getString("CancelLabel");
            BUTTON_DETAILS                    = stringResourceBundle.getString("DetailsLabel");
            BUTTON_CLOSE                      = stringResourceBundle.getString("CloseLabel");
            BUTTON_SAVE                       = stringResourceBundle.getString("SaveLabel");
            BUTTON_LOAD                       = stringResourceBundle.getString("LoadLabel");
            BUTTON_TURNOFF                    = stringResourceBundle.getString("TurnoffLabel");
            BUTTON_YES                        = stringResourceBundle.getString("YesLabel");
            BUTTON_NO                         = stringResourceBundle.getString("NoLabel");

            BUTTON_FINISH                     = stringResourceBundle.getString("FinishLabel");
            BUTTON_HELP                       = stringResourceBundle.getString("HelpLabel");

            BUTTON_NEXT                       = stringResourceBundle.getString("NextWithBracketLabel");
            BUTTON_BACK                       = stringResourceBundle.getString("BackLabel");
            
            BUTTON_PREVIOUS                   = stringResourceBundle.getString("PreviousLabel");
            BUTTON_DISCARD                    = stringResourceBundle.getString("DiscardLabel");
            
            PROGRESS_RUNNING                  = stringResourceBundle.getString("RunningMsg");
            SAVE_FILE                         = stringResourceBundle.getString("SaveFileMsg");
            LOAD_FILE                         = stringResourceBundle.getString("LoadFileMsg");
            REPLACE_FILE                      = stringResourceBundle.getString("ReplaceFileMsg");

            INFORMATION_TITLE                 = stringResourceBundle.getString("InformationTitle");
            CONFIRMATION_TITLE                = stringResourceBundle.getString("DeleteConfirmationTitle");
            CONFIRMATION_MSG                  = stringResourceBundle.getString("ConfirmationMsg");
            READER_PDF                        = stringResourceBundle.getString("ReaderLocationMsg");
            UIFORM_EMPTY_VALUE                = stringResourceBundle.getString("IncludeEmptyValuesMsg");

            RESULTS_DETAILS_TITLE             = stringResourceBundle.getString("ResultsDetailsTitle");
            // Holds the four letters null as text, the same text String.valueOf prints for a null
            // reference, and is not translated.
            NULL_STRING                       = "null";
            MENU_SEPARATOR                    = "Separator";

            EXCEPTION_UNHANDLED               = stringResourceBundle.getString("UnhandledException");
            EXCEPTION_INTERNAL_ERROR          = stringResourceBundle.getString("InternalErrorException");

            //// FileReplacementPanel
            FILE_REPLACEMENT_TITLE            = stringResourceBundle.getString("FileReplacementTitle");
            FILE_REPLACEMENT_SENTENCE         = stringResourceBundle.getString("FileReplacementSent");

            TABLE_INPUT_VALUES                = stringResourceBundle.getString("TableInputValues");
            TABLE_TREE_ROOT                   = "Root";
            KEY_COLUMN_NAME                   = stringResourceBundle.getString("KeyColumnName");
            VALUE_COLUMN_NAME                 = stringResourceBundle.getString("ValueColumnName");

            PROP_LARGE_EDITOR                 = stringResourceBundle.getString("LargeEditorLabel");
            PROP_TEXTFIELD                    = stringResourceBundle.getString("TextFieldLabel");
            PROP_USEREDIT                     = stringResourceBundle.getString("UserEditLabel");
            // PROP_LARGE_EDITOR and LARGE_EDITOR_TITLE read the same key, so both start out with
            // identical text; giving them different wording needs a separate key here.
            LARGE_EDITOR_TITLE                = stringResourceBundle.getString("LargeEditorLabel");
            USE_LARGE_EDITOR                  = stringResourceBundle.getString("UseLargeEditor");

            ENTER_VALUE_LABEL                 = stringResourceBundle.getString("EnterValue");
            REQUIRED_LABEL                    = stringResourceBundle.getString("Required");

            NODE_DESCRIPTION                  = stringResourceBundle.getString("NodeDescription");
            NEXT_LABEL                        = stringResourceBundle.getString("NextLabel");
            ASSERT_CONDITION                  = stringResourceBundle.getString("AssertCondition");

            HTML_TAG                          = stringResourceBundle.getString("HTMLTag");

            // The New button
            NEW_BUTTON_LABEL                  = stringResourceBundle.getString("NewButtonLabel");

            // FactoryUtils
            FACTORY_REGISTRATION_PROBLEM      = stringResourceBundle.getString("FactoryRegistrationProblem");
            FACTORY_CREATION_PROBLEM          = stringResourceBundle.getString("FactoryCreationProblem");
            ERROR_MESSAGE_CONTAINER           = stringResourceBundle.getString("ErrorMessageContainer");

            // The punctuation and spacing literals sit after many bundle lookups, so a missing key
            // earlier in the block leaves even these null.
            COLON                             = ":";
            COMMA                             = ",";
            DASH                              = "-";
            EMPTY_STRING                      = "";
            // EMPTY_STRING is declared further down the class, so reading it by its simple name
            // here would be an illegal forward reference; the qualified name lets the compiler
            // accept the read, and it sees the value assigned on the previous line.
            EMPTY                             = CaffeineStrings.EMPTY_STRING;

            // Both LINE_SEPARATOR and NEWLINE take the platform separator from the system
            // property, for example "\n" on Unix-like systems and "\r\n" on Windows, not a fixed
            // "\n".
            LINE_SEPARATOR                    = System.getProperty("line.separator");
            NEWLINE                           = System.getProperty("line.separator");
            TAB                               = "\t";
            SEMICOLON                         = ";";
            SPACE_1                           = " ";
            SPACE_2                           = "  ";
            SPACE_3                           = "   ";
            SPACE_4                           = "    ";
            UNDERSCORE                        = "_";
            JAR_EXT                           = ".jar";
            PI_PLUGGIN                        = "plugin";

            // These wizard keys contain spaces and angle brackets; the bundle must use exactly
            // these strings as keys, or the lookup throws and every later field stays null.
            WZ_NEXT                           = stringResourceBundle.getString("Next >");
            WZ_BACK                           = stringResourceBundle.getString("< Back");
            WZ_CANCEL                         = stringResourceBundle.getString("Cancel");
            WZ_FINISH                         = stringResourceBundle.getString("Finish");
            WZ_HELP                           = stringResourceBundle.getString("Help");

            ERROR_PREFIX                      = stringResourceBundle.getString("Error");
            NONE                              = stringResourceBundle.getString("None");
            PROBLEM_INVALID_NUMBER            = stringResourceBundle.getString("ProblemInvalidNumber");
            PROBLEM_LOADPROPERTY              = stringResourceBundle.getString("LoadPropertyProblem");
            PROBLEM_SAVEPROPERTY              = stringResourceBundle.getString("SavePropertyProblem");
            PROBLEM_SAVE                      = stringResourceBundle.getString("SaveProblem");

            // Input validation error messages
            NULL_POINTER                      = stringResourceBundle.getString("NullPointer");
            NULL_POINTER_MSG                  = stringResourceBundle.getString("NullPointerMsg");
            INVALID_STRING_LENGTH             = stringResourceBundle.getString("InvalidStringLength");
            STRING_TOO_SHORT                  = stringResourceBundle.getString("StringTooShort");
            STRING_TOO_LONG                   = stringResourceBundle.getString("StringTooLong");
            INVALID_ARRAY_INDEX               = stringResourceBundle.getString("InvalidArrayIndex");
            ARRAY_LOWER_BOUND                 = stringResourceBundle.getString("ArrayIndexTooSmall");
            ARRAY_UPPER_BOUND                 = stringResourceBundle.getString("ArrayIndexTooBig");

            ENCODING_SELECTION_MSG            = stringResourceBundle.getString("ChooseEncodingMsg");
            MISMATCH_PLUGIN_LOCALE_MSG1       = stringResourceBundle.getString("MismatchedPluginLocale1");
            MISMATCH_PLUGIN_LOCALE_MSG2       = stringResourceBundle.getString("MismatchedPluginLocale2");
            FILE_ENCODINGS_LABEL              = stringResourceBundle.getString("FileEncodingsLabel");
            USER_DEFINED_FILE_ENCODING_LABEL  = stringResourceBundle.getString("UserDefinedFileEncodingLabel");
            ENCODING_SELECTION_DIALOG_TITLE   = stringResourceBundle.getString("EncodingSelectionDialogTitle");

            // UiTimeChooser
            UNITS_SECONDS                     = stringResourceBundle.getString("UnitSeconds");
            UNITS_MINUTES                     = stringResourceBundle.getString("UnitMinutes");
            UNITS_HOURS                       = stringResourceBundle.getString("UnitHours");
            UNITS_DAYS                        = stringResourceBundle.getString("UnitDays");
            UNITS_WEEKS                       = stringResourceBundle.getString("UnitWeeks");
            UNITS_MONTHS                      = stringResourceBundle.getString("UnitMonths");
            UNITS_YEARS                       = stringResourceBundle.getString("UnitYears");
            SECONDS_TOOL_TIP                  = stringResourceBundle.getString("SecondsToolTip");
            MINUTES_TOOL_TIP                  = stringResourceBundle.getString("MinutesToolTip");
            HOURS_TOOL_TIP                    = stringResourceBundle.getString("HoursToolTip");
            DAYS_TOOL_TIP                     = stringResourceBundle.getString("DaysToolTip");
            WEEKS_TOOL_TIP                    = stringResourceBundle.getString("WeeksToolTip");
            MONTHS_TOOL_TIP                   = stringResourceBundle.getString("MonthsToolTip");
            YEARS_TOOL_TIP                    = stringResourceBundle.getString("YearsToolTip");
            UNKNOWN_UNIT                      = stringResourceBundle.getString("UnknownUnit");
            LABEL_NEVER_DISCARD               = stringResourceBundle.getString("LabelNeverDiscard");
            LABEL_DISCARD_AFTER               = stringResourceBundle.getString("LabelDiscardAfter");
            OVER_MAX_VALUE_UNIT               = stringResourceBundle.getString("OverMaximumValueForUnit");
            UITIMECHOOSER_DISPLAY_STRING      = stringResourceBundle.getString("UiTimeChooserDisplayString");
            UNITS_SECOND                      = stringResourceBundle.getString("UnitSecond");
            UNITS_MINUTE                      = stringResourceBundle.getString("UnitMinute");
            UNITS_HOUR                        = stringResourceBundle.getString("UnitHour");
            UNITS_DAY                         = stringResourceBundle.getString("UnitDay");
            UNITS_WEEK                        = stringResourceBundle.getString("UnitWeek");
            UNITS_MONTH                       = stringResourceBundle.getString("UnitMonth");
            UNITS_YEAR                        = stringResourceBundle.getString("UnitYear");

            // ConstrainedObject
            CONSTRAINED_OBJECT_CONVERSION_REASON = stringResourceBundle.getString("ConstrainedObjectConversionReason");

	        // JavaTypes
	        JAVA_BYTE_TYPE                    = stringResourceBundle.getString("JavaByteType");
	        JAVA_BOOLEAN_TYPE                 = stringResourceBundle.getString("JavaBooleanType");
	        JAVA_CHARACTER_TYPE               = stringResourceBundle.getString("JavaCharacterType");
	        JAVA_DOUBLE_TYPE                  = stringResourceBundle.getString("JavaDoubleType");
	        JAVA_FLOAT_TYPE                   = stringResourceBundle.getString("JavaFloatType");
	        JAVA_INTEGER_TYPE                 = stringResourceBundle.getString("JavaIntegerType");
	        JAVA_LONG_TYPE                    = stringResourceBundle.getString("JavaLongType");
	        JAVA_SHORT_TYPE                   = stringResourceBundle.getString("JavaShortType");
	        JAVA_DATE_TYPE                    = stringResourceBundle.getString("JavaDateType");
	        JAVA_UNKNOWN_TYPE                 = stringResourceBundle.getString("JavaUnknownObjectType");
	        JAVA_STRING_TYPE                  = stringResourceBundle.getString("JavaStringType");
	        JAVA_DOCUMENT_TYPE                = stringResourceBundle.getString("JavaDocumentType");
	        
	        // table input screen
	        NOT_EDITABLE_BY_USER              = stringResourceBundle.getString("NotEditableByUser");
	        DATA_ENTRY_ERROR_PROBLEM          = stringResourceBundle.getString("DataEnteryErrorProblem");

	        // maintenance stuff
	        LOADED_PLUGIN_NAMES               = stringResourceBundle.getString("LoadedPluginNames");
            PROXY_CLASSPATH                   = stringResourceBundle.getString("ProxyClasspath");

            PROBLEM_INVALID_STRING            = stringResourceBundle.getString("ProblemInvalidString");

	        // preferences

	        PROPERTIES                        = stringResourceBundle.getString("Properties");
	        PROPERTY                          = stringResourceBundle.getString("Property");
	        VALUE                             = stringResourceBundle.getString("Value");

            // TimeoutChooser customization
            TIMEOUT_CHOOSER_TOOLIP_FORMAT     = stringResourceBundle.getString("TimeoutChooserTooltipFormat");
        }
        catch ( MissingResourceException mre ) {
            // Receives the exception from either the bundle load or the first missing key; if the
            // handler returns, class initialization completes normally with the remaining fields
            // null instead of failing with ExceptionInInitializerError.
            CaffeineUtils.handleMissingResourceException(mre);
        }
    }
    
    //// Table properties and labels
    public static String TABLE_ADD_ROW;
    /**
     * These declarations carry no initializers, which is why the values set in the static block
     * above survive: static initializers run in textual order, so adding an "= ..." to any
     * declaration here would overwrite the bundle value set earlier.
     */
    public static String TABLE_EDIT_ROW;
    public static String TABLE_INSERT_ROW;
    public static String TABLE_ADD_COLUMN;
    public static String TABLE_REMOVE_ROW;
    public static String TABLE_REMOVE_COLUMN;

    public static String TABLE_READER_NAME;
    public static String TABLE_READER_VALUE;

    public static String VIEW_BACK;
    public static String VIEW_FORWARD;

    public static String EDIT_LABEL;
    public static String EDIT_OPEN;
    public static String EDIT_CUT;
    public static String EDIT_COPY;
    public static String EDIT_PASTE;
    public static String EDIT_ADDBEFORE;
    public static String EDIT_ADDAFTER;
    public static String EDIT_ADDINSIDE;
    public static String EDIT_DELETE;
    public static String EDIT_RENAME;
    public static String EDIT_FULLY_EXPAND;
    public static String EDIT_CONTRACT;
    public static String EDIT_SHIFTLEFT;
    public static String EDIT_SHIFTRIGHT;
    public static String EDIT_SHIFTUP;
    public static String EDIT_SHIFTDOWN;

    //// Error messages
    public static String ERROR_TITLE;
    /**
     * All of these fields are public and not final, so any class can reassign them at run time,
     * and each reader sees whatever value was assigned last.
     */
    public static String PROBLEM_RUNBROWSER;
    public static String PROBLEM_FILENOTFOUND;
    public static String PROBLEM_SAVEFILE;
    public static String PROBLEM_DELETE;
    public static String PROBLEM_RENAME;
    public static String PROBLEM_ENCODING;
    public static String PROBLEM_MALFORMEDINPUTEXCEPTION;
    public static String PROBLEM_IOEXCEPTION;

    //// Button Labels
    public static String BUTTON_OK;
    public static String BUTTON_CANCEL;
    public static String BUTTON_DETAILS;
    public static String BUTTON_CLOSE;
    public static String BUTTON_SAVE;
    public static String BUTTON_LOAD;
    public static String BUTTON_TURNOFF;
    public static String BUTTON_YES;
    public static String BUTTON_NO;

    public static String BUTTON_FINISH;
    public static String BUTTON_HELP;

    public static String BUTTON_NEXT;
    public static String BUTTON_BACK;
    public static String BUTTON_PREVIOUS;
    public static String BUTTON_DISCARD;

    //// Progress indicators
    public static String PROGRESS_RUNNING;
    public static String SAVE_FILE;
    public static String LOAD_FILE;
    public static String REPLACE_FILE;

    //// Messages
    public static String INFORMATION_TITLE;
    public static String CONFIRMATION_TITLE;
    public static String CONFIRMATION_MSG;
    public static String READER_PDF;
    public static String UIFORM_EMPTY_VALUE;

    public static String RESULTS_DETAILS_TITLE;
    public static String NULL_STRING;
    public static String MENU_SEPARATOR;
    public static String EXCEPTION_UNHANDLED;
    public static String EXCEPTION_INTERNAL_ERROR;

    //// FileReplacementPanel
    public static String FILE_REPLACEMENT_TITLE;
    public static String FILE_REPLACEMENT_SENTENCE;

    public static String TABLE_INPUT_VALUES;
    public static String TABLE_TREE_ROOT;
    public static String KEY_COLUMN_NAME;
    public static String VALUE_COLUMN_NAME;

    public static String PROP_LARGE_EDITOR;
    public static String PROP_TEXTFIELD;
    public static String PROP_USEREDIT;
    public static String LARGE_EDITOR_TITLE;
    public static String USE_LARGE_EDITOR;

    public static String ENTER_VALUE_LABEL;
    public static String REQUIRED_LABEL;

    public static String NODE_DESCRIPTION;
    public static String NEXT_LABEL;
    public static String ASSERT_CONDITION;

    public static String HTML_TAG;

    // The New button
    public static String NEW_BUTTON_LABEL;

    // FactoryUtils
    public static String FACTORY_REGISTRATION_PROBLEM;
    public static String FACTORY_CREATION_PROBLEM;
    /**
     * Private, unlike its neighbours, so callers reach this pattern only through the formatError
     * methods, which always hand it an argument array built from errorInfo.
     */
    private static String ERROR_MESSAGE_CONTAINER;

    /**
     * COLON through SPACE_4 are not translated; code that joins text with them gets the same
     * separators in every locale.
     */
    public static String COLON;
    public static String SEMICOLON;
    public static String COMMA;
    public static String UNDERSCORE;

    public static String NEWLINE;
    public static String EMPTY_STRING;
    /**
     * EMPTY is an alias that receives the same value as EMPTY_STRING during class initialization.
     */
    public static String EMPTY;

    public static String LINE_SEPARATOR;
    public static String DASH;
    public static String TAB;
    public static String SPACE_1;
    public static String SPACE_2;
    public static String SPACE_3;
    public static String SPACE_4;
    public static String JAR_EXT;
    public static String PI_PLUGGIN;
    public static String PI_PLUGGIN_EXCEPTION_TYPE;
    public static String WZ_NEXT;
    public static String WZ_BACK;
    public static String WZ_CANCEL;
    public static String WZ_FINISH;
    public static String WZ_HELP;

    public static String ERROR_PREFIX;
    public static String NONE;
    public static String PROBLEM_INVALID_NUMBER;
    public static String PROBLEM_LOADPROPERTY;
    public static String PROBLEM_SAVEPROPERTY;
    public static String PROBLEM_SAVE;
    public static String NULL_POINTER;
    public static String NULL_POINTER_MSG;
    public static String INVALID_STRING_LENGTH;
    public static String STRING_TOO_SHORT;
    public static String STRING_TOO_LONG;
    public static String INVALID_ARRAY_INDEX;
    public static String ARRAY_LOWER_BOUND;
    public static String ARRAY_UPPER_BOUND;
    public static String ENCODING_SELECTION_MSG;
    public static String MISMATCH_PLUGIN_LOCALE_MSG1;
    public static String MISMATCH_PLUGIN_LOCALE_MSG2;
    public static String FILE_ENCODINGS_LABEL;
    public static String USER_DEFINED_FILE_ENCODING_LABEL;
    public static String ENCODING_SELECTION_DIALOG_TITLE;

    // UiTimeChooser
    public static String UNITS_SECONDS;
    public static String UNITS_MINUTES;
    public static String UNITS_HOURS;
    public static String UNITS_DAYS;
    public static String UNITS_WEEKS;
    public static String UNITS_MONTHS;
    public static String UNITS_YEARS;
    public static String SECONDS_TOOL_TIP;
    public static String MINUTES_TOOL_TIP;
    public static String HOURS_TOOL_TIP;
    public static String DAYS_TOOL_TIP;
    public static String WEEKS_TOOL_TIP;
    public static String MONTHS_TOOL_TIP;
    public static String YEARS_TOOL_TIP;
    public static String UNKNOWN_UNIT;
    public static String LABEL_NEVER_DISCARD;
    public static String LABEL_DISCARD_AFTER;
    public static String OVER_MAX_VALUE_UNIT;
    public static String UITIMECHOOSER_DISPLAY_STRING;
    public static String UNITS_SECOND;
    public static String UNITS_MINUTE;
    public static String UNITS_HOUR;
    public static String UNITS_DAY;
    public static String UNITS_WEEK;
    public static String UNITS_MONTH;
    public static String UNITS_YEAR;
    
    // ConstrainedObject
    public static String CONSTRAINED_OBJECT_CONVERSION_REASON;
    
    // JavaTypes
	public static String JAVA_BYTE_TYPE;
	public static String JAVA_BOOLEAN_TYPE;
	public static String JAVA_CHARACTER_TYPE;
	public static String JAVA_DOUBLE_TYPE;
	public static String JAVA_FLOAT_TYPE;
	public static String JAVA_INTEGER_TYPE;
	public static String JAVA_LONG_TYPE;
	public static String JAVA_SHORT_TYPE;
	public static String JAVA_DATE_TYPE;
	public static String JAVA_UNKNOWN_TYPE;
	public static String JAVA_STRING_TYPE;
	public static String JAVA_DOCUMENT_TYPE;

    // table input screen
    public static String NOT_EDITABLE_BY_USER;
    public static String DATA_ENTRY_ERROR_PROBLEM;
    
    // maintenance stuff
    public static String LOADED_PLUGIN_NAMES;
    public static String PROXY_CLASSPATH;
    
    public static String PROBLEM_INVALID_STRING;

    // preferences

    public static String PROPERTIES;
	public static String PROPERTY;
	public static String VALUE;
	
    // TimeoutChooser customization
	public static String TIMEOUT_CHOOSER_TOOLIP_FORMAT;



    /**
     * MessageFormat replaces {0}, {1} and so on with the matching array elements and treats single
     * quotes as escapes; get("Saved {0} of {1}", new Object[]{3, 10}) yields "Saved 3 of 10", with
     * numbers formatted for the default locale.
     */
    public static final String get(String formatStr, Object[] parms) {
        return MessageFormat.format(formatStr, parms);
    }

    /**
     * Wraps the one argument in a single-element array so it fills {0}: get("Open {0}", "a.txt")
     * gives "Open a.txt".
     */
    public static final String get(String formatStr, String parm) {
        String[] parms = { parm };
        return getFormatted(formatStr, parms);
    }

    /**
     * Chosen over the Object[] overload whenever the argument's static type is String[], since
     * that is the more specific match; both reach the same MessageFormat call.
     */
    public static final String get(String formatStr, String[] parms) {
        return getFormatted(formatStr, parms);
    }

    /**
     * Assume errorInfo[0] is a key into the CaffeineStrings and errorInfo[1] is
     * the error message.  Both are substituted into the format of
     * ERROR_MESSAGE_CONTAINER and the result is returned.
     * 
     */
    public static final String formatError(String[] errorInfo) {
        // The array elements fill {0}, {1} and so on of the container pattern in order;
        // MessageFormat copies a placeholder such as {1} literally into the result when the array
        // has no element for it.
        return getFormatted(ERROR_MESSAGE_CONTAINER, errorInfo);
    }

    /**
     * Like {@link #formatError(String[])}, but supports message substitution.
     * 
     * Assume errorInfo[0] is a key into the CaffeineStrings to find the error
     * message format, errorInfo[1].  This method will substitute as necessary
     * into errorInfo[1], using the single given parm.
     */
    public static final String formatError(String[] errorInfo, String messageParm) {        
        // Packing the single parameter into an array routes the call to the String[] variant, so
        // it fills {0} of the pattern in errorInfo[1].
        String[] args = new String[1];
        args[0] = messageParm;
        return formatError(errorInfo, args);
    }
    
    /**
     * Like {@link #formatError(String[])}, but supports message substitution.
     * 
     * Assume errorInfo[0] is a key into the CaffeineStrings to find the error
     * message format, errorInfo[1].  This method will substitute into to
     * errorInfo[1] using messageParms, format errorInfo[1] as necessary
     * into the format of ERROR_MESSAGE_CONTAINER and then return it.
     * 
     */
    public static final String formatError(String[] errorInfo, String[] messageParms) {
        // Two passes: first the pattern in errorInfo[1] is filled with messageParms, then
        // errorInfo[0] and that result become the two container arguments. For errorInfo {"E12",
        // "Cannot open {0}"} and messageParms {"a.txt"}, the first pass gives "Cannot open a.txt"
        // and the second receives {"E12", "Cannot open a.txt"}. errorInfo needs at least two
        // elements, or these reads throw ArrayIndexOutOfBoundsException.
        String formattedMsg = getFormatted(errorInfo[1], messageParms);
        String[] args = new String[2];
        args[0] = errorInfo[0];
        args[1] = formattedMsg;
        
        // The formatted message goes in as an argument, not as pattern text, so any braces or
        // apostrophes it contains are copied literally rather than parsed a second time.
        return getFormatted(ERROR_MESSAGE_CONTAINER, args);
    }
    
    /**
     * The common formatting path for the String-array overloads and every formatError variant; the
     * arguments are strings, so they are inserted as they are, without number or date formatting.
     */
    public static final String getFormatted(String formatStr, String[] parms) {
        return MessageFormat.format(formatStr, parms);
    }
    
    /**
     * Compares two Strings with the default locale's Collator, without
     * decomposition.  A <code>null</code> String sorts before any other.
     * Returns a negative number, 0, or a positive number if s1 is less than,
     * equal to or greater than s2 respectively.
     */
    public static final int compare(String s1, String s2) {
        // Handle null pointers
        if (s1 == null) {
            // Nulls are ordered here before any Collator is built: both null gives 0, only s1 null
            // gives -1, and only s2 null gives 1.
            return s2 == null ? 0 : -1;
        }
        else if (s2 == null) {
            return 1;
        }
        // A new Collator for the default locale is obtained on each call, so the setting below
        // affects only this comparison; its strength is left at the default, so case and accent
        // differences still count.
        Collator coll = Collator.getInstance();
        // With no decomposition, a precomposed accented letter and the same letter written as base
        // plus combining mark may not compare as equal.
        coll.setDecomposition(Collator.NO_DECOMPOSITION);
        
        return coll.compare(s1, s2);
    }
    
    /**
     * Determines if two Strings are equal.  Both could be <code>null</code>.
     * 
     * @param s1
     * @param s2
     * @return
     */
    public static final boolean equals(String s1, String s2) {
        // Equality here means collation equality rather than char-by-char identity; two nulls
        // count as equal, while null against any string does not.
        return compare(s1, s2) == 0;
    }
    
    /**
     * Determines if two Strings are equal, ignoring case.
     * @param s1
     * @param s2
     * @return <code>true</code> if the strings are equal, false if they're not
     * @see java.lang.String#equalsIgnoreCase(String)
     */
    public static final boolean equalsIgnoreCase(String s1, String s2) {
        // Handle null pointers
        if (s1 == null) {
            // Nulls are settled first: two nulls are equal, and one null is never equal to a
            // string.
            return s2 == null ? true : false;
        }
        else if (s2 == null) {
            return false;
        }
        Collator coll = Collator.getInstance();
        // SECONDARY strength ignores tertiary differences such as letter case but keeps accent
        // differences, so with an English default locale "Abc" equals "abc" while "resume" differs
        // from "résumé"; unlike String.equalsIgnoreCase, the outcome follows the default locale's
        // collation rules.
        coll.setStrength(Collator.SECONDARY);
        coll.setDecomposition(Collator.NO_DECOMPOSITION);
        return coll.equals(s1, s2);
    }
    

    public static String replace(String source, String search, String replace) {
        // Delegates entirely to I18NUtil; how matches are found and what happens on null arguments
        // follow that helper.
        return I18NUtil.replaceCaseInsensitive(source, search, replace);
    }
    
    public static String[] concat(String[] source, String[] names) {
    	String[] result = null;
    	
    	// With nothing to append, the very same source array is returned, not a copy, so changing
    	// the result also changes source; a null source comes back as null on this path.
    	if (names == null || names.length == 0) {
    		return source;
    	}
    	else {
        	// On this path source must be non-null. The result is a new array with source first
        	// and names after it: {"a","b"} and {"c"} give {"a","b","c"}, with index moving from 0
        	// to 2 before the second copy.
        	result = new String[source.length + names.length];
        	int index = 0;
        	System.arraycopy(source, 0, result, index, source.length);
        	index += source.length;
            System.arraycopy(names, 0, result, index, names.length);
    	}
    	
    	return result;
    }
    
    
    /**
     * Returns the given <code>String</code> with spaces inserted between each character.
     * @param str The <code>String</code> to have spaces inserted into
     * @return the given <code>String</code>, with spaces added between each character.
     */
    public static String addSpacesBetweenChars(String str) {
        // A string shorter than two characters has no gap to fill, so null, "" and any
        // one-character string are returned unchanged.
        if (str == null || str.length() < 2) return str;
        
        int strLen = str.length();
        // n characters plus n-1 spaces need exactly 2n-1 slots, so the buffer never grows: for
        // "abc" the capacity is 5 and the result is "a b c".
        StringBuffer buffer = new StringBuffer(strLen * 2 - 1);
        
        // The loop stops one short of the end so no trailing space is added, and the last
        // character is appended afterwards; it steps through char units, so a surrogate pair
        // receives a space between its two halves.
        for (int i = 0; i < strLen - 1; i++) {
            buffer.append(str.charAt(i));
            buffer.append(' ');
        }
        buffer.append(str.charAt(strLen - 1));
        return buffer.toString();
    }

    public Object getResource( String key ) {
        // Looks up an object of any type in the shared bundle, including its parent bundles; an
        // unknown key throws MissingResourceException rather than returning null.
        return stringResourceBundle.getObject( key );
    }

    public String getResourcesHome() {
        // Returns the empty string for every instance, whatever directory was stored through
        // setApplicationDir.
        return "";
    }

    public String getUniqueId() {
        return ID;
    }

    public void setApplicationDir(String anAbsolutePath) {
        // Stores the path exactly as given, with no check that it is absolute, exists or is
        // non-null.
        applicationDirectory = anAbsolutePath;
    }

    public String getApplicationDir() {
        return applicationDirectory;
    }
    
    /**
     * Checks a string to see if it is a null or empty string.
     * 
     * <pre>
     * CaffeineStrings.isEmptyOrNull(null)      = true;
     * CaffeineStrings.isEmptyOrNull("")        = true;
     * CaffeineStrings.isEmptyOrNull("abc")     = false;
     * </pre>
     * 
     * <p>This method can be used as an alternative to the <code>commons-lang</code> library.</p>
     * @param string The string to check
     * @return True is the string is null or empty, otherwise false.
     */
    public static boolean isEmptyOrNull(String string) {
        // Only null and zero length count as empty; a string of blanks such as "  " returns false.
        return (string == null || string.length() == 0);
    }
    
    /**
     * Ensures that a non-null string is passed.
     * 
     * @param   string    The string to be checked.
     * 
     * @return  If the string is not null it is returned, otherwise an empty String
     *          object is returned.
     */
    public static String ensureString(String string) {
        // The replacement is the static field, not a literal, so it is whatever value EMPTY_STRING
        // received during class initialization.
        if (string == null) return EMPTY_STRING;
        return string;
    }

    /**
     * A main() method ment for unit testing
     */
    public static void main( String[] args ) {
        // Reading VIEW_BACK forces class initialization, so this prints the back label for the
        // default locale, or null if the bundle load stopped before that key was read.
        System.out.println( CaffeineStrings.VIEW_BACK );
        
        // Ends the JVM with status 0 once the label has been printed.
        System.exit( 0 );
    }
    
}

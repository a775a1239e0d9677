/*
 * Supplies the default table of dialog labels, titles, button texts and messages as a
 * ListResourceBundle. getContents hands the static contents array to the ResourceBundle machinery,
 * which turns each {key, text} pair into a lookup entry the first time a key is asked for. Callers
 * fetch text by key. Entries containing {0} or {1} are patterns to be filled with arguments, as
 * the text-field validator does with a field's name and type.
 */
package com.talrero.caffeine.i18n;

import java.util.ListResourceBundle;

/**
 *    This file contains many numbers of strings used commonly in dialogs
 */


public class StringResourceBundle extends ListResourceBundle {

    /**
     * Called by ListResourceBundle when it builds its lookup table. Every pair is copied into a
     * map, so a key listed twice keeps only the later text, and a null key or value would make
     * that build throw NullPointerException.
     */
    public Object[][] getContents() {
	// Returns the same static array on every call rather than a copy, so all instances of this
	// bundle share one table.
	return contents;
    } 


    /**
     * Each row is {key, text}. The key is what callers pass in, so only the text side can be
     * edited without breaking lookups. Texts with {n} placeholders follow MessageFormat rules,
     * where a doubled apostrophe prints as one: formatting Could not delete ''{0}''. with a.txt
     * yields Could not delete 'a.txt'. The tooltip limits are consistent with one another: 24,820
     * days times 24 is 595,680 hours, times 60 is 35,740,800 minutes, and times 60 again is
     * 2,144,448,000 seconds, while 68 years times 12 is 816 months.
     */
    private static final Object[][] contents = {
   {"Edit", "Edit"},   
   {"AssertCondition", "Assert condition:"},  
   {"TableAddRow", "Add Row"},
   {"TableInsertRow", "Insert Row"},
   {"TableAddColumn", "Add Column"},
   {"TableRemoveRow", "Remove Row"},
   {"TableEditRow", "Edit Row"}, 
   {"TableRemoveColumn", "Remove Column"},
   {"ViewBack", "Go Back"},
   {"ViewForward", "Go Forward"},
   {"Open", "Open"},
   {"EditOpen", "Open"},
   {"EditCut", "Cut"},
   {"EditCopy", "Copy"},
   {"EditPaste", "Paste"},
   {"EditAddBefore", "Before"},
   {"EditAddAfter", "After"}, 
   {"EditAddInside", "Inside"},
   {"EditDelete", "Delete"},
   {"EditRename", "Rename"},
   {"EditExpand", "Expand"}, 
   {"EditShiftLeft", "Shift Left"},
   {"EditShiftRight", "Shift Right"},
   {"EditShiftUp", "Shift Up"}, 
   {"EditShiftDown", "Shift Down"},
   {"ErrorTitle", "ERROR"},
   {"RunBrowserProblem", "Could not invoke the System Browser.  File may not exist or\nbrowser command in your preferences may be invalid"}, 
   {"FileNotFoundProblem", "Couldn't load input from that file."},

   {"SaveFileProblem", "Couldn't save input in the file."}, 


   {"RunReaderProblem", "Couldn't find path. Check the commands in your preferences."},

   {"DeleteProblem", "Could not delete \'\'{0}\'\'."},
   {"RenameProblem", "Could not rename."},
   {"EncodingProblem", "PROBLEM_ENCODING"},
   {"MalformedUrlProblem", "Malformed input was encountered.  Note: If no encoding is specified in the XML prologue, the default encoding is UTF8"},
   {"IoProblem", "An error occurred during input or output"}, 
   {"OkLabel", "OK"},
   {"CancelLabel", "Cancel"},
   {"DetailsLabel", "Details"},
   {"StopLabel", "Stop"},
   {"CloseLabel", "Close"},
   {"SaveLabel", "Save"},
   {"LoadLabel", "Load"},
   {"TurnoffLabel", "Don't show this again"},
   {"YesLabel", "Yes"},
   {"NoLabel", "No"},
   {"FinishLabel", "Finish"},
   {"HelpLabel", "Help"}, 
   {"NextWithBracketLabel", "Next>"},
   {"BackLabel", "<Back"},
   {"RunningMsg", "Running..."},
   {"SaveFileMsg", "Save File"},
   {"LoadFileMsg", "Load File"},
   {"ReplaceFileMsg", " {0} already exists. Do you want to replace it?"},
   {"InformationTitle", "Tip"},
   {"DeleteConfirmationTitle", "Delete Confirmation"}, 
   {"ConfirmationMsg", "Are you sure you want to delete \'\'{0}\'\'?"},
   {"ReaderLocationMsg", 
      "Please choose the location for Acrobat Reader"},
   {"IncludeEmptyValuesMsg", "Include empty values for String Types"},

   {"ResultsDetailsTitle", "Results details"},
   {"UnhandledException", "Unhandled exception."},
   {"InternalErrorException", "Internal Error"},
   {"FileReplacementTitle", "Confirm File Replace"},
   {"FileReplacementSent", "The directory already contains a file named \'\'{0}\'\'. Would you like to replace the existing file?"},
   {"TableInputValues", "Enter Input Values" },
   {"KeyColumnName", "Name"},
   {"ValueColumnName", "Value"},
   {"LargeEditorLabel", "Large Editor"},
   {"TextFieldLabel", "Text Field"},
   {"UserEditLabel", "Allow other values"},
   {"UseLargeEditor", "Use larger editor"},
   {"EnterValue", "Enter value"},
   {"NodeDescription", "{0} \"{1}\""},
   {"Required", "required"},
   {"PreviousLabel", "Previous" },
   {"DiscardLabel", "Discard" },
   {"NextLabel", "Next" },
   {"HTMLTag", "html"},
   {"NewButtonLabel", "New" }, 


   {"FactoryRegistrationProblem", "Could not register with factory."},
   {"FactoryCreationProblem", "Could not create object through factory."},
   {"ErrorMessageContainer", "[{0}] {1}"},


   {"PICantFindJarWithNameMsg", "Cannot find (\'\'{0}\'\'); Was null, empty, or <path>\\name may be incorrect. "},
   {"PIWasNullEmptyInvalidPathMsg", "Was null, empty, or <path>\\name may be incorrect. "},
   {"PIInternalLoadErrorMsg", "Internal plug-in loading error"},
   {"PINonMatchingIdsPlugginsMsg", "#of plug-in ids doesn't match #of plug-ins in plug-in meta file. "},
   {"PIFoundMsg", "Found plug-in"},
   {"PIFailedLoadMsg", "Plug-in failed to load"},
   {"PIFailedResourceLoadMsg", "Failed to load plug-in resources"},
   {"PIInvalidMetaMsg", "Plug-in metadata was either null or invalid"},
   {"PINotAPIMsg", "A non plug-in (\'\'{0}\'\') file was attempted to be loaded as a plug-in"},  


   {"Next >", "Next >"},
   {"< Back", "< Back"},
   {"Cancel", "Cancel"},
   {"Finish", "Finish"},
   {"Help", "Help"},
   {"InvalidDirectory", "Directory does not exist"},
   {"Error", "Error"},
   {"None", "None"},
   {"EditContract", "Collapse"},
   {"ProblemInvalidNumber", "Invalid number entered."},
   {"LoadPropertyProblem", "Could not load properties "},
   {"SavePropertyProblem", "Could not save properties"},


   {"NullPointer", "Null Input Parameter"},
   {"NullPointerMsg", "An input parameter is null."},
   {"InvalidStringLength", "Invalid String Length"},
   {"StringTooShort", "The string is shorter than the minimum bound."},
   {"StringTooLong", "The string length exceeds the maximum bound."},
   {"InvalidArrayIndex", "Invalid Array Index Range"},
   {"ArrayIndexTooSmall", "The array index is less than zero."},
   {"ArrayIndexTooBig", "The array index exceeds the upper bound."},


   {"ChooseEncodingMsg", "Select the encoding desired in the list below.  If the desired encoding is not in the list provided, please type it in the field provided."},
   {"MismatchedPluginLocale1", "Warning: The following plug-ins are running localized versions even though Developer is not: "},
   {"MismatchedPluginLocale2", "Warning: Developer is running a localized version even though the following plug-ins are not:"},
   {"MismatchedPluginLocaleTitle", "Plug-ins Locale Mismatch"},
   {"FileEncodingsLabel", "File encodings:"},
   {"UserDefinedFileEncodingLabel", "User defined file encoding:"},
   {"EncodingSelectionDialogTitle", "Select Encoding"},  

   {"UnitSeconds", "seconds"},
   {"UnitMinutes", "minutes"},
   {"UnitHours", "hours"},
   {"UnitDays", "days"},
   {"UnitWeeks", "weeks"},
   {"UnitMonths", "months"},
   {"UnitYears", "years"}, 
   {"SecondsToolTip", "The maximum number of SECONDS allowed is 2,144,448,000."},
   {"MinutesToolTip", "The maximum number of MINUTES allowed is 35,740,800."},
   {"HoursToolTip", "The maximum number of HOURS allowed is 595,680."},
   {"DaysToolTip", "The maximum number of DAYS allowed is 24,820."},
   {"WeeksToolTip", "The maximum number of WEEKS allowed is 3,536."},
   {"MonthsToolTip", "The maximum number of MONTHS allowed is 816."},
   {"YearsToolTip", "The maximum number of YEARS allowed is 68."},


   {"UnknownUnit", "Unknown"},
   {"TitleTimeToLive", "Time to Live:"},
   {"LabelNeverDiscard", "Never discard"},
   {"LabelDiscardAfter", "Discard after:"},
   {"TitleEditableControls", "Editable Document Publication Properties:"},

   {"OverMaximumValueForUnit", "Switching the Value down to the maximum allowed for this new unit type: \'\'{0}\'\'"},
   {"UiTimeChooserDisplayString", "Discard after {0} {1}"},
   {"UnitSecond", "second"},
   {"UnitMinute", "minute"},
   {"UnitHour", "hour"},
   {"UnitDay", "day"},
   {"UnitWeek", "week"},
   {"UnitMonth", "month"},
   {"UnitYear", "year"},  


   {"ConstrainedObjectConversionReason", "Value in \'\'{0}\'\' must be of type \'\'{1}\'\'."},
   {"JavaByteType", "Byte"},
   {"JavaBooleanType", "Boolean"}, 
   {"JavaCharacterType", "Character"},
   {"JavaDoubleType", "Double"},
   {"JavaFloatType", "Float"},
   {"JavaIntegerType", "Integer"},
   {"JavaLongType", "Long"},
   {"JavaShortType", "Short"}, 
   {"JavaDateType", "Date"},
   {"JavaUnknownObjectType", "Unknown Object"},
   {"JavaStringType", "String"},
   {"JavaDocumentType", "Document"},

   {"NotEditableByUser", "  Not editable by user."},
   {"DataEnteryErrorProblem", "Invalid input: "},


   {"DoubleText","Double"},
   {"LongText","Long"},
   {"FloatText","Float"},
   {"IntegerText","Integer"},
   {"ShortText","Short"},
   {"ByteText","Byte"},
   {"NumberFormatExceptionReson", "\'\'{0}\'\' is not of the type \'\'{1}\'\'."},
   {"ParseExceptionReson", "\'\'{0}\'\' is not a Number."},

   {"LoadedPluginNames", "Plug-Ins"},

   {"ProxyClasspath", "Developer Classpath"},
   {"ProblemInvalidString", "Invalid string entered."},
   {"SaveProblem", "Could not save \'\'{0}\'\'."},
   {"Properties", "Properties"},
   {"Property", "Property"},
   {"Value", "Value"},
   {"TimeoutChooserTooltipFormat","{0} {1}"}
    };


}

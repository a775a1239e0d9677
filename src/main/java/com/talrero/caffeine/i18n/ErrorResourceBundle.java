/*
 * Supplies localized error entries as a ListResourceBundle that maps each lookup key to a
 * two-element String array, holding an error code first and the message text second. The message
 * text may carry MessageFormat placeholders such as {0} and {1}, which callers fill in after
 * lookup. The only runtime path is getContents, which hands the static table to
 * ListResourceBundle; on the first key lookup, that class builds its own map from the table. A
 * caller gets an entry with getObject(key) and must cast it to String[], because the values are
 * arrays and getString would fail on them with a ClassCastException.
 */
package com.talrero.caffeine.i18n;

import java.util.ListResourceBundle;

/**
 * Each table row is a {key, value} pair, and keys must match exactly, including any trailing
 * characters. For example, the null-parameter entries can only be found with the key
 * "NullParameter_1: " and its trailing colon and space, not with "NullParameter_1".
 */
public class ErrorResourceBundle extends ListResourceBundle {
/**
 * ListResourceBundle calls this method when it first needs a key and then caches the resulting
 * map. Edits to the table therefore have to be in place before the class is loaded.
 */
public Object[][] getContents() {
	  // This returns the shared static array itself, not a copy. A caller that changes the
	  // returned rows changes the table for every later call to getContents.
	  return contents;
	}

	/**
	 * Messages with placeholders write a literal apostrophe as two quotes (''{0}'') because
	 * MessageFormat treats a single quote as the start of quoted text.
	 */
	private static final Object[][] contents = {
		{"InternalError",  new String[] {"ITU.0001.0001",
		"An internal error has been encountered." }}, 
		{"UnknownHostError", new String[] {"ITU.0001.0002",
		"Host name could not be found on the network." }}, 
		{"FileNotFoundError", new String[] {"ITU.0001.0003",
		"The system cannot find the specified file." }}, 
		{"BrowserError", new String[] {"ITU.0001.0004",
		"Could not invoke the System Browser.  Browser command in your preferences may be invalid." }}, 
		{"UnspecifiedBrowserError", new String[] {"ITU.0001.0005",
		"Browser command is not specified" }}, 
		{"BadButtonActionError", new String[] {"ITU.0002.0001",
		"Bad button pressed returned from Dialog.showYesNoDialog()" }},
		{"ReverseVectorEnumeratorError", new String[] {"ITU.0003.0001",
		"ReverseVectorEnumerator: No such element in the enumeration."}},
		{"IncorrectStackSizeMsg",		new String[] {"ITU.0004.0001",
		"UndoManager: stack size must be larger than 0."}},
		{"SizeMismatch", new String[] {"ITU.0005.0001",
		"UiForm: Size doesn't match."}},		
		{"ValueToUiFieldTypeException", new String[] {"ITU.0005.0002",
		"UiForm.valueToUiFieldType"}},
		{"ModelInsertColumnException", new String[] {"ITU.0006.0001",
		"DefaultModel.insertcolumn, col parm"}},
		{"ModelSetDataException", new String[] {"ITU.0006.0002",
		"UiFormTable.StringArrayTable: setData"}},
		{"ArrayStringTableNoDataException", new String[] {"ITU.0006.0003",
		"DevArrayStringTableModel: no data"}},
		{"TableStringTableNoDataException", new String[] {"ITU.0006.0004",
		"DevTableStringTableModel: no data"}},
		{"TableStringTableColumnNamesException", new String[] {"ITU.0006.0005",
		"DevTableStringTableModel: Error in column names"}},
		{"ValuesTableNoDataException", new String[] {"ITU.0006.0006",
		"DevValuesTableModel: no data"}},
		{"IncorrectPasteEnablingMsg", new String[] {"ITU.0007.0001",
		"Why was the paste menu enabled?"}},
		{"RecursiveNodeMsg", new String[] {"ITU.0007.0002",
		"node is recursive: {0}"}},		
		{"TreeCreateChildrenException", new String[] {"ITU.0007.0003",
		"Could not create children for parent node ''{0}.''"}},
		{"InvalidResourceIdError", new String[] {"ITU.0008.0001",
		"Invalid resource id"}},
		{"InvalidIResourcesIdError", new String[] {"ITU.0008.0002",
		" - Resource id was null or does not exist."}},
		{"ResourceRegistrationError", new String[] {
		"ITU.0008.0003", 
		"Resource id : {0} could not be registered with the resource manager"}},				
		{"FactoryNotRegisteredException", new String[] { 
		"ITU.0009.0001",
		"Factory ''{0}'' is not registered with ''{1}''"}},
	    {"FactoryAlreadyRegisteredException", new String[] {
		"ITU.0009.0002",
		"Factory ''{0}'' is already registered with ''{1}''"}},
		{"ServerFactoryNotRegisteredException", new String[] {
		"ITU.0009.0003",
		"No factory is registered for server type ''{0}''"}},
		{"ServerFactoryAlreadyRegisteredException", new String[] {
		"ITU.0009.00004",
		"A factory is already registered for server type ''{0}''"}},										
		{"InvalidNumberError", new String[] { 
		"ITU.0010.0001",
		"''{0}'' is not a number.  Reverting back to previous value ''{1}''." }},
		{"InvalidCharactersError", new String [] {
		"ITU.0010.0002",
		"''{0}'' is invalid." }},
		{"NullNotAllowedError", new String[] {
		"ITU.0010.0003",
		"Null is not allowed.  Reverting back to previous value ''{0}''."}},
		{"MaxIntegerExceedError", new String[] {
		"ITU.0010.0003",
		"Please re-enter new value.  ''{0}'' is greater than ''{1}'', the maximum value acceptable for an integer."}},
		{"MaxLongExceedError", new String[] {
		"ITU.0010.0004",
		"Please re-enter new value.  ''{0}'' is greater than ''{1}'', the maximum value acceptable for a long."}},
		{"InvalidPositiveNumberError", new String[] {
		"ITU.0010.0005",
		"''{0}'' is not a positive number.  Reverting back to previous value ''{1}''."}},
		{"MaxDoubleExceedError", new String[] {
		"ITU.0010.0006",
		"Please re-enter new value.  ''{0}'' is greater than ''{1}'', the maximum value acceptable for a double. "}},		
		{"MaxByteExceedError", new String[] {
		"ITU.0010.0006",
		"Please re-enter new value.  ''{0}'' is greater than ''{1}'', the maximum value acceptable for a byte."}},
		{"MaxFloatExceedError", new String[] {
		"ITU.0010.0007",
		"Please re-enter new value.  ''{0}'' is greater than ''{1}'', the maximum value acceptable for a float."}},
		{"MaxShortExceedError", new String[] {
		"ITU.0010.0008",
		"Please re-enter new value.  ''{0}'' is greater than ''{1}'', the maximum value acceptable for a short."}},
		{"EmptyStringNotAlloweddError", new String[] {
		"ITU.0010.0009",
		"Please re-enter new value.  ''{0}'' cannot accept empty string or null."}},
		{"CouldntInstallPlugin", new String[] { 
		"ITD.0011.0001",
		"Could not install plug-in: ''{0}''" }},		
		{"DirDoesntExist", new String[] {
		"ITD.0011.0002",
		"''{0}'' directory doesn''t exist" }},
		{"CouldNotCreateFile", new String[] {
		"ITD.0011.0002",
		"Could not create file ''{0}''"}},
		{"CouldNotGetMetadata", new String[] { 
		"ITD.0011.0003", 
		"Could not return metadata for ''{0}''; param(s) are null or entry ''{1}'' is not in ''{2}''" }},
		{"NullParameter_1: ", new String[] { 
		"ITD.0011.0004",
		"''{0}'' was null" }},
		{"NullParameters_2: ", new String[] { 
		"ITD.0011.0006",
		"''{0}'' or ''{1}'' was null" }},
		{"CantStartPluginLoading", new String[] { 
		"ITD.0011.0007",
		"Cannot start loading plug-ins; plug-in loader state is not set properly" }}
    };
}

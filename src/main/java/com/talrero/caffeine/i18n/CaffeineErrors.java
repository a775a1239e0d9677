/*
 * Loads the error-message resource bundle once, when the class is first initialized, and stores
 * each of its entries in a public static String[] field so other code can read error texts without
 * touching the bundle. Each assignment looks up one key and casts the stored object to String[],
 * in the order written in the static block. A missing key stops the block at that point and passes
 * the exception to CaffeineUtils, so every field assigned after it keeps its default of null.
 * Nothing reloads the bundle afterwards, so changing the default locale after initialization does
 * not change these texts.
 */
package com.talrero.caffeine.i18n;

import com.talrero.caffeine.utils.CaffeineUtils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The CaffeineErrors class provides a single structure to manage error messages.
 */
public class CaffeineErrors{

	/**
	 * Kept after initialization, but only the static block reads it; each key is looked up once
	 * here, not each time a message is used.
	 */
	private static ResourceBundle bundle;
	/**
	 * These fields are public and not final; each starts as null and holds a value only after the
	 * static block reaches its assignment, so callers must allow for null if loading stopped
	 * early.
	 */
	public static String[] UIAPPLICATION_INTERNAL_ERROR;
	public static String[] UIAPPLICATION_UNKNOWNHOST_ERROR;
	public static String[] UIAPPLICATION_FILENOTFOUND_ERROR;
	public static String[] UIAPPLICATION_BROWSER_ERROR;
	public static String[] TREE_PASTE_ENABLING_ERROR;
	public static String[] TREE_RECURSIVE_NODE_ERROR;
	public static String[] FILEUTIL_BAD_BUTTON_ACTION_ERROR;
	public static String[] DYNAMICFORM_SIZE_MISMATCH_ERROR;
	public static String[] DYNAMICFORM_VALUE_TO_UIFIELDTYPE_ERROR;
	public static String[] REVERSE_VECTOR_ENUM_ERROR;
	public static String[] INCORRECT_STACK_SIZE_ERROR;
	public static String[] UNREGISTERED_FACTORY_ERROR;
	public static String[] DUPLICATE_FACTORY_REGISTRATION_ERROR;
	public static String[] UNREGISTERED_SERVER_FACTORY_ERROR;
	public static String[] DUPLICATE_SERVER_FACTORY_ERROR;
	public static String[] TABLE_MODEL_INCORRECT_COL_NUM_ERROR;
	public static String[] TABLE_MODEL_SETDATA_ERROR;
	public static String[] STRINGARRAY_TABLE_NO_DATA_ERROR;
	public static String[] STRING_TABLE_NO_DATA_ERROR;
	public static String[] STRING_TABLE_COLUMN_NAME_ERROR;
	public static String[] VALUES_TABLE_NO_DATA_ERROR;
	public static String[] INVALID_RESOURCE_ID_ERROR;
	public static String[] INVALID_IRESOURCES_ID_ERROR;
	public static String[] RESOURCE_REGISTRATION_ERROR;
	public static String[] TREE_CREATE_CHILDREN_ERROR;
	public static String[] INVALID_NUMBER_ERROR;
	public static String[] INVALID_CHARACTERS_ERROR;
	public static String[] NULL_NOT_ALLOWED_NUMBER_ERROR;
	public static String[] MAX_INT_EXCEED_ERROR;
	public static String[] MAX_LONG_EXCEED_ERROR;
	public static String[] INVALID_POSITIVE_NUMBER_ERROR;
	public static String[] MAX_BYTE_EXCEED_ERROR;
	public static String[] MAX_FLOAT_EXCEED_ERROR;
	public static String[] MAX_SHORT_EXCEED_ERROR;
	public static String[] EMPTY_STRING_NOT_ALLOW_ERROR;
	public static String[] UNSPECIFIED_BROWSER_COMMAND_ERROR;
	public static String[] DIR_DOESNT_EXIST;
	public static String[] COULDNT_CREATE_FILE;
	public static String[] NULL_PARAMETERS_2;
	public static String[] CANT_START_PLUGIN_LOADING;
	
	
	
	
	static {
	    //	ERROR MESSAGES BUNDLE
 	try {
	
 		// The bundle is resolved for the default locale at class-load time; if no bundle with this
 		// base name can be found, getBundle throws MissingResourceException and every field below
 		// stays null.
 		bundle = ResourceBundle.getBundle("com.talrero.caffeine.i18n.ErrorResourceBundle");

// FILEUTIL & WMAPPLICATION & others
        UIAPPLICATION_INTERNAL_ERROR = (String[])bundle.getObject("InternalError");
        // Each entry must be stored as a String[]; any other type fails the cast with a
        // ClassCastException, which the catch below does not handle, so class initialization
        // itself fails.
        UIAPPLICATION_UNKNOWNHOST_ERROR = (String[])bundle.getObject("UnknownHostError");
        UIAPPLICATION_FILENOTFOUND_ERROR = (String[])bundle.getObject("FileNotFoundError");
        UIAPPLICATION_BROWSER_ERROR = (String[])bundle.getObject("BrowserError");
        TREE_PASTE_ENABLING_ERROR = (String[])bundle.getObject("IncorrectPasteEnablingMsg");
        TREE_RECURSIVE_NODE_ERROR = (String[])bundle.getObject("RecursiveNodeMsg");
        FILEUTIL_BAD_BUTTON_ACTION_ERROR = (String[])bundle.getObject("BadButtonActionError");
        DYNAMICFORM_SIZE_MISMATCH_ERROR = (String[])bundle.getObject("SizeMismatch");
        DYNAMICFORM_VALUE_TO_UIFIELDTYPE_ERROR = (String[])bundle.getObject("ValueToUiFieldTypeException");
        REVERSE_VECTOR_ENUM_ERROR = (String[])bundle.getObject("ReverseVectorEnumeratorError");
        INCORRECT_STACK_SIZE_ERROR = (String[])bundle.getObject("IncorrectStackSizeMsg");
        UNREGISTERED_FACTORY_ERROR = (String[])bundle.getObject("FactoryNotRegisteredException");	
        DUPLICATE_FACTORY_REGISTRATION_ERROR = (String[])bundle.getObject("FactoryAlreadyRegisteredException");	
        UNREGISTERED_SERVER_FACTORY_ERROR = (String[])bundle.getObject("ServerFactoryNotRegisteredException");
        DUPLICATE_SERVER_FACTORY_ERROR = (String[])bundle.getObject("ServerFactoryAlreadyRegisteredException");

//	CAFFEINETABLE & others
        TABLE_MODEL_INCORRECT_COL_NUM_ERROR = (String[])bundle.getObject("ModelInsertColumnException");
        // The order of these statements, not the order of the field declarations, decides which
        // fields are already set when a lookup fails.
        TABLE_MODEL_SETDATA_ERROR = (String[])bundle.getObject("ModelSetDataException");            
        STRINGARRAY_TABLE_NO_DATA_ERROR = (String[])bundle.getObject("ArrayStringTableNoDataException");
        STRING_TABLE_NO_DATA_ERROR = (String[])bundle.getObject("TableStringTableNoDataException");
        STRING_TABLE_COLUMN_NAME_ERROR = (String[])bundle.getObject("TableStringTableColumnNamesException");
        VALUES_TABLE_NO_DATA_ERROR = (String[])bundle.getObject("ValuesTableNoDataException");
        INVALID_RESOURCE_ID_ERROR = (String[])bundle.getObject("InvalidResourceIdError");
        INVALID_IRESOURCES_ID_ERROR = (String[])bundle.getObject("InvalidIResourcesIdError");
        RESOURCE_REGISTRATION_ERROR = (String[])bundle.getObject("ResourceRegistrationError");
        TREE_CREATE_CHILDREN_ERROR = (String[])bundle.getObject("TreeCreateChildrenException");
        INVALID_NUMBER_ERROR = (String[])bundle.getObject("InvalidNumberError");
        INVALID_CHARACTERS_ERROR = (String[])bundle.getObject("InvalidCharactersError");
        MAX_INT_EXCEED_ERROR = (String[])bundle.getObject("MaxIntegerExceedError");
        MAX_LONG_EXCEED_ERROR = (String[])bundle.getObject("MaxLongExceedError");
        INVALID_POSITIVE_NUMBER_ERROR = (String[])bundle.getObject("InvalidPositiveNumberError");
        MAX_BYTE_EXCEED_ERROR = (String[])bundle.getObject("MaxByteExceedError");
        MAX_FLOAT_EXCEED_ERROR = (String[])bundle.getObject("MaxFloatExceedError");
        MAX_SHORT_EXCEED_ERROR = (String[])bundle.getObject("MaxShortExceedError");
        UNSPECIFIED_BROWSER_COMMAND_ERROR = (String[])bundle.getObject("UnspecifiedBrowserError");

		// For example, if "DirDoesntExist" is missing, this line throws, and DIR_DOESNT_EXIST and
		// the five fields assigned after it stay null, while every earlier field already holds its
		// array.
		DIR_DOESNT_EXIST = (String[])bundle.getObject("DirDoesntExist");
		COULDNT_CREATE_FILE = (String[])bundle.getObject("CouldNotCreateFile");
						
		// The key is looked up exactly as written, including its trailing colon and space, so the
		// bundle entry must use the same text.
		NULL_PARAMETERS_2 = (String[])bundle.getObject("NullParameters_2: ");
		CANT_START_PLUGIN_LOADING = (String[])bundle.getObject("CantStartPluginLoading");
		// These two fields are declared among the number errors above but assigned last, so they
		// are left null whenever any earlier key is missing.
		NULL_NOT_ALLOWED_NUMBER_ERROR = (String[])bundle.getObject("NullNotAllowedError");
		EMPTY_STRING_NOT_ALLOW_ERROR = (String[])bundle.getObject("EmptyStringNotAlloweddError");

	} catch (MissingResourceException mre) {
		// Only MissingResourceException is caught here; the handler receives it after the fields
		// assigned before the failing lookup have been set.
		CaffeineUtils.handleMissingResourceException(mre);
	}
    }


}

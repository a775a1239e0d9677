/*
 * Reads a properties file and rebuilds selected settings as a nested IData for password handling.
 * dataFromPropsFile loads the file, or uses empty properties when the file is null. It then writes
 * DataStoreParams, MasterPasswordClass with MasterPwParams, and EncryptorInfo through one cursor,
 * in that order. Prefixed keys become sub-records keyed by the text after the prefix. A
 * storeInFile flag picks the master-password class and, when false, adds a localized login title
 * and prompt.
 */
package com.wm.app.b2b.server.util.security;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/*
 * Helper class that loads password-handling properties from a file
 * and converts them into an IData representation.
 */

public class ConfigProps {
	/*
	 * property names and values used in password handling
	 */
	
	// default bundle for the login prompt
	private final static String MSG_BUNDLE = "com.wm.resources.B2BServMsgBundle";
	
	// default title for the login prompt
	private final static String BUNDLE_TITLE = "14.37";  
	
	// default prompt for the login prompt
	private final static String PROMPT_TITLE = "14.38";

	private final static String DS_PREFIX = "outbound.password.store";
	
	/**
	 * Keys starting with this prefix become DataStoreParams fields; for example,
	 * outbound.password.store.field.user becomes user.
	 */
	private final static String DS_FIELD_PREFIX = DS_PREFIX + ".field.";
	
	private final static String MPW_PREFIX = "master.password";
	
	private final static String MPW_FIELD_PREFIX = MPW_PREFIX + ".field.";
	
	/**
	 * Its value is parsed with Boolean.valueOf, so only the text true, in any case, selects the
	 * stored-in-file class, and any other text selects the login class.
	 */
	private final static String MPW_STORE_KEY = MPW_PREFIX + ".storeInFile";
	
	private final static String DEF_ENC_CODE_KEY = "default.encryptor";
	
	private final static String LOGIN_TITLE_KEY = "title";
	private final static String LOGIN_PROMPT_KEY = "prompt";
	
	/*
	 * Don't allow instantiation
	 */
	private ConfigProps() {	}

	/*
	 * Returns IData from the contents of inFile.
	 * The IData representation is created even if inFile is null.
	 * 
	 * @param inFile the properties file to read
	 * @return an IData representation of the contents of the file
	 * @throw Exception in the event of any failure
	 */
	public static IData dataFromPropsFile(File inFile) throws Exception {
		Properties props = (inFile == null ) ? new Properties() : getProps(inFile);
		IData returnData = IDataFactory.create();
		IDataCursor cursor = returnData.getCursor();
		
		transferDataStoreProps(props, cursor);
		transferMasterPwProps(props, cursor);
		// EncryptorInfo is inserted even when the properties are empty, so the result always holds
		// that key, while the other keys appear only when the file has at least one property.
		transferEncryptorProps(props, cursor);
		
		cursor.destroy();
		
		return returnData;
	}
	
	private static void transferDataStoreProps(Properties inProps, IDataCursor inCursor) {
		if (inProps != null && inProps.size() > 0) {
			IData dsData = extractFieldData(inProps, DS_FIELD_PREFIX);
			inCursor.insertAfter("DataStoreParams", dsData);
		}
	}

	private static void transferMasterPwProps(Properties inProps, IDataCursor inCursor) {
		if (inProps != null && inProps.size() > 0) {
			IData mpwData = extractFieldData(inProps, MPW_FIELD_PREFIX);
			String storeFlagStr = inProps.getProperty(MPW_STORE_KEY);
			
			// Without the flag no class name and no login parameters are added, but MasterPwParams
			// is still written.
			if (storeFlagStr != null) {
				boolean storeFlag = Boolean.valueOf(storeFlagStr);
				String mpwClassName = storeFlag ? "com.wm.app.passman.masterpw.EntrustMasterPassword"
						: "com.wm.app.passman.masterpw.LoginMasterPassword";
				
				inCursor.insertAfter("MasterPasswordClass", mpwClassName);
				
				if (storeFlag == false) {
					addLoginParams(mpwData);
				}
			}
			
			inCursor.insertAfter("MasterPwParams", mpwData);
		}
	}
	
	private static void addLoginParams(IData inData) {
		IDataCursor csr = inData.getCursor();

		// ResourceBundle.getString throws MissingResourceException for an absent key rather than
		// returning null.
		ResourceBundle bundle = ResourceBundle.getBundle(MSG_BUNDLE);
		String loginTitle = bundle.getString(BUNDLE_TITLE);
		// A title or prompt already given through master.password.field.title or
		// master.password.field.prompt is kept; the bundle text only fills a missing one.
		if (! csr.first(LOGIN_TITLE_KEY) && loginTitle != null) {
			csr.insertAfter(LOGIN_TITLE_KEY, loginTitle);
		}		
		String loginPrompt = bundle.getString(PROMPT_TITLE);
		if (! csr.first(LOGIN_PROMPT_KEY)  && loginPrompt != null) {	
			csr.insertAfter(LOGIN_PROMPT_KEY, loginPrompt);
		}
		csr.destroy();
	}
	
	private static void transferEncryptorProps(Properties inProps, IDataCursor inCursor) {
		IData encInfo = IDataFactory.create();
		
		if (inProps != null && inProps.size() > 0) {
			IDataCursor csr = encInfo.getCursor();
			String defaultCode = inProps.getProperty("default.encryptor");
			
			// An empty value is treated like a missing one and leaves EncryptorInfo empty.
			if (defaultCode != null && defaultCode.length() > 0) {
				csr.insertAfter("DefaultEncryptorCode", defaultCode);
			}
			
			csr.destroy();
		}
		
		inCursor.insertAfter("EncryptorInfo", encInfo);
	}
	
	private static Properties getProps(File inFile) throws Exception {
		Properties returnProps = new Properties();
		// try-with-resources closes the stream even when load fails, and the exception propagates
		// to the caller of dataFromPropsFile.
		try (FileInputStream fis = new FileInputStream(inFile)) {
			returnProps.load(fis);
		}
		
		return returnProps;
	}
	
	private static IData extractFieldData(Properties inProps, String inPrefix) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		String[] keys = extractPropKeysByPrefix(inProps, inPrefix);
		
		int prefLen = inPrefix.length();
		
		for (int ndx = 0 ; ndx < keys.length ; ndx++) {
			String nextKey = keys[ndx];
			// Strips the prefix; for example, master.password.field.prompt with a prefix length of
			// 22 gives prompt.
			String mapKey = nextKey.substring(prefLen);
			
			csr.insertAfter(mapKey, inProps.getProperty(nextKey));
		}
		
		csr.destroy();
		
		return returnData;
	}
	
	private static String[] extractPropKeysByPrefix(Properties inProps, String inPrefix) {
		ArrayList fieldNames = new ArrayList();
		// Properties enumeration order is unspecified, so sub-record fields are inserted in no
		// fixed order.
		Enumeration keys = inProps.propertyNames();
		
		while (keys.hasMoreElements()) {
			String nextKey = (String) keys.nextElement();
			
			// Matching is case-sensitive, so a key must start with exactly this prefix text to be
			// included.
			if (nextKey.startsWith(inPrefix)) {
				fieldNames.add(nextKey);
			}
		}
		return (String[]) fieldNames.toArray(new String[0]);
	}
}

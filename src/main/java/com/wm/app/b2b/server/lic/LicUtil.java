package com.wm.app.b2b.server.lic;

import com.zallador.common.lic.SagLic;
import com.zallador.common.lic.SagLicException;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.util.EncodingNames;
import com.wm.util.Files;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains utility methods to 
 * 1. read component information from the key based licensing scheme.
 * 2. retrieve expiration date, expiry status, whether unlimited key/component, valid signature information.
 *
 */
public class LicUtil {
	
	private static Map<String, IData> componentInfo = new HashMap<>();
	private static IData[] componentArray = null;	
	private static SagLic sagLic = null;
	private static String licenseKeyFile = null;
	private static String licenseKeyString = null;
	static {
		// One shared SagLic instance serves every expiry and signature query below.
		sagLic = new SagLic();
	}

	private static Node xmlStringToXMLNode(String xmldata, String encodedURL, String encoding, boolean expandDTD, boolean isXml) throws Exception{		
		Document node = null;		
		if ( isXml ) {
			node = new Document(xmldata, encodedURL, EncodingNames.getIANAName(encoding), expandDTD, isXml);	
		} else {
			node = new Document(xmldata, encodedURL, EncodingNames.getIANAName(encoding), expandDTD);
		}
		return node;
	}

	// Converts a DOM Node to a flat document
	private static  IData xmlNodeToDocument (Node node, IData in) throws Exception {
		DocumentToRecordService dtrs = new DocumentToRecordService(in, false);
		dtrs.setIsXTD(true);
		return (IData) dtrs.bind(node);
	}

	/**
     * Capture all components information in cache.
     */
	public static void cacheComponentInfo(){
		//Need to parse the string and get the Components
		getAllComponentsInLicenseKeyFile();
		// With no key string, an unparsable key, or no Component block, the cache is emptied, so
		// every component lookup then returns null.
		if(componentArray == null ){
			componentInfo.clear();
			return;
		}
		componentInfo.clear();
		IDataCursor componentCursor = null;
		IData result = null;
		IDataCursor resultCursor = null;
		for(IData component: componentArray){
			result = IDataFactory.create();
			resultCursor = result.getCursor();
			componentCursor = component.getCursor();
			// Only a component whose first attribute is @Id is copied; the attributes after @Id
			// become the cached entry.
			componentCursor.first();
			String key = componentCursor.getKey();
			String keyValue = null;
			if ("@Id".equals(key) ){
				keyValue = (String)componentCursor.getValue();
				while(componentCursor.next()){
					IDataUtil.put(resultCursor, componentCursor.getKey(), componentCursor.getValue());
				}
			}
			// A component that does not start with @Id is stored under a null key with an empty
			// result, and a repeated @Id replaces the earlier entry.
			componentInfo.put(keyValue,result);
		    resultCursor.destroy();
		}
	}
	
    /**
     * Parse the Key in the License Keyfile and Gather All the components from it
     */
	private static void getAllComponentsInLicenseKeyFile(){
		/*
		 * Get all the Component Blocks in the License Key File. 
		 */
		String keyString = getLicenseKeyString();
		if(keyString == null) {
			componentArray = null;
			return;
		}
		try {
			// The key file is parsed as US-ASCII XML without expanding the DTD.
			Node node = xmlStringToXMLNode(keyString, null, "US-ASCII", false, true);
			IData nodeToDocumentData = IDataFactory.create();  
			IDataCursor cur = nodeToDocumentData.getCursor();
			IDataUtil.put(cur,"node",node);
			// makeArrays is set so that repeated Component elements come back as an array, which
			// the read of Component below depends on.
			IDataUtil.put(cur,"makeArrays",true);
			cur.destroy();
			IData doc = xmlNodeToDocument(node,nodeToDocumentData);

			IDataCursor docCursor = doc.getCursor();
			// Only the last top-level entry is checked, so ZallaDor_License must be the final
			// element of the document.
			docCursor.last();
			IData allComponents =null;
			IData value = null;
			IDataCursor valueCursor = null;
			boolean isDocValid = false;
			if("ZallaDor_License".equals(docCursor.getKey())){
				value = (IData) docCursor.getValue();
				if ( value != null ) {
					valueCursor=value.getCursor();
					valueCursor.last();
					// Component must likewise be the last child of ZallaDor_License, or the
					// document is treated as having no components.
					if("Component".equals(valueCursor.getKey())){
					    allComponents  = value;
					    isDocValid = true;
					}
					valueCursor.destroy();
				} 
		    } 
			docCursor.destroy();

			if(!isDocValid) {
				componentArray = null;
			}
			if(allComponents != null){			
				componentArray =(IData[])IDataUtil.getObjectArray(allComponents.getCursor(), "Component");			
			}
		} catch (Exception se) {
			// Any parse or binding failure is handled the same way as a missing license: no
			// components.
			componentArray  = null;
		}
	} 

	/**
	 * Gets the component information from the cache.
     * @returns IData
     */
	public static IData getComponentInfo(String componentName){
		// A null name returns null before the map lookup.
		if(componentName == null) return null;
		try{
		   return componentInfo.get(componentName);
		} catch(Exception se) {
			return null;
		}
	} 
	/**
	 * Gets the string value stored under the key in the given component information.
     * @returns String
     */
	public static String getData(IData data,String key) {
		if(data != null ) {
			IDataCursor isCompInfoCursor = data.getCursor();
			String value = IDataUtil.getString(isCompInfoCursor,key);
			isCompInfoCursor.destroy();
			return value;
		} else {
			return null;
		} 
	}
	/**
	 * Returns the LicenseKeyFile Name.
     * @returns String
     */
	public static String getLicenseKeyFile() {
		return licenseKeyFile;
	}
	/**
	 * Returns the contents of the LicenseKeyFile.
     * @returns String
     */
	public static String getLicenseKeyString(){
		return licenseKeyString;
	}

	/**
	 * Reads the whole file as US-ASCII and records both its path and its text; the cache is not
	 * refreshed here, so cacheComponentInfo must be called afterwards.
	 */
	public static void readLincenseKeyFile(String keyFile){
		   licenseKeyFile = keyFile;
		   byte fileBuf[] = null;
		  
		   try {
		       fileBuf = Files.readFully( new File(licenseKeyFile) );
		       licenseKeyString =  new String(fileBuf, "US-ASCII");

		   } catch ( IOException e ) {
		       // On a read error both fields are reset, so every check below treats the server as
		       // having no license file.
		       licenseKeyFile = null;
		       licenseKeyString = null;
		   }
		
	}  

	/**
	 * Read the License Key and get the days left for the license to expire
	 * @param name of the component
	 * @returns 0, if error. 
	 * @returns Otherwise, the value reported by the license library.
     */
	public static int getDaysUntilExpirationDate(String componentName) {
		// Returns 0 both when there is no key file and on a library error, so 0 does not tell
		// these cases apart from expiry today.
		if ( licenseKeyFile == null ) return 0;
		try {
			return sagLic.getDaysUntilExpirationDate(licenseKeyFile,componentName );
		} catch (SagLicException e) {
			return 0;
		}
	}

	/**
	 * Read the License Key and get the Expiry date of the Key for the component
	 * @returns null if there is no key file, no date or an error.
	 * Use <b>isExpirationDateUnlimited(componentName)</b> to know whether the key is unlimited.
	 * @returns date the expiration date of LicenseKeyFile 
	 */
	synchronized public static Date getExpirationDate(String componentName) {
		if ( licenseKeyFile == null ) return null;
		try {
			Calendar calendar = sagLic.getExpirationDate(licenseKeyFile, componentName); 
			if ( calendar == null ) return null;
			return calendar.getTime();
		} catch (SagLicException e) {
			return null;
		}
	}  

	/**
	 * Read the License and check if expiration date for the component is unlimited. 
	 * @param: String componentName
	 * @returns: true if expiration date is unlimited, else returns false
	 */
	public static boolean isExpirationDateUnlimited(String componentName) {
		if ( licenseKeyFile == null ) return false;
		try {
			return sagLic.isExpirationDateUnlimited(licenseKeyFile,componentName );
		} catch (SagLicException e) {
			return false;
		}
	}

	/**
	 * Read the License and check if the component component has expired.
	 * @param componentName
	 * 
	 * @returns true if it has expired.
	 * @returns false if it hasn't expired.
	 */
	synchronized public static boolean LICcheckExpiration(String componentName) {
		// A missing key file counts as expired, the opposite default of isExpirationDateUnlimited.
		if ( licenseKeyFile == null ) return true;
		try {
			// The library reports expiry only by throwing, so returning normally means not
			// expired.
			sagLic.LICcheckExpiration(licenseKeyFile,componentName);
			return false;
		} catch (SagLicException e) {
			//license key is expired
			return true;
		}
	}

	
   /**
	 * Check if license holds a valid signature. Call SagLic checkSignature method.
	 * @param : NA. get the LicenseKeyFile from cache
	 * @returns : true if signature is OK
	 * 			  false if signature is not OK.
	 */
	public static boolean LICcheckSignature() {
		if ( licenseKeyFile == null ) return false;
		try {
			if(licenseKeyString == null) return false;
			// The signature is checked against the text read into memory, not the file path,
			// although a key file must also be known.
			sagLic.LICcheckSignature(licenseKeyString);		
			return true;
		} catch (SagLicException e) {
			return false;
		}
	}
}

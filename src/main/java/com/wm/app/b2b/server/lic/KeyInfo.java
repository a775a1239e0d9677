package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.client.lic.ClientKeyInfo;
import com.wm.app.b2b.server.Build;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.List;

/**
 * Static facade over the parsed license key. Component objects are created once and reused;
 * setKeyInfo refreshes them in place.
 */
public class KeyInfo {

    private static Components components    = null;
    private static SalesComponentInfo salesCompInfo = null;
    private static ProductComponentInfo productCompInfo = null;
    private static ISComponentInfo isCompInfo = null;
    private static LicenseComponentInfo licenseCompInfo = null;
    private static TNComponentInfo tnCompInfo = null;
    /**
     * -1 and null mean "not read yet"; the synchronized getters fill these lazily from the
     * component info.
     */
    private static int isLicenses = -1;
    private static int maxTNPartners = -1;
    private static Date expiryDate = null;
    
    static {
		components = new Components();
		salesCompInfo = new SalesComponentInfo();
		productCompInfo = new ProductComponentInfo();
		isCompInfo = new ISComponentInfo();
		licenseCompInfo = new LicenseComponentInfo();
		tnCompInfo = new TNComponentInfo();
		
		// Register all the components that we know about
		registerComponents();
    }

    /**
    * Returns the customer ID which was passed in during a server key
    * creation.
    */
    
    public static int getCustID(){
        return salesCompInfo.getCust_id();
    }
    
    /**
    * Returns the maximum number of partner servers for which a Trading
    * Networks server is licensed.
    */
	public synchronized static int getMaxTNPartners() {
		// Unlike isLicenses and expiryDate, this value is not reset by setKeyInfo, so the first
		// value read stays for the life of the class.
		if (maxTNPartners < 0) {
			maxTNPartners = tnCompInfo.getNumSessionsTN();
		}
		return maxTNPartners;
	}
    
    /**
    * Returns the expiration date for the server key.
    */
    public synchronized static Date getExpires() {
		if (expiryDate == null) {
	  		expiryDate = productCompInfo.getExpiryDate();
		}
		return expiryDate;
    }

    /**
    * Returns the number of licenses -- peak concurrent sessions
    * allowed by the license.
    */
	public synchronized static int getLicenses(){
		if(isLicenses < 0) {
			isLicenses = isCompInfo.getNumSessionsIS();
		}
        	return isLicenses;
        }
          
    /**
	 * Gets the component info for the list of components present in the 
	 * license key.
	 */
	public static List<ComponentInfo> getComponentInfo() {
		// Returns the info for all components found
		return components.getComponentsPresent();
	}
	
	
	/**
	 * Gets the component info for the Integration Server component present in 
	 * the license key.
	 */
	public static ISComponentInfo getISComponentInfo() {
		return isCompInfo;
	}

	
	/**
	 * Gets the component info for the Trading Networks component present in 
	 * the license key.
	 */
	public static TNComponentInfo getTNComponentInfo() {
		return tnCompInfo;
	}
     /**
     * Returns true when the product component has not expired.
     */
    public static boolean isKeyValid() {
		return !isExpired();        
    }
    
    /**
    * Check to see if the key has an Integration Server component. Note: An Integration 
    * Server key may have other components such TN license depending on the license.
    */
    public static boolean isISComponentPresent() {
		return getISComponentInfo().isComponentPresent();
    }
    
    /** 
    * Check if the ProductVersion property of the Integration Server component 
    * starts with the server's major version.
    */
    public static boolean isCorrectVersion() {
		boolean correctVersion = false;
		ISComponentInfo isCompInfo = getISComponentInfo();
		String licVersion = isCompInfo.getISVersion();
		
		if (licVersion != null) {				
			// Plain prefix match, so a license version "10.1" also matches a major version "1".
			correctVersion = licVersion.startsWith(Build.getMajorVersion());
		}
		
		return correctVersion;
    }
       
    /**
     * Reads the given key file and updates the cached license information.
     */
	public synchronized static void setKeyInfo(String keyFile) {
		// clear cached values so that they are read again from the license
		isLicenses = -1;
		expiryDate = null;
		
		LicUtil.readLincenseKeyFile(keyFile); 
		
		// Validate the signature if present
		if (!LicUtil.LICcheckSignature()) {
			components.clearComponentInfo();
			return;
		}
		
		// The component cache is filled before the components read from it in setComponentInfo.
		LicUtil.cacheComponentInfo();
	
		// Populate the list of components
		components.clearComponentInfo();
		components.setComponentInfo();
		
		// pass the key information to client
		ClientKeyInfo.setPartner(isPartner());
		ClientKeyInfo.setTNPartner(isTNPartner());
		ClientKeyInfo.setTNServer(isTNServer());
		ClientKeyInfo.setServer(isServer());
		ClientKeyInfo.setMaxTNPartners(getMaxTNPartners());
		ClientKeyInfo.setCustID(getCustID());
		ClientKeyInfo.setLicenses(getLicenses());
		ClientKeyInfo.setExpires(getExpires());
		ClientKeyInfo.setGuaranteedDeliveryLicensed(isCompInfo.isGuaranteedDeliveryLicensed());
	}
 
	/**
	 * Any key that is not a partner key counts as a server key.
	 */
	public static boolean isServer() {
		return !isPartner();
	}
        
    public static boolean isPartner() {
		return tnCompInfo.isPartner();
    }
 
	public static boolean isTNServer() {
		return tnCompInfo.isTNServer();
	}
  
    public static boolean isTNPartner() {
		return isPartner();
    }


	public static boolean isExpired() {
		return productCompInfo.isExpired();
	}
	
	/**
	 * Gets the detailed list of license information. 
	 */
	public static IData getLicenseDetails(){
		IData out = IDataFactory.create();
		IData[] data = components.getComponentInfo();
		IDataCursor outCursor = out.getCursor();
		IDataUtil.put(outCursor,"LicenseDetails",data);
		outCursor.destroy();
		return out;
	}
	
	public static IData getLicenseInfo(){
		IData out = IDataFactory.create();
		IDataCursor outCursor = out.getCursor();
		IDataUtil.put(outCursor,"LicenseInfo",isCompInfo.getLicenseInfo());
		outCursor.destroy();
		return out;
	}
	
	/**
	 * 	Register all the components that we know about
	 */
	private static void registerComponents(){
		components.registerComponent(salesCompInfo);
		components.registerComponent(productCompInfo);
		components.registerComponent(isCompInfo);
		components.registerComponent(licenseCompInfo);
		components.registerComponent(tnCompInfo);
	}
	
	/**
	 * Gets the path to the key file.
	 */
	public static String getLicenseKeyFile(){
		return LicUtil.getLicenseKeyFile();
	}
	
	public static String getISProductCode() {
		return isCompInfo.getISProductCode();
	}
}

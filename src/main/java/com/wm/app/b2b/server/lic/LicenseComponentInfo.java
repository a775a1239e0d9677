/*
 * Exposes the LicenseInfo block of the cached license key through the ComponentInfo interface.
 * setComponentInfo must run after LicUtil has read the key file and filled its component cache; it
 * looks up the LicenseInfo entry there and records whether it was found. getComponentInfo then
 * copies each entry into a new document whose keys pass through LicMessage.getMessage, nested
 * under the translated LicenseInfo name. Expiry queries are not supported and throw
 * OperationNotSupportedException.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * Contains utility methods to
 * 1. set and retrieve LicenseInfo component information.
 *
 */

public class LicenseComponentInfo implements ComponentInfo{
    public static final String LICENSEINFO = "LicenseInfo";
	public static final String PRICEUNIT = "PriceUnit";
    public static final String PRICEQUANTITY = "PriceQuantity";
	
	

    private boolean isLicenseInfoComponentPresent = false;
	private IData licCompInfo;

    public LicenseComponentInfo() {
        init();
	}

	/**
	 * Resets to the not-present state; the constructor, clearComponentInfo and setComponentInfo
	 * all start here, so a failed lookup never leaves an earlier block behind.
	 */
	public void init(){
		isLicenseInfoComponentPresent = false;
		licCompInfo = null;
	}

	public boolean isComponentPresent() {
		return isLicenseInfoComponentPresent;
	}  	

	public void clearComponentInfo() {
		init();
	}

	public String getComponentName() {
		return "LicenseInfo";
	}  

	public boolean isExpiryUnlimited() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}

	public boolean isExpired() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}

	public Date getExpiryDate() throws OperationNotSupportedException {    	
		throw new OperationNotSupportedException();
    }
  
	public void setComponentInfo() {
		init();
		if(LicUtil.getLicenseKeyFile()== null) return; // No licensing
		licCompInfo = LicUtil.getComponentInfo(LICENSEINFO);
		if(licCompInfo != null) {
			isLicenseInfoComponentPresent = true;
		}
	}

	/**
	 * Requires a prior successful setComponentInfo, because licCompInfo is dereferenced directly;
	 * an empty block yields an empty outer document without the LicenseInfo wrapper.
	 */
	public IData getComponentInfo() {
		IDataCursor licenseCompInfoCursor = licCompInfo.getCursor();
		IData outLicenseCompInfo = IDataFactory.create();
		IDataCursor outLicenseCompInfoCursor = outLicenseCompInfo.getCursor();
		IData out = IDataFactory.create();
		IDataCursor outCursor = out.getCursor();

		String key = null;

		if (!licenseCompInfoCursor.first()) {
			return out;
		}
		do {
		    key = licenseCompInfoCursor.getKey();
		    IDataUtil.put(outLicenseCompInfoCursor, LicMessage.getMessage(key), licenseCompInfoCursor.getValue());
		  } while (licenseCompInfoCursor.next());
		IDataUtil.put(outCursor, LicMessage.getMessage(LICENSEINFO), outLicenseCompInfo);  

		licenseCompInfoCursor.destroy();
		outLicenseCompInfoCursor.destroy();
		outCursor.destroy();

		return out;
	}
}

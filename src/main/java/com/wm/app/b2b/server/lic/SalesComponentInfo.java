/*
 * Exposes the SalesInfo block of the cached license key through the ComponentInfo interface, with
 * a numeric view of its CustomerID. setComponentInfo must follow LicUtil's caching of components;
 * it fetches the SalesInfo entry and marks it present. getComponentInfo copies the entries under
 * names translated by LicMessage.getMessage, nested under the translated SalesInfo name. Expiry
 * and package-list queries are not supported and throw OperationNotSupportedException.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.Vector;

/**
 * Contains utility methods to
 * 1. set and retrieve SalesInfo component information.
 *
 */

public class SalesComponentInfo implements ComponentInfo{
    /**
     * Key names as they appear inside the SalesInfo block; CUSTOMERID is the one read by
     * getCust_id.
     */
    public static final String SERIALNUMNER = "SerialNumber";
    public static final String LICENSEKEY = "LicenseKey";
    public static final String CUSTOMERID = "CustomerID";
    public static final String CUSTOMERNAME = "CustomerName";
    public static final String PARTNERID = "PartnerID";
    public static final String PARTNERNAME = "PartnerName";


    private boolean isSalesInfoComponentPresent;
	private IData  salesCompInfo;

    public SalesComponentInfo() {
       init();
	}

	public void init(){
		isSalesInfoComponentPresent = false;
		salesCompInfo = null;
	}

	public boolean isComponentPresent() {
		return isSalesInfoComponentPresent;
	}  	

	public void clearComponentInfo() {
		init();
	}

	public String getComponentName() {
		return "SalesInfo";
	}  
	
	/**
	 * Read the License and get the CustomerID in the license attribute.
	 * @param: NA
	 * @returns: int
	 */
	public int getCust_id() {
		// getData returns null when no block was set, so calling this before setComponentInfo or
		// without a key file yields -1. For example, "1042" returns 1042, while "C-1042" fails
		// parsing and returns -1.
		String customerID = LicUtil.getData(salesCompInfo,CUSTOMERID);
		int cust_id = -1;
		if( customerID != null ) {
			try { 
				cust_id = Integer.parseInt(customerID);
			} catch( NumberFormatException nfe) {
				//do nothing
			}
		}
		return cust_id;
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

	public Vector getLicensedPackages() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}

	public Vector getUnLicensedPackages() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}
  
	public void setComponentInfo() {
		init();
		if(LicUtil.getLicenseKeyFile()== null) return; // No licensing
		salesCompInfo = LicUtil.getComponentInfo("SalesInfo");
		if(salesCompInfo != null) {
			isSalesInfoComponentPresent = true;
		}
	}

	/**
	 * Requires a prior successful setComponentInfo; an empty block returns an empty outer
	 * document.
	 */
	public IData getComponentInfo() {
		IDataCursor salesCompInfoCursor = salesCompInfo.getCursor();
		IData outSalesCompInfo = IDataFactory.create();
		IDataCursor outSalesCompInfoCursor = outSalesCompInfo.getCursor();
		IData out = IDataFactory.create();
		IDataCursor outCursor = out.getCursor();
		String key = null;

		if (!salesCompInfoCursor.first()) {
			return out;
		}
		do {
		    key = salesCompInfoCursor.getKey();
		    IDataUtil.put(outSalesCompInfoCursor, LicMessage.getMessage(key), salesCompInfoCursor.getValue());
		  } while (salesCompInfoCursor.next());
		// The inner document is nested under the translated SalesInfo name, so callers look up
		// that translated key rather than the raw one.
		IDataUtil.put(outCursor, LicMessage.getMessage("SalesInfo"), outSalesCompInfo);  
		salesCompInfoCursor.destroy();
		outSalesCompInfoCursor.destroy();
		outCursor.destroy();

		return out;
	}
}

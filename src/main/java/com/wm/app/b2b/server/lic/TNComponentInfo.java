package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * Contains utility methods to 
 * 1. set and retrieve TNInfo component information.
 *
 */
public class TNComponentInfo implements  ComponentInfo{
    public static final String PRODUCTCODE = "ProductCode";
	public static final String MAXPARTNERS = "MaxPartners";
	public static final String OTN = "OTN";
	public static final String WMB = "WMB";
	public static final String OPV = "OPV";

	private boolean _isTNComponentPresent;
	private IData tnCompInfo;

    public TNComponentInfo() {
		init();
	}

	public void init(){
		_isTNComponentPresent = false;
		tnCompInfo = null;
	}

	public boolean isComponentPresent() {
		return _isTNComponentPresent;
	}  	

	public void clearComponentInfo() {
		init();
	}

	public String getComponentName() {
		// This name is also the cache key, so it must match the component's @Id, spaces included.
		return "Trading Networks";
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


	/**
	 * Read the License and get the value of MaxPartners.
	 * @params: N/A
	 * @return int
	 */
	public int getNumSessionsTN() {    
		// A missing or non-numeric MaxPartners gives 0, which means no sessions rather than
		// unlimited.
		String concurrentSessions = LicUtil.getData(tnCompInfo,MAXPARTNERS);
		int numSessionsTN = 0;
		if(concurrentSessions != null) {
			// The exact text Unlimited, case-sensitive, becomes Integer.MAX_VALUE, so callers
			// adding to the count can overflow.
			if("Unlimited".equals(concurrentSessions)) {
				numSessionsTN = Integer.MAX_VALUE;
			} else {
				try {
					numSessionsTN = Integer.parseInt(concurrentSessions);
				} catch (NumberFormatException nfe ) {
					//do nothing.
				}
			}   
        }
		return numSessionsTN;
	}

	/**
	 * Read the License and get the TN/ProductCode .
	 * @returns: true if ProductCode = OTN/WMB
	 * @returns: false otherwise 
     */
	public boolean isTNServer() {
		// The match is exact and case-sensitive; OTN and WMB are both treated as server codes.
		if ( OTN.equals(LicUtil.getData(tnCompInfo,PRODUCTCODE)) ||
			 WMB.equals(LicUtil.getData(tnCompInfo,PRODUCTCODE)) ) {
			return true;
		}
		return false;
	}

	/**
	 * Read the License and get the TN/ProductCode.
	 * @returns: true if ProductCode = OPV
	 * @returns: false otherwise.
     */
	public boolean isPartner() {
		// With no TN component, getData returns null and this is false.
		if ( OPV.equals(LicUtil.getData(tnCompInfo,PRODUCTCODE)) ) {
			return true;
		}
		return false;
	}
 
	/**
	 * Read the License and check if TN component exists. 
	 * @returns: true  -- if TN component exists.
	 * @returns: false -- if TN component does not exists
     */
	public boolean isTNComponentPresent() {
		return _isTNComponentPresent;
	}

	public void setComponentInfo() {
		init();
		if(LicUtil.getLicenseKeyFile()== null) return; // No licensing
		// A lookup miss leaves the component absent and tnCompInfo null.
		tnCompInfo = LicUtil.getComponentInfo("Trading Networks");
		if(tnCompInfo != null) {
			_isTNComponentPresent = true;
		}
	}

	public IData getComponentInfo() {
		// Throws NullPointerException unless setComponentInfo found Trading Networks.
		IDataCursor tnCompInfoCursor = tnCompInfo.getCursor();
		IData outTnCompInfo = IDataFactory.create();
		IDataCursor outTnCompInfoCursor = outTnCompInfo.getCursor();
		IData out = IDataFactory.create();
		IDataCursor outCursor = out.getCursor();

		String key = null;
		if (!tnCompInfoCursor.first()) {
			return out;
		}
		do {
			key = tnCompInfoCursor.getKey();
			IDataUtil.put(outTnCompInfoCursor, LicMessage.getMessage(key), tnCompInfoCursor.getValue());
		  } while (tnCompInfoCursor.next());
		// The output is wrapped under the localized Trading Networks label.
		IDataUtil.put(outCursor, LicMessage.getMessage("Trading Networks"), outTnCompInfo);  
		tnCompInfoCursor.destroy();
		outTnCompInfoCursor.destroy();
		outCursor.destroy();

		return out;
	}
}

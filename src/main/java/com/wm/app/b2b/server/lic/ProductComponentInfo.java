/*
 * Exposes the ProductInfo block of the cached license key through the ComponentInfo interface and
 * answers expiry questions for it. setComponentInfo picks the block out of LicUtil's component
 * cache, while isExpiryUnlimited, isExpired and getExpiryDate go through LicUtil, which passes the
 * key file to its license library. getComponentInfo copies the block under translated keys and
 * rewrites the ExpirationDate entry into the server's date format.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.Trace;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductComponentInfo implements ComponentInfo{
    public static final String OS = "OS";
    public static final String PRODUCTCODE = "ProductCode";
	public static final String PRODUCTID = "ProductID";
    public static final String PRODUCTNAME = "ProductName";
    public static final String PRODUCTVERSION = "ProductVersion";
	public static final String USAGE = "Usage";
	public static final String LICENSETYPEDETAILS = "LicenseTypeDetails";

    private boolean isProductInfoComponentPresent;
	IData  productCompInfo;

    public ProductComponentInfo() {
		init();		
	}

	public void init(){
		isProductInfoComponentPresent = false;
		productCompInfo = null;
	}

	public boolean isComponentPresent() {
		return isProductInfoComponentPresent;
	}  	

	public void clearComponentInfo() {
		init();
	}

	public String getComponentName() {
		return "ProductInfo";
	}  
  
	public boolean isExpiryUnlimited() {
		return LicUtil.isExpirationDateUnlimited("ProductInfo");
	}

	/**
	 * Reports expired when no key file was read, since LicUtil.LICcheckExpiration returns true in
	 * that case and whenever the library throws.
	 */
	public boolean isExpired() {
		return LicUtil.LICcheckExpiration("ProductInfo");
	}

	public Date getExpiryDate() {
		return LicUtil.getExpirationDate("ProductInfo");    
    }
  
	public void setComponentInfo() {
		init();
		if(LicUtil.getLicenseKeyFile()== null) return; // No licensing
		productCompInfo = LicUtil.getComponentInfo("ProductInfo");
		if(productCompInfo != null) {
			isProductInfoComponentPresent = true;
		}
	}

	/**
	 * Requires a prior successful setComponentInfo; every value in the block is cast to String.
	 */
	public IData getComponentInfo() {
		IDataCursor productCompInfoCursor = productCompInfo.getCursor();
		IData outProductCompInfo = IDataFactory.create();
		IDataCursor outProductCompInfoCursor = outProductCompInfo.getCursor();

		IData out = IDataFactory.create();
		IDataCursor outCursor = out.getCursor();

		String key = null;
		String value = null;

		if (!productCompInfoCursor.first()) {
			return out;
		}    
		SimpleDateFormat dateFormat = null;
		Date date = null;
		do {
		    key = LicMessage.getMessage(productCompInfoCursor.getKey());
		    value = (String)productCompInfoCursor.getValue();
			// The raw key is tested here because key already holds the translated name. An
			// unlimited expiry keeps the stored text; otherwise the library's date is formatted,
			// and if the library gives none, the stored text is parsed as yyyy/MM/dd and
			// reformatted, with the raw text kept if parsing fails.
			if ("ExpirationDate".equals(productCompInfoCursor.getKey()) ) {
				if(!isExpiryUnlimited() ) {
					dateFormat = new SimpleDateFormat(Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt"));
					date = getExpiryDate();
					if ( date != null ) { 
						value = dateFormat.format(date);
					} else {
						try{
							SimpleDateFormat   dateFormat2 = new SimpleDateFormat("yyyy/MM/dd");
						    date = dateFormat2.parse(value);
							value = dateFormat.format(date);
						} catch (Exception e) {
						} // keep the raw value 
					}   
				} 
			}
		    IDataUtil.put(outProductCompInfoCursor, key, value);
		  } while (productCompInfoCursor.next());
		IDataUtil.put(outCursor, LicMessage.getMessage("ProductInfo"), outProductCompInfo);  

		productCompInfoCursor.destroy();
		outProductCompInfoCursor.destroy();
		outCursor.destroy();

		return out;
	}

}

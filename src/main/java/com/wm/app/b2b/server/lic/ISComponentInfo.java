/*
 * Exposes the Integration Server section of the license key: setComponentInfo pulls that section
 * through LicUtil into isCompInfo, and the getters read single attributes from it. Session counts,
 * feature flags, product code and version come from string attributes, with missing or malformed
 * values falling back to a default or to false. getComponentInfo and getLicenseInfo build IData
 * reports whose keys are translated through LicMessage. Expiry questions are not answered here and
 * throw OperationNotSupportedException.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

public class ISComponentInfo implements ComponentInfo {
	
	public static final String CONCURRENTSESSIONS = "ConcurrentSessions";
	public static final String CLUSTERING = "Clustering";
	public static final String PUBSUB = "PubSub";
	public static final String ART = "ART";
	public static final String REMOTEINVOKE = "RemoteInvoke";
	public static final String GUARANTEEDDELIVERY = "GuaranteedDelivery";
	public static final String SECURITYAUDITING = "SecurityAuditing";
	public static final String REVERSEGATEWAY = "ReverseGateway";
	public static final String PRODUCTCODE = "ProductCode";
	public static final String PRODUCTVERSION = "ProductVersion";
	/**
	 * Set to true only by setComponentInfo when LicUtil returns data for the component; init
	 * clears it together with isCompInfo.
	 */
	private boolean isIntegrationServerComponentPresent = false;
	private IData isCompInfo;
		
	public ISComponentInfo(){		
		init();
	}
	
	public void init(){
		isIntegrationServerComponentPresent = false;
		isCompInfo = null;
	}
	
	public boolean isComponentPresent(){
		return isIntegrationServerComponentPresent;
	}
	
	public void clearComponentInfo() {	
		init();
	}
	
	public String getComponentName(){
		return ComponentConstants.INTEGRATIONSERVER;
	}

	/**
	 * Expiry belongs to the product component; KeyInfo reads it from ProductComponentInfo instead
	 * of from here.
	 */
	public boolean isExpiryUnlimited() throws OperationNotSupportedException{
		throw new OperationNotSupportedException();
	}
	
	public boolean isExpired() throws OperationNotSupportedException{
		throw new OperationNotSupportedException();
	}
	
	public Date getExpiryDate() throws OperationNotSupportedException{
		throw new OperationNotSupportedException();
	}

	
	/**
	 * Defaults to 2 sessions when the attribute is absent or not an integer: "Unlimited" gives
	 * Integer.MAX_VALUE, "50" gives 50, "ten" gives 2. KeyInfo.getLicenses caches this result
	 * until setKeyInfo resets it.
	 */
	public int getNumSessionsIS(){
		int numSessionsIS = 2;
		String concurrentSessions = LicUtil.getData(isCompInfo,CONCURRENTSESSIONS);
		
		// If the attribute isn't there, grant the IS session default
		if (concurrentSessions != null) {
		    if (ComponentConstants.UNLIMITED.equals(concurrentSessions)) {
		        numSessionsIS = Integer.MAX_VALUE;
		    } else {
		        try {
		            numSessionsIS = Integer.parseInt(concurrentSessions);
		        } catch (NumberFormatException e) {
		            numSessionsIS = 2;
		        }
		    }
		}
		return numSessionsIS;
	}
	
	public boolean isClusteringLicensed() {
		// Only the exact lowercase "yes" grants a feature; "Yes", "true" or a missing attribute
		// all yield false, and the other licensed checks below follow the same rule.
		if (ComponentConstants.YES.equals(LicUtil.getData(isCompInfo,CLUSTERING))) return true;
		else return false;
	}

	public boolean isPubSubLicensed() {
		if (ComponentConstants.YES.equals(LicUtil.getData(isCompInfo,PUBSUB))) return true;
		else return false;

	}

	public boolean isARTLicensed() {
		if (ComponentConstants.YES.equals(LicUtil.getData(isCompInfo,ART))) return true;
		else return false;
	}

	public boolean isRemoteInvokeLicensed() {
		if (ComponentConstants.YES.equals(LicUtil.getData(isCompInfo,REMOTEINVOKE))) return true;
		else return false;
	}

	public boolean isGuaranteedDeliveryLicensed() {
		if (ComponentConstants.YES.equals(LicUtil.getData(isCompInfo,GUARANTEEDDELIVERY))) return true;
		else return false;
	}

	public boolean isSecurityAuditingLicensed() {
		if (ComponentConstants.YES.equals(LicUtil.getData(isCompInfo,SECURITYAUDITING))) return true;
		else return false;
	}
	
	public boolean isReverseGatewayLicensed() {
		if (ComponentConstants.YES.equals(LicUtil.getData(isCompInfo,REVERSEGATEWAY))) return true;
		else return false;
	}
			
	public void setComponentInfo() {
		init();
		// Starts from a cleared state, so a call with no key file or no Integration Server section
		// leaves the component marked absent rather than keeping data from an earlier key.
		if(LicUtil.getLicenseKeyFile() == null) return;
		isCompInfo = LicUtil.getComponentInfo(ComponentConstants.INTEGRATIONSERVER);
		if(isCompInfo != null){
			isIntegrationServerComponentPresent = true;			
		}
	}
	
	/** Method to return information associated with the
	 * Integration Server component.
	 */
	public IData getComponentInfo(){
		// Needs a prior setComponentInfo that found the section; while isCompInfo is null,
		// getCursor here throws NullPointerException.
		IDataCursor isCompInfoCursor = isCompInfo.getCursor();
		IData outIsCompInfo = IDataFactory.create();
		IDataCursor outIsCompInfoCursor = outIsCompInfo.getCursor();	
		IData out = IDataFactory.create();
		IDataCursor outCursor = out.getCursor();
		String key = null;
		// An empty section yields an empty result with no Integration Server entry at all.
		if(isCompInfoCursor.first()==false) return out;
		do{
			key = isCompInfoCursor.getKey();
			IDataUtil.put(outIsCompInfoCursor, LicMessage.getMessage(key),isCompInfoCursor.getValue());
				
		}while(isCompInfoCursor.next() == true);		
		// Nests the translated attribute map under the translated component name, giving {label
		// for Integration Server: {label for ConcurrentSessions: value, ...}}.
		IDataUtil.put(outCursor,LicMessage.getMessage(ComponentConstants.INTEGRATIONSERVER),outIsCompInfo);
		isCompInfoCursor.destroy();		
		outIsCompInfoCursor.destroy();
		outCursor.destroy();
		return out;
	}
	
	public IData getLicenseInfo() {
		IData out = IDataFactory.create();
		IDataCursor outCursor = out.getCursor();
		
		IDataUtil.put(outCursor,LicMessage.getMessage(CLUSTERING),(!isClusteringLicensed() ? "false" : "true"));
		IDataUtil.put(outCursor,LicMessage.getMessage(PUBSUB),(!isPubSubLicensed() ? "false" : "true"));
		IDataUtil.put(outCursor,LicMessage.getMessage(ART),(!isARTLicensed() ? "false" : "true"));
		boolean isGDLicensed = isGuaranteedDeliveryLicensed();
		// Guaranteed delivery implies remote invoke: with GuaranteedDelivery "yes" and
		// RemoteInvoke "no", the report still shows RemoteInvoke as "true".
		if(isGDLicensed)
			IDataUtil.put(outCursor,LicMessage.getMessage(REMOTEINVOKE),"true");
		else
			IDataUtil.put(outCursor,LicMessage.getMessage(REMOTEINVOKE),(!isRemoteInvokeLicensed() ? "false" : "true"));
		IDataUtil.put(outCursor,LicMessage.getMessage(GUARANTEEDDELIVERY),(!isGDLicensed ? "false" : "true"));
		IDataUtil.put(outCursor,LicMessage.getMessage(SECURITYAUDITING),(!isSecurityAuditingLicensed() ? "false" : "true"));
		IDataUtil.put(outCursor,LicMessage.getMessage(REVERSEGATEWAY),(!isReverseGatewayLicensed() ? "false" : "true"));
		outCursor.destroy();
		return out;
	}
		
	public String getISProductCode(){
		return LicUtil.getData(isCompInfo,PRODUCTCODE);
	}
	
	public String getISVersion(){
		return LicUtil.getData(isCompInfo,PRODUCTVERSION);
	}
}

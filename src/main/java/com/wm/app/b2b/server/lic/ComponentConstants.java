/*
 * Shared keys and literal values for reading license component data: section and component names,
 * the expiry marker, and the yes/no flag strings.
 */
package com.wm.app.b2b.server.lic;

public interface ComponentConstants {
	// Component Info	
	public static final String SALESINFO = "SalesInfo";
	public static final String PRODUCTINFO = "ProductInfo";
	public static final String INTEGRATIONSERVER = "Integration Server";
	public static final String TRADINGNETWORKS = "Trading Networks";
	public static final String LICENSEINFO = "LicenseInfo";	
	public static final String EXPIRATIONDATE = "ExpirationDate";
	public static final String UNLIMITED = "Unlimited";
	
	public static final String YES = "yes";
	public static final String NO = "no";
}

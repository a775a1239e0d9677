package com.wm.app.b2b.server.lic;

import com.wm.data.IData;

import java.util.Date;

/**
 * One component of the licence key (sales, product, Integration Server, licence, Trading
 * Networks): whether the key holds it, and what it says. Components that hold no expiry throw
 * OperationNotSupportedException for the expiry questions.
 */
public interface ComponentInfo {

	/** Resets to the "no component" state. */
	public void init();

	/**
	 * True only when the last setComponentInfo found this component in the key.
	 */
	public boolean isComponentPresent();

	public void clearComponentInfo();

	public String getComponentName();

	public boolean isExpiryUnlimited() throws OperationNotSupportedException;

	/**
	 * Components with no expiry throw OperationNotSupportedException here rather than answer.
	 */
	public boolean isExpired() throws OperationNotSupportedException;

	public Date getExpiryDate() throws OperationNotSupportedException;

	/** Reads the component from the licence information cached by LicUtil. */
	public void setComponentInfo();

	/** The component's information, keyed by display labels. */
	public IData getComponentInfo();
}

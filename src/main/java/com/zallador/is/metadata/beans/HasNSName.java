package com.zallador.is.metadata.beans;

/**
 * A bean that carries the full namespace name of its node.
 */
public interface HasNSName {

	String getNSName();

	/**
	 * This is the node's full namespace name, kept apart from the asset URI in hasURI.
	 */
	void setNSName(String nsName);
}

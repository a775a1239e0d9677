/*
 * Stand-in for the maker's ACDL library (deployer common): the application namespaces an asset
 * composite descriptor (ACDL) names its assets in.
 */
package com.talrero.deployer.common.acdl;

public class AcdlConstants {

	public static final String APPLICATION_NS_BASE = "http://namespaces.zallador.com/application/";

	/**
	 * One entry per application kind; its full namespace is the base followed by the entry's name.
	 */
	public enum SAGApplicationNs {
		IS;

		public String getFullNs() {
			return APPLICATION_NS_BASE + name();
		}
	}
}

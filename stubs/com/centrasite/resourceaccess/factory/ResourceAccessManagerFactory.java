/*
 * Stand-in for the registry's JAXR client (not to be had): the JAAS login configuration a registry client uses. The stand-in
 * registry takes the connection's credentials as they are, so each context gets no login module.
 */
package com.centrasite.resourceaccess.factory;

public class ResourceAccessManagerFactory {

	public static String getJAASConfiguration(String registryURL, String[] contextNames) {
		StringBuilder sb = new StringBuilder();
		for (String name : contextNames) {
			sb.append(name).append(" {\n};\n");
		}
		return sb.toString();
	}
}

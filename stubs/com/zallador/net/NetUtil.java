/*
 * Stand-in for the maker's network helpers: the address that names this machine (the local host's
 * address, else the loopback address) and its host name.
 */
package com.zallador.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtil {

	public static InetAddress getUniqueIPAddress() {
		try {
			return InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	public static String getUniqueIPAddressName() {
		return getUniqueIPAddress().getHostName();
	}
}

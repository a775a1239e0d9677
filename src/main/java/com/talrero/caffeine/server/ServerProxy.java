/*
 * Facade over one server connection: connecting with IData, checking, reconnecting and dropping
 * the link. It also gives the title, the type, the last viewed node, the data flavour, the
 * environment attributes and a VCS flag.
 */
package com.talrero.caffeine.server;

import com.talrero.caffeine.utils.FormattedException;
import com.wm.data.IData;

import java.awt.datatransfer.DataFlavor;

public interface ServerProxy {
	void connect(IData aConnectData) throws FormattedException;
	void disconnect();
	void checkConnection() throws FormattedException;
	void reconnect() throws FormattedException;
	void refresh();
	String getTitle();
	String getLastViewedNodeName();
	void setLastViewedNodeName(String nodeName);
	String getType();
	boolean isConnected();
	DataFlavor getDataFlavor();
	IData getEnvironmentAttributes() throws FormattedException;
	boolean isVCSEnabled();
}

package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.data.IData;

/**
 * Decodes the body of a dispatcher message to IData; its coder id names it in the messages it
 * coded.
 */
public interface IDispatcherMessageCoder {

	/** With changeBodyToIData the decoded IData replaces the message's stored body. */
	IData decodeToIData(DispatcherMessage message, boolean changeBodyToIData)
		throws InvalidDocumentException, CommException;

	/**
	 * The id a message carries to name the coder that coded it.
	 */
	String getCoderId();
}

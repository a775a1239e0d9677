/*
 * Builds SOAPMessage instances with a protocol, a validation flag and an empty-header flag.
 * Configuration is read once when the class loads. The instance initializer sets the defaults, and
 * every newInstance overload ends in the three-argument form, which overrides them. The
 * empty-header flag can only be turned off, never forced on.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.util.Config;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;

public class MessageFactory extends javax.xml.soap.MessageFactory implements SOAPConstants
{
	public static String defaultSOAPProtocol;

	private String _protocol;

	public boolean isValidateSOAPData() {
		return _validateSOAPData;
	}

	public void setValidateSOAPData(boolean validateSOAPData) {
		this._validateSOAPData = validateSOAPData;
	}

	private boolean _validateSOAPData;
	private boolean _addEmptyHeader;
	private static String addEmptyHeaderWattPropValue;

	static
	{
		// This value serves as the fallback when the protocol property is not configured.
		defaultSOAPProtocol = "SOAP 1.1 Protocol";
		
		// The first argument is the fallback, so the empty header stays on unless configured
		// otherwise.
		addEmptyHeaderWattPropValue = Config.getProperty("true", "watt.server.SOAP.addEmptyHeader"); 
		defaultSOAPProtocol = Config.getProperty(defaultSOAPProtocol, "watt.server.SOAP.defaultProtocol");
	}

	public boolean isAddEmptyHeader ( ) {
		return _addEmptyHeader;
	}

	public void setAddEmptyHeader (String addEmptyHeader) {
		// A null argument uses the configured value.
		if(addEmptyHeader==null)
		{
			addEmptyHeader = addEmptyHeaderWattPropValue;
		}
		// Only the exact string "false" changes the flag. For example, "no" or "FALSE" leaves it
		// true.
		if("false".equals(addEmptyHeader)) {
			this._addEmptyHeader = new Boolean(addEmptyHeader);
		}
	}

	{
		// These defaults apply before newInstance sets its own values.
		_protocol = defaultSOAPProtocol;
		_validateSOAPData = true;
		_addEmptyHeader = true;
	}

	@Override
	public javax.xml.soap.SOAPMessage createMessage() throws javax.xml.soap.SOAPException
	{
		try
		{
			// The null headers and stream give a new message rather than one parsed from input.
			return new SOAPMessage(null,null,_protocol, _validateSOAPData, _addEmptyHeader);
		} catch (com.wm.app.b2b.server.SOAPException e)
		{
			throw new javax.xml.soap.SOAPException(e);
		}
	}

	@Override
	public javax.xml.soap.SOAPMessage createMessage(MimeHeaders headers, InputStream is) throws javax.xml.soap.SOAPException, IOException
	{
		try
		{
			return new SOAPMessage(headers,is,_protocol, _validateSOAPData, _addEmptyHeader);
		} catch (com.wm.app.b2b.server.SOAPException e)
		{
			throw new javax.xml.soap.SOAPException(e);
		}
	}

	private void setProtocol(String protocol)
	{
		this._protocol = protocol;
	}

	public static javax.xml.soap.MessageFactory newInstance()
	{
		// defaultSOAPProtocol is a public mutable static, so this reads its value at call time.
		javax.xml.soap.MessageFactory factory = MessageFactory.newInstance(defaultSOAPProtocol,null);
		return factory;
	}

	public static javax.xml.soap.MessageFactory newInstance(String protocol)
	{
		javax.xml.soap.MessageFactory factory = newInstance(protocol,null);
		return factory;
	}
	
	public static javax.xml.soap.MessageFactory newInstance(String protocol, String addEmptyHeader) 
	{
		return MessageFactory.newInstance(protocol, addEmptyHeader, true);
	} 

	public static javax.xml.soap.MessageFactory newInstance(boolean validateSOAPData)  {
		return MessageFactory.newInstance(defaultSOAPProtocol,null, validateSOAPData);
	}
	
	public static javax.xml.soap.MessageFactory newInstance(String protocol, boolean validateSOAPData){
		return MessageFactory.newInstance(protocol,null, validateSOAPData);
	}

	public static javax.xml.soap.MessageFactory newInstance(String protocol, String addEmptyHeader, boolean validateSOAPData) {
		MessageFactory factory = new MessageFactory();
		factory.setValidateSOAPData(validateSOAPData);
		factory.setAddEmptyHeader( addEmptyHeader );
		factory.setProtocol(protocol);
		return factory;
	}
}

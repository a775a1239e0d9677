/*
 * Holds the settings the Axiom coders read: the web service descriptor, the SOAP protocol, the
 * provider and WSDL-first flags, an optional root element name and the character encoding. When no
 * encoding is given, the constructors store the platform file encoding; the rest is plain getters
 * and setters.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.EncUtil;
import com.wm.util.QName;

public class AxiomSoapCoderContext {

	private NSWSDescriptor wsDescriptor = null;
	private String soapProtocol = null;
	/**
	 * Every constructor overwrites this initializer; the three-argument constructor sets it to
	 * false.
	 */
	private boolean provider = true;
	private boolean wsdlFirstProvider = false;
	private boolean wsdlFirstProviderCreatedFromISGeneratedWSDL = false;
	/**
	 * No constructor takes this value, so it stays null until setRootElementName is called; the
	 * copy constructor does not carry it over.
	 */
	private QName rootElementName = null;
	private String encoding = null;

	public AxiomSoapCoderContext(AxiomSoapCoderContext context) {
		this(context.wsDescriptor, context.soapProtocol, context.provider, context.wsdlFirstProvider, 
			context.wsdlFirstProviderCreatedFromISGeneratedWSDL, context.encoding);
	}

  public AxiomSoapCoderContext(NSWSDescriptor wsDescriptor, String soapProtocol, String encoding) {
  	// Shortcut that sets the provider flag and both WSDL-first flags to false.
  	this(wsDescriptor, soapProtocol, false, false, false, encoding);
  }

  public AxiomSoapCoderContext(NSWSDescriptor wsDescriptor, String soapProtocol, boolean isProvider, boolean isWSDLFirstProvider, boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL, String encoding) {
  	
    this.wsDescriptor = wsDescriptor;
    this.soapProtocol = soapProtocol;
    this.provider = isProvider;
    this.wsdlFirstProvider = isWSDLFirstProvider;
    this.wsdlFirstProviderCreatedFromISGeneratedWSDL = isWsdlFirstProviderCreatedFromISGeneratedWSDL;
    // A null encoding falls back to EncUtil.getFileEncoding(), so a freshly built context always
    // has a non-null encoding.
    if(encoding == null){
    	this.encoding = EncUtil.getFileEncoding();
    }else{
    	this.encoding = encoding;
    }
  }

	public NSWSDescriptor getWSDescriptor() {
  	return wsDescriptor;
  }

	public void setWSDescriptor(NSWSDescriptor wsdescriptor) {
  	this.wsDescriptor = wsdescriptor;
  }

	public String getSoapProtocol() {
  	return soapProtocol;
  }

	public void setSoapProtocol(String protocol) {
  	this.soapProtocol = protocol;
  }

	public boolean isProvider() {
  	return provider;
  }

	public void setProvider(boolean isProvider) {
  	this.provider = isProvider;
  }

	public boolean isWSDLFirstProvider() {
  	return wsdlFirstProvider;
  }

	public void setWSDLFirstProvider(boolean isWSDLFirstProvider) {
  	this.wsdlFirstProvider = isWSDLFirstProvider;
  }

  public boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL() {
  	return wsdlFirstProviderCreatedFromISGeneratedWSDL;
  }

  public void setWsdlFirstProviderCreatedFromISGeneratedWSDL(boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL) {
  	this.wsdlFirstProviderCreatedFromISGeneratedWSDL = isWsdlFirstProviderCreatedFromISGeneratedWSDL;
  }

	public QName getRootElementName() {
  	return rootElementName;
  }

	public void setRootElementName(QName rootElementName) {
  	this.rootElementName = rootElementName;
  }

	public String getEncoding() {
  	return encoding;
  }

	/**
	 * Unlike the constructor, this stores the value as given, null included.
	 */
	public void setEncoding(String encoding) {
  	this.encoding = encoding;
  }
}

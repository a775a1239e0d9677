package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

import org.w3c.dom.Attr;

/**
 * Header entry whose actor, role, relay and mustUnderstand attributes are read and written
 * according to the protocol. Some of these attributes exist only in SOAP 1.1, others only in later
 * versions.
 */
public class SOAPHeaderElement 
	extends SOAPElement
	implements javax.xml.soap.SOAPHeaderElement, SOAPConstants
{

	public SOAPHeaderElement(Document document, Token token) {
		super(document, token);
	}

	public SOAPHeaderElement()
	throws com.wm.app.b2b.server.SOAPException
	{
		super((Name)Name.create(""));
		// Both the element name and the local name start empty; they are expected to be set later.
		setLocalName(com.wm.util.Name.create(""));
	}

	public SOAPHeaderElement(Name name)
	throws com.wm.app.b2b.server.SOAPException
	{
		super(name);
		// The local name is set again from the Name, as its own com.wm.util.Name value.
		setLocalName(com.wm.util.Name.create(name.getLocalName()));
	}

	/**
	 * Sets the actor associated with this <CODE>SOAPHeaderElement</CODE> 
	 * object to the specified actor. Only supported for SOAP 1.1
	 * messages; errors while setting the attribute are ignored.
	 * 
	 * @param actor a String giving the URI of the actor to set
	 * @exception UnsupportedOperationException if this is not a
	 *            SOAP 1.1 header element.
	 *
	 * @see #getActor
	 */
	public void setActor(String actor) {
		// actor exists only in SOAP 1.1. Any other protocol gets UnsupportedOperationException,
		// and a failure while adding the attribute is ignored.
		if (!getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL)) 
			throw new java.lang.UnsupportedOperationException("SOAPHeaderElement.setActor");
		try {
			addAttribute(Name.create("actor", "env",
						javax.xml.soap.SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE), actor);
		} catch (javax.xml.soap.SOAPException e) {
		}
	}


	/**
	 * Returns the uri of the actor attribute of this 
	 * <CODE>SOAPHeaderElement</CODE>.
	 * @return a String giving the uri of the actor
	 * 
	 * @see #setActor
	 */
	public String getActor() {
		if (!getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL)) 
			throw new java.lang.UnsupportedOperationException("SOAPHeaderElement.getActor");
		// The lookup uses only the local name "actor", not its namespace.
		return getAttribute("actor");
	}


	/**
	 * Specifies whether or this <CODE>SOAPHeaderElement</CODE> object must be 
	 * understood or not.
	 *
	 * @param mustunderstand <CODE>true</CODE> to set the 
	 *                       mustUnderstand attribute to true; 
	 *                       <CODE>false</CODE> to set it to false
	 *
	 * @see #getMustUnderstand
	 */
	public void setMustUnderstand(boolean mustunderstand) {
		String mustUnderstandValue = null;
		String envelopeURI = null;
		// SOAP 1.1 writes "1"/"0" under the 1.1 envelope URI. Other versions write "true"/"false"
		// under the 1.2 envelope URI. Errors while adding the attribute are ignored.
		boolean isDEFAULT_SOAP_PROTOCOL = this.getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL);
		if(isDEFAULT_SOAP_PROTOCOL){
			mustUnderstandValue = mustunderstand?"1":"0";
			envelopeURI = javax.xml.soap.SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE;
		}
		else{
			mustUnderstandValue = mustunderstand?"true":"false";
			envelopeURI = javax.xml.soap.SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE;
		}
		try {
			addAttribute(Name.create("mustUnderstand", "env",
				envelopeURI), mustUnderstandValue);
		} catch (javax.xml.soap.SOAPException e) {
		}
	}


	/**
	 * Returns whether or not the mustUnderstand attribute for this
	 * header element is on or not.
	 *
	 * @return <CODE>true</CODE> if the mustUnderstand attribute of 
	 *         this <CODE>SOAPHeaderElement</CODE> object is turned on; 
	 *         <CODE>false</CODE> if it is not
	 *
	 * @see #setMustUnderstand
	 */
	public boolean getMustUnderstand() {
		String mustUnderstandValue = getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL)?"1":"true";
		// An exact string match against the protocol's true spelling, so under SOAP 1.1 "true"
		// counts as false; under 1.2 "1" is true as well.
		return getAttribute("mustUnderstand").equals(mustUnderstandValue) || getAttribute("mustUnderstand").equals("1");
	}

	/**
	* Return the value of the <code>SOAP-ENV:role</code> attribute
	* of this <code>SOAPHeaderElement</code> object.
	* 
	* @return The <code>String</code> representing the role value.
	* @throws UnsupportedOperationException if this is a SOAP 1.1 header
	* 
	* @see #setRole
	*/
	public String getRole() {
		// role is refused for SOAP 1.1; the lookup is by local name only.
		if (getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL)) 
			throw new java.lang.UnsupportedOperationException("SOAPHeaderElement.getRole");
		return getAttribute("role");
	}
	
	
	/**
	 * Sets the role associated with this <CODE>SOAPHeaderElement</CODE> 
	 * object to the specified role.
	 * 
	 * @param uri a <CODE>String</CODE> identifying the uri of the
	 *	      role to set
	 * @throws UnsupportedOperationException if this is a SOAP 1.1 header
	 * @throws SOAPException if there is a problem in setting the role.
	 *
	 * @see #getRole
	 */
	public void setRole(String uri) throws javax.xml.soap.SOAPException {
		if (getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL)) 
			throw new java.lang.UnsupportedOperationException("SOAPHeaderElement.setRole");
		// The role attribute is qualified with the SOAP 1.2 envelope URI under the "env" prefix,
		// since the method only runs for non-1.1 protocols.
		addAttribute(Name.create("role", "env",
			  javax.xml.soap.SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE),
			uri);
	}
	
	/**
	* Return the value of the <code>SOAP-ENV:relay</code> attribute
	* of this <code>SOAPHeaderElement</code> object.
	* 
	* @return <code>true</code> if the value of the relay attribute
	* is "true" or "1", otherwise <code>false</code>.
	* @throws UnsupportedOperationException if this is a SOAP 1.1 header
	* 
	* @see #setRelay
	*/
	public boolean getRelay() {
		if (getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL)) 
			throw new java.lang.UnsupportedOperationException("SOAPHeaderElement.getRelay");
		// "true" and "1" count as relayed; any other value returns false.
		return getAttribute("relay").equals("true") || getAttribute("relay").equals("1");
	}
	
	/**
	 * Sets the relay attribute for this <code>SOAPHeaderElement</code>
	 * object to be either true or false.
	 * <P>
	 * The SOAP relay attribute is set by an intermediary to indicate that
	 * the SOAP header block must be relayed if not processed.
	 * </P>
	 * 
	 * @param relay a <code>boolean</code> indicating whether the attribute
	 * is set to be true or false
	 * @throws UnsupportedOperationException if this is a SOAP 1.1 Header
	 * @throws SOAPException if there is an error in setting the relay.
	 *
	 * @see #getRelay
	 */
	public void setRelay(boolean relay) throws javax.xml.soap.SOAPException {
		if (getProtocol().equals(javax.xml.soap.SOAPConstants.SOAP_1_1_PROTOCOL)) 
			throw new java.lang.UnsupportedOperationException("SOAPHeaderElement.setRelay");
		// Like role, relay is written under the SOAP 1.2 envelope URI with the "env" prefix.
		addAttribute(Name.create("relay", "env",
			javax.xml.soap.SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE), relay?"true":"false");
	}

	@Override
	public void propagateProtocol(String protocol){
		// The base class is updated first, so the rewrite below runs with the new protocol already
		// in place.
		super.propagateProtocol(protocol);
		if(protocol.equals(javax.xml.soap.SOAPConstants.SOAP_1_2_PROTOCOL)){
			// SOAP 1.2 uses "true"/"false" for mustUnderstand, so normalize the value.
			Attr attrib = getAttributeNode("mustUnderstand");
			String mustUnderstand;
			if (attrib != null) {
				mustUnderstand=attrib.getValue();
				
			    // Maps "1" and "true" to "true" and every other value to "false". For example, "0"
			    // becomes "false" and "1" becomes "true", the SOAP 1.2 spelling written by
			    // setMustUnderstand.
			    if (!("true".equals(mustUnderstand)) && !("1".equals(mustUnderstand)))
			    	mustUnderstand = "false";
			    else
			    	mustUnderstand= "true"; 
				attrib.setValue(mustUnderstand);
			}
		}
	}
}

/*
 * Represents a named configuration property with one or more string values, an optional display
 * label and a secure flag. It maps itself to and from a JDOM "property" element. Secure values are
 * encrypted through CipherUtil when written and decrypted when read, so the object holds plain
 * text in memory.
 */
package com.wm.app.b2b.server.deployer.config;

import com.talrero.deployer.common.cipher.CipherUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.Namespace;

public class PropertyConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String VALUE_NONE = "none";
	public static final String VALUE_TRUE = Boolean.TRUE.toString();
	public static final String VALUE_FALSE = Boolean.FALSE.toString();
	
	protected String displayName;
	protected String name;
	/**
	 * getValue, getXML and hashCode read only the first element. An empty list makes them throw
	 * IndexOutOfBoundsException.
	 */
	protected List<String> values;
	protected boolean isSecure;


	public PropertyConfig(String name, String value) {
		this.name = name;
		this.values = new ArrayList<String>();
		this.values.add(value);
	}

	public PropertyConfig(String name, String value, String displayName) {
		this(name, value);
		this.displayName = displayName;
	}

	/**
	 * Keeps the caller's list by reference, so later changes to that list show here.
	 * setValue(List) copies the list instead.
	 */
	public PropertyConfig(String name, List<String> values, String displayName) {
		this.name = name;
		this.values = values;
		this.displayName = displayName;
	}

	public PropertyConfig(Element elem) {
		fromXML(elem);
	}

	public String getName() {
		return this.name;
	}
	

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {

		return this.values.get(0);
	}

	
	public void setValue(String value) {
		this.values = new ArrayList<String>();
		this.values.add(value);
	}

	public void setValue(List<String> values){
		this.values =  new ArrayList<String>();
		this.values.addAll(values);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	
	public boolean isSecure() {
		return isSecure;
	}

	public void setSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}
	
	/**
	 * Any failure is wrapped as IllegalStateException, so getXML stops rather than writing the
	 * value unencrypted.
	 */
	private String encryptData(String plainData){
		try {
			return CipherUtil.encrypt(plainData);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to encrypt property value", e);
		}
	}
	
	/**
	 * On failure the stack trace is printed and the input is returned unchanged, so the property
	 * keeps its stored, still-encrypted text.
	 */
	private String decryptData(String secData){
		try {
			return CipherUtil.decrypt(secData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return secData;
	}
	

	public Element getXML(Namespace scaNS) {
		Element prop = new Element("property", scaNS);
		prop.setAttribute("name", getName());
		if (this.displayName != null && this.displayName.trim().length() > 0) {
			prop.setAttribute("displayName", getDisplayName());
		}
		if (this.isSecure){
			prop.setAttribute("isSecure", "true");
		}
		
		Element valueElem = new Element("value", scaNS);
		if (this.isSecure){
			// Only the first value is written, so extra values in the list are not saved to XML.
			valueElem.addContent(encryptData(getValue()));
		} else {
			valueElem.addContent(getValue());
		}
		prop.addContent(valueElem);
		return prop;
	}

	/**
	 * Expects a "value" child in the fixed namespace. If that child is missing, getChild returns
	 * null and getText throws NullPointerException. A missing displayName attribute leaves
	 * displayName null.
	 */
	public void fromXML(Element elem) {
		this.name = elem.getAttributeValue("name");
		this.displayName = elem.getAttributeValue("displayName");
		
		Element valueElem = elem.getChild("value", Namespace.getNamespace("http://namespaces.zallador.com/acdl/1.0"));
		setValue(valueElem.getText());
		
		Attribute attribute = elem.getAttribute("isSecure");
		// If the attribute is absent or is not a boolean, isSecure keeps its previous value (false
		// on a fresh object), and the value is left undecrypted.
		if (attribute != null) {
			try {
				this.isSecure = attribute.getBooleanValue();
			} catch (DataConversionException e) {
			}
			
			if (this.isSecure){
				setValue(decryptData(getValue()));
			}
		}
	}

	@Override
	public int hashCode() {
		// Example: name "port" with value "5555" hashes "port5555". Objects that are equal share a
		// name and a whole list, and therefore the same first value, so the hash agrees with
		// equals.
		return (this.name+this.getValue()).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PropertyConfig) {
			PropertyConfig config = (PropertyConfig) obj;
			return this.name.equals(config.name)
					&& this.values.equals(config.values);
		} else
			return false;
	}

}

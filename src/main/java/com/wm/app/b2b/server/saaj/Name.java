/*
 * A javax QName that also implements the SOAP Name interface. The create factories additionally
 * fill _qname and _prefix, and the accessors prefer these over the superclass values. equals(Name)
 * is an overload, so hash-based collections still use QName's equals(Object).
 */
package com.wm.app.b2b.server.saaj;

import javax.xml.namespace.QName;

public class Name extends QName implements javax.xml.soap.Name
{
	private com.wm.util.QName _qname;
	private  String _prefix;

	public Name(String uri, String localname, String prefix)
	{
		super(uri,localname,prefix);
	}

	public Name(String uri, String localname)
	{
		super(uri,localname);
	}

	/**
	 * The constructors leave _qname and _prefix null; the prefix then comes from the superclass.
	 */
	public String getQualifiedName()
	{
		String prefix = (_prefix != null) ? _prefix : super.getPrefix();
		String local = getLocalName();
		String qn = (prefix == null || prefix.length() == 0) ? local : prefix + ":" + local;
		return qn;
	}

	@Override
	public String getPrefix()
	{
		// Unlike getQualifiedName, this never falls back to the superclass prefix.
		return _prefix;
	}

	public String getURI()
	{
		if(_qname!=null)
			return _qname.getNamespace();
		else 
			return super.getNamespaceURI();
	}

	public String getLocalName()
	{
		if(_qname!=null)
			return _qname.getLocalName().toString();
		else 
			return super.getLocalPart().toString();
	}

	public static javax.xml.soap.Name create (String localname, String prefix, String uri)
	{
		// A null prefix becomes "", so getPrefix returns "" and getQualifiedName gives just the
		// local name.
		if(prefix==null) prefix="";

		Name newname = new Name(uri,localname,prefix);
		newname._qname = com.wm.util.QName.create(uri,localname);
		newname._prefix = prefix;
		return newname;
	}

	public static javax.xml.soap.Name create(String localname) 
	{

		Name newname = new Name("",localname,"");
		String temp = new String(localname);
		// The split is at the first colon only. For example, "SOAP-ENV:Body" gives prefix
		// "SOAP-ENV", local name "Body" and URI "", while the superclass still holds the full
		// string. Without a colon, _prefix stays null.
		int indx = temp.indexOf(":");
		if(indx>-1)
		{
			newname._prefix = temp.substring(0,indx);
			temp = temp.substring(indx+1);
		}	
		newname._qname = com.wm.util.QName.create("",temp);
		return newname;
	} 

	public boolean equals(Name that)
	{
		if (that == null)
			return false;
			
		if (this == that)
			return true;
		// this._prefix may be null, as for names built by
		// constructors or by create(localname) without a colon.
		if ((this._prefix == null ? that.getPrefix() == null : this._prefix.equals(that.getPrefix())) && this.getLocalName().equals(that.getLocalName()) && this.getURI().equals(that.getURI())) 
			return true;
		
		return false;
	}
}

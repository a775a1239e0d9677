/*
 * Stores binding information as strings and converts between them and
 * IS_Service_Interface.BindingInfo objects. Adding URL-encodes four fields in UTF-8 and joins them
 * with '#', reading splits and decodes them, and resetting installs an empty list. All three act
 * on the interface passed in, through its getBindingInfo and setBindingInfo.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Service_Interface;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

public class IS_Service_InterfaceImpl extends ServiceImpl implements IS_Service_Interface {

	Collection<String> BindingInfo;

	public void addBindingInfoProperties(IS_Service_Interface inter, IS_Service_Interface.BindingInfo bindingInfo) throws Exception {

		StringBuffer binding = new StringBuffer();
		// Encoding turns any '#' inside a field into %23, so the separator stays unambiguous; for
		// example, connector 'a b', operation 'op#1', binding 'B' and port type 'P' give
		// 'a+b#op%231#B#P'.
		String encoded =URLEncoder.encode(bindingInfo.getConnectorName(),"UTF-8") ;
		binding.append(encoded);

		encoded=URLEncoder.encode(bindingInfo.getOperationName(),"UTF-8");
		binding.append("#"+encoded);
		encoded=URLEncoder.encode(bindingInfo.getBindingName(),"UTF-8");
		binding.append("#"+encoded);

		encoded=URLEncoder.encode(bindingInfo.getPortTypeName(),"UTF-8");
		binding.append("#"+encoded);

		Collection<String> values = inter.getBindingInfo();
		
		// A bean with no list yet gets a fresh ArrayList, while an existing list is appended to in
		// place, so that list must be modifiable.
		if (values == null){
			values = new ArrayList<String>();
		}
		values.add(binding.toString());

		inter.setBindingInfo(values);

	}
	
	public void resetBindingInfoProperties(IS_Service_Interface inter) {		
		Collection<String> reset = new ArrayList<String>();
		inter.setBindingInfo(reset);
	}


	public Collection<IS_Service_Interface.BindingInfo> getBindingInfoProperties(IS_Service_Interface inter) throws Exception {
	
		Collection<String> values = inter.getBindingInfo();

		// Returns null rather than an empty collection when no list was ever set; after
		// resetBindingInfoProperties it returns an empty collection instead.
		if (values == null)
			return null;

		Collection<IS_Service_Interface.BindingInfo> bindings = new ArrayList<IS_Service_Interface.BindingInfo>();

		for (String value:values) {

			// StringTokenizer skips empty tokens between adjacent '#' characters, so each entry
			// must hold four non-empty encoded fields, or nextToken throws NoSuchElementException.
			StringTokenizer toks = new StringTokenizer(value,"#");
			IS_Service_Interface.BindingInfo binding = new IS_Service_Interface.BindingInfo();
			binding.setConnectorName(URLDecoder.decode(toks.nextToken(),"UTF-8"));
			binding.setOperationName(URLDecoder.decode(toks.nextToken(),"UTF-8"));
			binding.setBindingName(URLDecoder.decode(toks.nextToken(),"UTF-8"));
			binding.setPortTypeName(URLDecoder.decode(toks.nextToken(),"UTF-8"));
			bindings.add(binding);

		}
		return bindings;
	}

	public Collection<String> getBindingInfo() {
		return this.BindingInfo;
	}
	

	public void setBindingInfo(Collection<String> bindingInfo) {
		this.BindingInfo = bindingInfo;
	}

}

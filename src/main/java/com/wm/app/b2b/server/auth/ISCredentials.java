/*
 * Extends the inherited login credentials with HTTP request and response headers, the URL query
 * and a listener truststore alias, and finds a SAML artifact in them. The static create methods
 * fill either a user name and password or a certificate chain, optionally with both headers and
 * the query. getSamlArt reads the request header first and falls back to the query; only an
 * artifact taken from the query calls redirect, which writes a 302 when the query's TARGET value
 * passes isLocalTarget.
 */
package com.wm.app.b2b.server.auth;

import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.net.HttpHeader;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.Map;

public class ISCredentials extends SagCredentials {
	
	HttpHeader	requestHeader = null;
	HttpHeader	responseHeader = null;
	String		urlQuery = null;
	String		listenerTruststore = null;
	
	public void setRequestHeader (HttpHeader header)
	{
		this.requestHeader = header;
	}
	
	public HttpHeader getRequestHeader ()
	{
		return this.requestHeader;
	}
	
	public void setResponseHeader (HttpHeader header)
	{
		this.responseHeader = header;
	}
	
	public HttpHeader getResponseHeader ()
	{
		return this.responseHeader;
	}
	
	public void setUrlQuery (String query)
	{
		this.urlQuery = query;
	}
	
	public String getUrlQuery ()
	{
		return this.urlQuery;
	}
	
	/**
	 * Returns null, not an empty map, when no request header was set.
	 */
	public Map<String, String> getHeaderFields ()
	{
		if (this.requestHeader == null)
			return null;
		return this.requestHeader.getFieldsMap();
	}

	public void setListenerTruststore (String trustAlias)
	{
		this.listenerTruststore = trustAlias;
	}
	
	public String getListenerTruststore ()
	{
		return this.listenerTruststore;
	}
	
	/**
	 * The query test is a plain substring search anywhere in the raw text, and the header test
	 * only needs the field to exist, so an empty header value still counts as present.
	 */
	public boolean isSamlPresent () {
		boolean rtnValue = false;

		if (this.urlQuery != null && this.urlQuery.indexOf (SamlUtils.SAMLART_STRING) >= 0) {
			rtnValue = true;
		} else if (this.requestHeader != null && this.requestHeader.getFieldValue (SamlUtils.SAMLART_STRING) != null) {
			rtnValue = true;
		}

		return rtnValue;
	}
	
	/**
	 * A null or empty header value falls through to the query, and a non-empty query value also
	 * rewrites the response, so the response header must already be set whenever TARGET may be
	 * local.
	 */
	public String getSamlArt () {
		String saml = getSamlFromHeader ();
		
		if (saml == null || saml.length () == 0) {
			saml = getSamlFromUrl ();
			if (saml != null && saml.length () > 0) {
				redirect ();
			}
		}
		
		return saml;
	}
	
	private String getSamlFromHeader () {
		if (this.requestHeader == null)
			return null;
		
		return this.requestHeader.getFieldValue (SamlUtils.SAMLART_STRING);
	}

	private String getSamlFromUrl () {
		if (this.urlQuery == null || this.urlQuery.length () == 0)
			return null;
		
		String saml = null;
		
		// The value runs from the first '=' after the name up to the next '&' after the name, or
		// to the end: "x=1&NAME=abc&y=2" yields "abc", and with no '=' after the name the result
		// stays null.
		int index = this.urlQuery.indexOf (SamlUtils.SAMLART_STRING);
		if (index >= 0) {
			int index2 = this.urlQuery.indexOf ('=', index);
			
			if (index2 > 0) {
				int index3 = this.urlQuery.indexOf ('&', index);
				if (index3 > 0) {
					saml = this.urlQuery.substring (index2+1, index3);
				} else {
					saml = this.urlQuery.substring (index2+1);
				}
			}
		}
		
		return saml;
	}

	private void redirect () {
		if (this.urlQuery == null || this.urlQuery.length () == 0)
			return;
		
		String target = null;
		
		// TARGET is cut out the same way as the artifact, with no URL decoding.
		int index = this.urlQuery.indexOf ("TARGET");
		if (index >= 0) {
			int index2 = this.urlQuery.indexOf ('=', index);
			if (index2 > 0) {
				int index3 = this.urlQuery.indexOf ('&', index);
				if (index3 > 0) {
					target = this.urlQuery.substring (index2+1, index3);
				} else {
					target = this.urlQuery.substring (index2+1);
				}
			}
		}
		
		// Only a non-empty local target changes the response; otherwise the response header is
		// left untouched.
		if (target != null && target.length () > 0 && isLocalTarget (target)) {
			this.responseHeader.setResponse (302, "relo");
			this.responseHeader.setField ("Location", target);
		}
		
		return;
	}

	private boolean isLocalTarget (String target) {
		try {
			URI uri = new URI (target);
			String scheme = uri.getScheme ();
			String authority = uri.getRawAuthority ();
			// A relative target such as "/home" is accepted unless it contains a backslash.
			if (scheme == null && authority == null)
				return target.indexOf ('\\') < 0;
			String host = (this.requestHeader == null) ? null : this.requestHeader.getFieldValue ("Host");
			return host != null && authority != null && host.equalsIgnoreCase (authority)
				&& (scheme == null || "http".equalsIgnoreCase (scheme) || "https".equalsIgnoreCase (scheme));
		} catch (URISyntaxException e) {
			// An unparsable target is never treated as local.
			return false;
		}
	}
	
	public static ISCredentials create (String username, char[] password) {
		ISCredentials cred = new ISCredentials ();
		cred.setUserName (username);
		cred.setPassword (password);
		
		return cred;
	}
	
	public static ISCredentials create (X509Certificate[] certChain) {
		ISCredentials cred = new ISCredentials ();
		cred.setX509CertChain (certChain);
		
		return cred;
	}
	
	public static ISCredentials create (String userName, char[] password, 
			HttpHeader requestHeader, HttpHeader responseHeader, String urlQuery) {
		ISCredentials cred = new ISCredentials ();
		cred.setUserName (userName);
		cred.setPassword (password);
		cred.setRequestHeader (requestHeader);
		cred.setResponseHeader (responseHeader);
		cred.setUrlQuery (urlQuery);
		
		return cred;
	}
	
	public static ISCredentials create (X509Certificate[] certChain, 
			HttpHeader requestHeader, HttpHeader responseHeader, String urlQuery) {
		ISCredentials cred = new ISCredentials ();
		cred.setX509CertChain (certChain);
		cred.setRequestHeader (requestHeader);
		cred.setResponseHeader (responseHeader);
		cred.setUrlQuery (urlQuery);
		
		return cred;
	}
	
	/**
	 * Same substring test for callers holding only the query string; null yields false.
	 */
	public static boolean isSamlPresent (String urlQuery) {
		if (urlQuery == null) {
			return false;
		} else if (urlQuery.indexOf (SamlUtils.SAMLART_STRING) >= 0) {
			return true;
		} else {
			return false;
		}

	}

}

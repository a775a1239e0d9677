/*
 * Maps string keys for HTTP status and URL-alias messages to English text through the standard
 * ListResourceBundle lookup. The public key constants are what ties callers to rows of contents,
 * which getContents hands to the base class. Message 18 carries two MessageFormat-style
 * placeholders, one for the alias and one for the path it already names; the other rows are fixed
 * text.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

public class HttpMessageBundle extends ListResourceBundle
{
	/**
	 * Keys run from 1 to 26 as decimal strings because ListResourceBundle requires String keys.
	 * Passing one of these constants to getString returns the paired text, so
	 * getString(ACCESS_DENIED) gives Access Denied.
	 */
	public static final String SERVER_ERROR_OCCURRED = "1";
	public static final String INVALID_SESSION_ID = "2";
	public static final String IS_QUIESCED = "3";
	public static final String REACHED_CLIENT_LIMIT = "4";
	public static final String UNKNOWN_SERVICE = "5";
	public static final String SERVICE_ERROR = "6";
	public static final String NO_ACCESS_RESOURCE = "7";
	public static final String NOT_IMPLEMENTED = "8";
	public static final String NO_SUCH_OBJECT = "9";
	public static final String OBJECT_NOT_FOUND = "10";
	public static final String DIRECTORY_REDIRECT = "11";
	public static final String ACCESS_FORBIDDEN = "12";
	public static final String ACCESS_DENIED = "13";
	public static final String INTERNAL_RESOURCE_ERROR = "14";
	public static final String LENGTH_REQUIRED = "15";
	public static final String CONTINUE = "16";
	public static final String SERVICE_UNAVAILABLE = "17";
	public static final String URLALIAS_ALREADY_REGISTERED = "18";
	public static final String URLALIAS_ADD_FAIL = "19";
	public static final String URLALIAS_ADD = "20";
	public static final String URLALIAS_EDIT_FAIL = "21";
	public static final String URLALIAS_EDIT = "22";
	public static final String URLALIAS_DELETE = "23";
	public static final String BAD_REQUEST = "24";
	public static final String FORBIDDEN_ON_PORT = "25";
	public static final String EXPECTATION_FAILED = "26";

	/**
	 * Row order need not follow key order because the base class loads the rows into a map and
	 * looks them up by key; INTERNAL_RESOURCE_ERROR, for example, sits after SERVICE_UNAVAILABLE.
	 * A key absent here makes getString throw MissingResourceException unless a parent bundle has
	 * it.
	 */
	static final Object[][] contents =
	{
		{ SERVER_ERROR_OCCURRED, "Server error occurred" },
		{ INVALID_SESSION_ID, "Invalid Session ID or Session Expired" },
		{ IS_QUIESCED, "Server is not accepting new requests at this time" },
		{ REACHED_CLIENT_LIMIT, "Server has reached client limit" },
		{ UNKNOWN_SERVICE, "Unknown Service" },
		{ SERVICE_ERROR, "Service Error" },
		{ NO_ACCESS_RESOURCE, "Not Authorized to Access Resource" },
		{ NOT_IMPLEMENTED, "Not Implemented" },
		{ NO_SUCH_OBJECT, "No such object" },
		{ OBJECT_NOT_FOUND, "Object Not Found" },
		{ DIRECTORY_REDIRECT, "Directory Redirect" },
		{ ACCESS_FORBIDDEN, "Access Forbidden" },
		{ ACCESS_DENIED, "Access Denied" },
		{ LENGTH_REQUIRED, "Length Required" },
		{ CONTINUE, "Continue" },
		{ SERVICE_UNAVAILABLE, "Service Unavailable" },
		{ INTERNAL_RESOURCE_ERROR, "Internal Resource Error" },
		{ URLALIAS_ALREADY_REGISTERED, "HTTP URL alias registration failed. \"{0}\" is already registered as an alias for the path: {1}" },
		{ URLALIAS_ADD_FAIL, "Alias add failed. " },
		{ URLALIAS_ADD, "Added URL alias " },
		{ URLALIAS_EDIT_FAIL, "Alias edit failed. " },
		{ URLALIAS_EDIT, "Updated URL alias " },
		{ URLALIAS_DELETE, "Deleted URL alias " },
		{ BAD_REQUEST, "Bad Request" },
		{ FORBIDDEN_ON_PORT, "Forbidden on this port" },
		{ EXPECTATION_FAILED, "Expectation Failed" }
	};

	/**
	 * Returns the shared static array itself. ListResourceBundle calls this on the first lookup
	 * and keeps its own key map afterwards.
	 */
	protected Object[][] getContents()
	{
		return contents;
	}
}

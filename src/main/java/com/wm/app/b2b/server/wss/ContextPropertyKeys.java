/*
 * Names the property keys under which adapter data is stored in and read from message contexts.
 * USE, STYLE, SERVICE_PIPELINE and CUSTOM_CONTENT_TYPE are plain names, while every other key
 * starts with $IS.; WSD, for example, resolves to "$IS.WSD". Each constant is a compile-time
 * string, so changing a value changes the key at every place the constant is used.
 */
package com.wm.app.b2b.server.wss;

/**
 * This interface has all the keys needed to set/get information for the adapter
 */
public interface ContextPropertyKeys {
	public static final String USE = "use";
	public static final String STYLE = "style";
	public static final String SERVICE_PIPELINE = "servicePipeline";
	public static final String CUSTOM_CONTENT_TYPE = "CUSTOM_CONTENT_TYPE";
	
	/**
	 * Prepended to every key declared after it in this interface.
	 */
	public static final String KEY_PREFIX = "$IS.";

	public static final String WSD =  KEY_PREFIX + "WSD";
	public static final String WSD_SERVICE_NAME =  KEY_PREFIX + "WSD.SERVICE.NAME";

	public static final String BINDER = KEY_PREFIX + "BINDER";
	public static final String BINDER_NAME = KEY_PREFIX + "BINDER.NAME";
	public static final String BINDING = KEY_PREFIX + "BINDING";

	public static final String PORT_TYPE = KEY_PREFIX + "PORT.TYPE";
	public static final String OPERATION = KEY_PREFIX + "OPERATION";
	/**
	 * The operation QName is stored as two separate string keys, one for its namespace and one for
	 * its local name.
	 */
	public static final String OPERATIONQNAME_NAMESPACENAME = KEY_PREFIX + "OPERATION.NAMESPACE.NAME";
	public static final String OPERATIONQNAME_LOCALNAME = KEY_PREFIX + "OPERATION.LOCAL.NAME";
	public static final String RPC_METHOD_NAME = KEY_PREFIX + "RPC.METHOD.NAME";

	public static final String SOAP_VERSION = KEY_PREFIX + "SOAP.VERSION";
	public static final String SOAP_ACTION = KEY_PREFIX + "SOAP.ACTION";
	public static final String INBOUND = KEY_PREFIX + "INBOUND";
	
	//Original Exception that occurred when invoking the IS service.
	public static final String ORIGINAL_EXCEPTION = KEY_PREFIX + "ORIGINAL.EXCEPTION";
	
	public static final String ACCESS_DENIED_KEY = KEY_PREFIX + "ACCESS.DENIED";
	
	public static final String HANDLER_CHAIN = KEY_PREFIX + "Handler.Chain";

	//Key to store the subject
	public static final String SECURITY_CONTEXT = KEY_PREFIX + "SECURITY.CONTEXT";

	public static final String SERVICE_FAULT_PROCESSED = KEY_PREFIX + "SERVICE.FAULT.PROCESSED";
	
}

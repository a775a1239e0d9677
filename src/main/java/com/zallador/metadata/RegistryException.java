package com.zallador.metadata;

import com.zallador.is.metadata.resources.APExceptionBundle;
import com.wm.util.LocalizedException;

import java.util.ResourceBundle;

/**
 * Removes the necessity to use the "magic" bundle and source variables.
 *
 */ 
public class RegistryException extends LocalizedException { 

	/**
	 * All message constructors use the AP bundle and source id, so callers pass only the message
	 * code.
	 */
	private static final long serialVersionUID = 1L;
	
	// static final definitions
	@SuppressWarnings("unchecked")
	public static final Class<? extends ResourceBundle> BUNDLE = (Class<? extends ResourceBundle>) (Class) APExceptionBundle.class;
	public static final String SOURCEID = "AP";

	public RegistryException(Throwable exc) {
		super(exc);
	}
	/**
	 * Constructor for RegistryException.
	 * @param msgCode
	 */
	public RegistryException(String msgCode) {
		// The cast selects the Object[] constructor; without it a null would be ambiguous.
		this(msgCode, (Object[]) null);
	}
	/**
	 * Constructor for RegistryException.
	 * @param msgCode
	 * @param param 
	 */
	public RegistryException(String msgCode, Object param) {
		// A single parameter is wrapped as a one-element array, so null becomes {null}, unlike the
		// Object[] overload.
		super(BUNDLE, msgCode, SOURCEID, new Object[] { param });
	}
	/**
	 * Constructor for RegistryException.
	 * @param msgCode
	 * @param params
	 */
	public RegistryException(String msgCode, Object[] params) {
		super(BUNDLE, msgCode, SOURCEID, params);
	}
	/**
	 * Constructor for RegistryException.
	 * @param msgCode
	 * @param t
	 */
	public RegistryException(String msgCode, Throwable t) {
		super(BUNDLE, msgCode, SOURCEID, t, null);
	}
	/**
	 * Constructor for RegistryException.
	 * @param msgCode
	 * @param params
	 * @param t
	 */
	public RegistryException(String msgCode, Object[] params, Throwable t) {
		super(BUNDLE, msgCode, SOURCEID, t, params);
	}
}

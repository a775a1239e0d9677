package com.talrero.caffeine.extension;

import com.talrero.caffeine.api.extension.Extension;
import com.talrero.caffeine.api.extension.ExtensionClassList;

/**
 * An interface implemented by a Receptacle to allow it to be plugged in with one or
 * more PlugIns.
 */
public interface ExtensionPoint 
{
	/**
	 * @return A boolean indicating whether or not this plug object is interested 
	 * in the class described by "aPlugIn".
	 */
	public boolean accepts(Class aPlugIn);
	
    /**
     * This method is called for every new object created in the system.  It is
     * upto the implementor of this interface to filter the object by inspecting
     * the class of it and determining whether of not it is - by their interpretation -
     * interested in it.
     */
	public void accept(Extension aPlugIn);
	
    /**
     * @return the class of the objects that this receptacle is willing to accept.
     */
	public ExtensionClassList willAccept();
}

/*
 * Base for server extensions that supplies do-nothing defaults. Extension setup and state updates
 * are empty, the resource list is empty, and the facade, server node and server type calls return
 * null. Subclasses must still provide createInstance, the connection panel, the preference models
 * and the wizard. They must also provide createPreferenceNodes, which ServerNodeExtension declares
 * and this class leaves unimplemented.
 */
package com.talrero.caffeine.server;

import com.talrero.caffeine.api.extension.AbstractExtension;
import com.talrero.caffeine.api.extension.PlugInMeta;
import com.talrero.caffeine.api.extension.ResourceSet;
import com.talrero.caffeine.obsolete.ConnectPanelExtension;
import com.talrero.caffeine.wizard.CaffeineWizardDialog;

import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;

public abstract class AbstractServFactory 
  extends AbstractExtension 
  implements ServerNodeExtension {

  /////////////////////////////////////////////////////////////////////////////
  // ExtensionInterface Interface
  /////////////////////////////////////////////////////////////////////////////
  public void init( PlugInMeta meta ) {
  }

    public abstract ServerNodeExtension createInstance();

    public PlugInMeta getMeta() {
	return super.getMeta();
    }

    /**
     * Returns a new zero-length array on each call, never null.
     */
    public ResourceSet[] getResources() {
	return new ResourceSet[0];
    }

    public void updateState( Map aMap ) {
    }

/////////////////////////////////////////////////////////////////////////////
  //
  // ServerNodeExtension Interface
  //
  /////////////////////////////////////////////////////////////////////////////
    public ServerProxy createServFacade() { 
	// Returns null unless a subclass overrides it, and the registrar hands this result straight
	// back to its callers.
	return null; 
    }

    public ServerProxy getServFacadeSingleton() {
	return null;
    }

    /**
     * Ignores the proxy, so getServFacadeSingleton keeps returning null unless both methods are
     * overridden.
     */
    public void setServFacadeSingleton( ServerProxy aServFacade ) {
    }

    public ServerProxyNode createServerNode( 
					    ServerProxy aServFacade
					) { 
	return null; 
    }

    public abstract ConnectPanelExtension getConnectionPanel();
    /**
     * ServerNodeExtensionRegistrar keys factories by this value, so a subclass that keeps this
     * default is registered under the null key.
     */
    public String getServerType() { 
	return null; 
    }

    /**
     * ServerNodeExtensionPoint passes this to PreferenceManager.registererPreferenceModels, which
     * calls size on it, so it must return a Vector of PreferenceModel objects, possibly empty.
     */
    public abstract Vector getPreferenceModels();

    public abstract CaffeineWizardDialog getWizard(
						   JFrame frame,
						   ServerProxy aServerProxy
						   );

  /////////////////////////////////////////////////////////////////////////////

} /* END Class:AbstractServFactory */

/*
 * Extension point that takes plug-ins implementing ServerNodeExtension and wires each one in. The
 * factory is registered with ServerNodeExtensionRegistrar under its server type, and then its
 * preference models are added to the application's internal PreferenceManager. Plug-ins of any
 * other type are ignored, and an exception raised during wiring is printed rather than passed on.
 */
package com.talrero.caffeine.server;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.api.extension.Extension;
import com.talrero.caffeine.api.extension.ExtensionClassList;
import com.talrero.caffeine.extension.ExtensionPoint;
import com.talrero.caffeine.pref.PreferenceManager;
import com.talrero.caffeine.utils.FormattedException;

public class ServerNodeExtensionPoint
  implements ExtensionPoint {

  public ServerNodeExtensionPoint() {
  }

  public void accept( Extension aPlugIn ) {
      // A plug-in that is not accepted returns silently, before any cast.
      if ( !accepts( aPlugIn.getClass() ) ) { return; }
      try {
	  ServerNodeExtension plugIn =
	      (ServerNodeExtension) aPlugIn;
	  // Register the plugin with the proper registrar
	  initializePluginDependencies( plugIn );
      }
      catch ( Exception ex ) {
	  System.out.println(ex.toString());
	  ex.printStackTrace();
      }
  }

  private static void initializePluginDependencies(
						   ServerNodeExtension servFactory
						   ) throws FormattedException{
    // Creates the registrar singleton if needed, although registration itself goes through the
    // static map.
    ServerNodeExtensionRegistrar.getInstance();
    ServerNodeExtensionRegistrar.registerFactory( servFactory );
    PreferenceManager prefManager = 
	ApplicationMediator.getInstance().getInternalPreferenceManager();
    // Runs only when registerFactory returns normally, so a plug-in whose registration throws
    // leaves its preference models unregistered.
    prefManager.registererPreferenceModels( servFactory.getPreferenceModels() );

  }

    

  public boolean accepts( Class aPlugInType ) {
      try{
	  // Looks the interface up by name on each call, and if the class cannot be loaded nothing is
	  // accepted.
	  Class acceptedType = 
	      Class.forName("com.talrero.caffeine.server.ServerNodeExtension");
	  return acceptedType.isAssignableFrom(  aPlugInType );
      }
      catch(ClassNotFoundException cnfe){
	  cnfe.printStackTrace();
	  return false;
      }
  }

  /**
   * Offers no class list and returns null.
   */
  public ExtensionClassList willAccept() {
      return null;
  }

  public void updatePlugginState(){
  }
      
  public void addPluggin() {
  }

}	/* END Class:ServerNodeExtensionPoint */

package com.talrero.caffeine.extension;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.api.extension.Extension;
import com.talrero.caffeine.api.extension.ExtensionClassList;
import com.talrero.caffeine.api.extension.ExtensionList;

import java.util.Iterator;

/**
 * This class is repsonsible for keeping track of all the loaded plugins and registering any
 * updates with the ApplicationMediator
 */
public class ExtensionRegistrar {
	private static ExtensionRegistrar registrar;
	private ExtensionList extensions;
	
	
	/**
	 * Unlike the receptacle registrar, creation here is synchronized, so only one instance is ever
	 * built.
	 */
	public static synchronized ExtensionRegistrar getInstance(){
		if(getRegistrar()==null)
			setRegistrar(new ExtensionRegistrar());
		return getRegistrar();
	}
	
	
	private ExtensionRegistrar(){
		setExtensions(new ExtensionList());
	}
	
	
	public void register(Extension extension){
		// Duplicates are judged by class name, so a second instance of an already registered class
		// is silently dropped and never broadcast.
		if(isExtensionRegistered(extension))
			return;
		
		getExtensions().add(extension);
		// The extension is stored first and broadcast afterwards, so a receptacle that queries the
		// registrar during accept already sees it.
		notifyExtensionPoints(extension);
	}
	
	
	/**
	 * Called by register(PlugIn) and responsible for notifying the interested receptacles
	 * that a new PlugInInstance has been created or otherwise become available.
	 */
	private void notifyExtensionPoints(Extension extension){
		ExtensionPointRegistrar extensionPointRegistrar=ApplicationMediator.getInstance().getExtensionPointRegistrar();
		extensionPointRegistrar.accept(extension);
	}
	
	
	public void unregisterExtension(Extension extension){
		// The argument is the extension's Class, not the instance; whether this removes anything
		// depends on how ExtensionList.remove compares.
		getExtensions().remove(extension.getClass());
	}
	
	
	public ExtensionList getExtensionList(){
		return getExtensions();
	}
	
	
    /**
     * The name is resolved again on every pass; if it can't be found, each element prints a trace
     * and the empty list is returned.
     */
    public ExtensionList getInstancesOf(String extensionClassname){
        ExtensionList instances = new ExtensionList();

        Iterator iter=getExtensions().iterator();
        while(iter.hasNext()){
            try{
                Extension candidate = (Extension)iter.next();
                // Class.forName uses this class's loader, so plug-in classes visible only to
                // another loader are not found here.
                boolean isInstanceOf=Class.forName(extensionClassname).isAssignableFrom(candidate.getClass());
                if(isInstanceOf)
                    instances.add(candidate);
            }catch(ClassNotFoundException cnfe){
                cnfe.printStackTrace();
            }
        }
        
        return instances;
    }
	
	/*
	 * TODO: implement returning the class of a Class that implements this interface.
	 * rationale is you might query a list of registered plugins for a list of implementations 
	 * of an interface class specified by the argument.  this is useful just as a "which tasks 
	 * implement this task type?" query. 
	 */
	public ExtensionClassList getImplementationsOf(){
		throw new UnsupportedOperationException("not yet implemented");
	}
	
	
	/**
	 * Check if the passed PlugInInstance already exists in the registrar.  Plugins need to be registered
	 * to be accessible as default components and also to be notified.
	 * @return boolean indicating whether the a plugin instance of the same type as that of the passed param
	 * is already existing in the registrar.
	 */
	public boolean isExtensionRegistered(Extension extension){
		/* if we already ref to a Class with that name, then no need for further resolution */
		ExtensionList list=getExtensionList();
		// A null extension is reported as not registered.
		if(list==null||extension==null)
			return false;

		/* there are instances registered so check them out ... */
		Extension[] registeredPlugIns=(Extension[])list.toArray(new Extension[0]);
		// Comparing names rather than Class objects treats same-named classes from different
		// loaders as duplicates.
		String queryClassName=extension.getClass().getName();
		for(int i=0;i<registeredPlugIns.length;i++){
			// getClass never returns null, so this skip never happens.
			if(registeredPlugIns[i].getClass()==null)
				continue;
            
            String className=registeredPlugIns[i].getClass().getName();
            if(queryClassName.equals(className))
                return true;
        }
       
        return false;
	}
	
	
	private static ExtensionRegistrar getRegistrar(){
		return registrar;		
	}
	
	private static void setRegistrar(ExtensionRegistrar singleton){
		registrar=singleton;
	}

	private ExtensionList getExtensions(){
		return extensions;
	}
	
	private void setExtensions(ExtensionList extensions){
		this.extensions=extensions;
	}
    
}

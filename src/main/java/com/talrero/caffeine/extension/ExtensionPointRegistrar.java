package com.talrero.caffeine.extension;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.api.extension.Extension;
import com.talrero.caffeine.api.extension.ExtensionClassList;
import com.talrero.caffeine.api.extension.ExtensionList;
import com.talrero.caffeine.utils.CaffeineUtils;

import java.util.Iterator;

/**
 * This class manages the receptacles and keeps track of all the exposed extension points.
 * If you want to add an extension point to the system, then register it with this class
 * using the register method.
 */
public class ExtensionPointRegistrar {
	/**
	 * The singleton is created lazily without synchronization, so two threads racing on the first
	 * call can build two registrars.
	 */
	private static ExtensionPointRegistrar singleton;
    private ExtensionPointList _receptacles = new ExtensionPointList();
    private ExtensionClassList _allAcceptedPlugins = new ExtensionClassList();
    
	public static ExtensionPointRegistrar getInstance(){
		if(singleton==null)
			singleton=new ExtensionPointRegistrar();
		return singleton;
	}
	
	private ExtensionPointRegistrar() {
	}

	/**
	 * @return boolean indicating if the passed in plug in has any receptacle in the
	 * system which is interested in it or not.
	 */
	public boolean anyReceptaclesThatAccept(Class aPlugIn){
		// A null type is passed straight to each accepts; the abstract preference base returns
		// false for it.
		Iterator iter=_receptacles.iterator();
		while(iter.hasNext())
			if(((ExtensionPoint)iter.next()).accepts(aPlugIn))
				return true;		
			return false;
	}
	
	
	/**
	 * @return All the Receptacles that will accept the passed plug in class.
	 */
	public ExtensionPointList getReceptaclesThatAccept(Class aPlugInType){
		// A fresh list is built each time, so changing it does not affect the registered
		// receptacles.
		ExtensionPointList receptaclesThatAccept=new ExtensionPointList();		
		Iterator iter=_receptacles.iterator();
		while(iter.hasNext()){
			ExtensionPoint r=(ExtensionPoint)iter.next();
			if(r.accepts(aPlugInType))
				receptaclesThatAccept.add(r);			
		}		
		return receptaclesThatAccept;
	}
	
	
	/**
	 * @return a ExtensionPointList containing all the receptacles known by this system.
	 */
	public ExtensionPointList getAllReceptacles(){
		// The live internal list is returned, so callers can add to or remove from the registrar's
		// receptacles directly.
		return _receptacles;
	}
	
	
	/**
	 * Registers this receptacle (which means the system know about this
	 * receptacle and that it will filter PlugIn instances created and try
	 * to add them as plug ins to this receptacle if interested in them.
	 */
	public void register(ExtensionPoint aReceptacle){
		/* add this to the list of receptacles if not already in list */
		if(!_receptacles.contains(aReceptacle))
			_receptacles.add(aReceptacle);
			
		/* make a list of all the classes that this receptacle is interested in so that
		 * we can do a batch transfer of such plug ins to this receptacle.  if willAccept
		 * returns null there is nothing more to do. */
		ExtensionClassList acceptedTypes=aReceptacle.willAccept();
		// A null willAccept leaves the receptacle registered but hands it no existing plug-ins.
		Iterator plugInIter=(acceptedTypes!=null)?acceptedTypes.iterator():null;
		if(plugInIter==null)
			return;

		/* we have a list of PlugIns that this Receptacle is interested in so now get
		 * all objects of this class from the Registrar and connect them ... */
		while(plugInIter.hasNext()){
			// Each accepted type is handled separately, so a plug-in matching two accepted types
			// is passed to accept once for each.
			Class acceptedType=(Class)plugInIter.next();

			/* add the class to our total list unless already there */
			if(!_allAcceptedPlugins.contains(acceptedType)){
				_allAcceptedPlugins.add(acceptedType);
			}

			/* get all the plug ins of this type from the registrar and notify this new
			 * receptacle of the same ... */
			ExtensionRegistrar plugInRegistrar=ApplicationMediator.getInstance().getPlugInRegistrar();
            // The lookup is by class name, and getInstancesOf matches subclasses as well, so a
            // plug-in of a subtype is handed over too.
            ExtensionList plugIns = plugInRegistrar.getInstancesOf(acceptedType.getName());
            Iterator i = plugIns.iterator();
            while(i.hasNext())
                aReceptacle.accept((Extension)i.next());
		}
	}

	
	/**
	 * Unregisters the receptacle so no further plug-in instances are "accept"ed and
	 * connected to this instance.
	 */
	public void unregister(ExtensionPoint aReceptacle)
	{
		/* for each class this receptacle accepts, look through the receptacles that
		 * accept that class and remove the class from our global list of accepted
		 * plug ins. */
		ExtensionClassList classes=getAllAcceptedPlugInsFor(aReceptacle);
		// A null willAccept means there are no classes to look through.
		Iterator iter =(classes!=null)?classes.iterator():null;
		while(iter!=null && iter.hasNext())
		{			
			Class c=(Class)iter.next();
			ExtensionPointList rl=getReceptaclesThatAccept(c);
			Iterator i=rl.iterator();
			boolean otherAccepts=false;
			while(i.hasNext())
				if(i.next()!=aReceptacle){
					otherAccepts=true;
					break;
				}
			// The class is kept in the global list while other registered receptacles
			// still accept it.
			if(!otherAccepts)
				_allAcceptedPlugins.remove(c);
		}
		// The receptacle is removed last, so it is still in the list during the lookups above.
		_receptacles.remove(aReceptacle);			
	}
	
	/**
	 * @return the classes that are accepted in the system by all receptacles registered
	 * with this system.  note that this list can be a superset of the actual plug in instances present
	 * in ExtensionRegistrar because of the behaviour of the accept(PlugIn) call...
	 */
	public ExtensionClassList getAllAcceptedPlugIns(){
		return _allAcceptedPlugins;
	}
	
	
	/**
	 * This just delegates to willAccept, so the result may be null and may be the receptacle's own
	 * list.
	 */
	public static ExtensionClassList getAllAcceptedPlugInsFor(ExtensionPoint aReceptacle){
		return aReceptacle.willAccept();
	}
	
		
	/**
	 * Next method is called each time a new plug in is created and registered.
	 * All we do is re-broadcast this to all receptacles registered so those
	 * that are interested will act on it ...  
	 */
	public void accept(Extension aPlugIn){
		// This throws NullPointerException on a null plug-in before any receptacle sees it.
		StringBuffer debugMsg=new StringBuffer("Registered plug-in ");
		debugMsg.append(aPlugIn.getClass().getName());
		CaffeineUtils.debug(debugMsg.toString());

		Iterator iterator=_receptacles.iterator();
		while(iterator.hasNext()){
			ExtensionPoint receptacle=(ExtensionPoint)iterator.next();
			// Every receptacle is called whatever its accepts says; each one filters for itself.
			receptacle.accept(aPlugIn);
		}		
	}
}

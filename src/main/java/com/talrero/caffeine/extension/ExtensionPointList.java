package com.talrero.caffeine.extension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates a list of ExtensionPoint objects (the current implementation 
 * delegates to a java.util.List.  You could implement the remaining methods in this
 * class if you wanted some specific functionality over and beyond what is provided by
 * the underlying list implementation.
 */
public class ExtensionPointList {
    /**
     * The list allows duplicates and null; callers such as the registrar check contains before
     * adding.
     */
    private List _receptacles = new ArrayList();

	public boolean add(ExtensionPoint aReceptacle){
		return _receptacles.add(aReceptacle);
	}
	
	/**
	 * This takes Object rather than ExtensionPoint, and matching uses equals on the stored
	 * elements.
	 */
	public boolean contains(Object aReceptacle)
	{
		return _receptacles.contains(aReceptacle);
	}
	
	public boolean remove(ExtensionPoint aReceptacle)
	{
        return _receptacles.remove(aReceptacle);
	}
	
	/**
	 * The iterator runs over the live list, so adding or removing while iterating fails.
	 */
	public Iterator iterator(){
		return _receptacles.iterator();
	}

}

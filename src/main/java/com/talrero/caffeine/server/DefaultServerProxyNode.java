/*
 * Tree node for a server. It keeps the ServerProxy it was built with, exposes it under two
 * accessor names, and decides which objects are included through an optional NamespaceFilter. The
 * node cannot be deleted or dragged, but it accepts drops over it and into it.
 */
package com.talrero.caffeine.server;

import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.tree.CaffeineTree;
import com.wm.lang.ns.NamespaceFilter;

public class DefaultServerProxyNode
  extends CaffeineTree.Node
  implements ServerProxyNode, HasServerConnection {
  private ServerProxy gServFacade;
  /**
   * Optional filter; while it is null, applyFilter includes every object.
   */
  private NamespaceFilter gFilter;

  /////////////////////////////////////////////////////////////////////////////
  //
  // Constructor
  //
  /////////////////////////////////////////////////////////////////////////////
  public DefaultServerProxyNode( 
				ServerProxy aServFacade,
				String anIconName
				) {
    // The private constructor stores the proxy first, and then the icon is looked up by name
    // through Icons.
    this(
	 aServFacade
	 );
    setIcon(
	    Icons.getInstance().getIcon( anIconName )
	    );
  }

  private DefaultServerProxyNode( 
				 ServerProxy aServFacade 
				 ) {
    // The proxy is passed to the tree node superclass and also kept in gServFacade for typed
    // access.
    super(
	 aServFacade
	 );
    gServFacade = aServFacade;
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  // ServerProxyNode Interface
  //
  /////////////////////////////////////////////////////////////////////////////

  public ServerProxy getServConnection() { return gServFacade; }
  // HasServerConnection Interface
  public ServerProxy getServFacade() { return getServConnection(); }

  public void setFilter( NamespaceFilter aFilter ) {
    gFilter = aFilter;
  }
  
  public NamespaceFilter getFilter() { return gFilter; }
  
  // Without a filter every node is included
  public boolean applyFilter( Object anObject ) {
    if ( null == gFilter ) { return true; }
    return gFilter.isIncluded( anObject );
  }
  
  /**
   * Server nodes stay in place: they cannot be deleted or dragged, but drops over the node and
   * into it are allowed.
   */
  public boolean canDelete() {
    return false;
  }
  public boolean canDrag() {
    return false;
  }
  public boolean canDragOver() {
    return true;
  }
  public boolean canDrop() {
    return true;
  }
  public boolean canDropInto() {
    return true;
  }

  /////////////////////////////////////////////////////////////////////////////

}   /* END Class:DefaultServerProxyNode */

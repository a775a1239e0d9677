/*
 * Base for preference tree nodes. It holds the PreferenceModel that a node edits and refuses
 * deletion, dragging and dropping, while subclasses supply the view panel and the display name.
 */
package com.talrero.caffeine.pref;

import com.talrero.caffeine.panel.PreferencePanel;
import com.talrero.caffeine.tree.CaffeineTree;

public abstract class AbstractPreferenceNode
	extends CaffeineTree.Node
	implements PreferenceTreeNode {
	private PreferenceModel gModel;
	/////////////////////////////////////////////////////////////////////////////
	//
	// Constructor
	//
	/////////////////////////////////////////////////////////////////////////////
	public AbstractPreferenceNode() {
		// Starts with no model, so getModel returns null until setModel is called with one.
		this(
			(PreferenceModel) null
		);
	}

	public AbstractPreferenceNode( PreferenceModel pm ) {
		super();
		// Goes through setModel, so a subclass override of setModel also sees the model passed to
		// this constructor.
		setModel( pm );
	}
	/////////////////////////////////////////////////////////////////////////////
	//
	// CaffeineTreeNode Interface
	//
	/////////////////////////////////////////////////////////////////////////////
	public abstract PreferencePanel createView();
	public abstract String getName();
	public void setModel( PreferenceModel pm ) {
		gModel = pm;
	}
	public PreferenceModel getModel() {
		return gModel;
	}
	/**
	 * All four of these checks answer false, so preference nodes stay fixed in the tree unless a
	 * subclass overrides them.
	 */
	public boolean canDelete() {
		return false;
	}
	public boolean canDrag() {
		return false;
	}
	public boolean canDrop() {
		return false;
	}
	public boolean canDragOver() {
		return false;
	}

}   /* END Class:AbstractPreferenceNode */

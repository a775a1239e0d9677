package com.talrero.caffeine.menu;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * The declaration of what kind of spec that teh popup menu manager knows how to
 * handle
 */
public interface PopupMenuSpec extends PopupMenuItemSpec
{
	/**
	 * Add menu item to the menu
	 */
	// TODO: change these methods to be imagespec agnostic
	public void add(String menuItemName, String actionName, String iconString);
	/**
	 * The named action is resolved against the invoker when the menu is created.
	 */
	public void add(String menuItemName, String actionName);
	public void add(String menuItemName, Action anAction);
	public void add(String menuItemName, Action anAction, Icon icon);
	public void add(String menuItemName, Action anAction, String iconString);
	
	/**
	 * Add sub menu to menu
	 */
	public void add(String name, PopupMenuSpec menuSpec);
	/**
	 * The sub-menu spec is renamed to name and given iconName before it is stored.
	 */
	public void add(String name, PopupMenuSpec menuSpec, String iconName);
	
	/**
	 * Remove menu item from menu
	 */
	public void remove(String menuItemName);
	
	/**
	 * Insert menu item into menu
	 */
	public void insert(String menuItemName, Action anAction, int position);
	/**
	 * position must be between 0 and getItemCount().
	 */
	public void insert(String menuItemName, PopupMenuSpec menuSpec, int position);
	public void insert(String menuItemName, PopupMenuSpec menuSpec, int position, String iconName);
	
	/**
	 * Adds a separator to the menu
	 *
	 */
	public void addSeparator();
	
	/**
	 * inserts a separator into the menu
	 *
	 */
	public void insertSeparator(int position);
	
	/**
	 * Counts top-level entries, including separators and sub-menus.
	 */
	public int getItemCount();
	
	public Object createPopupMenuItemFor(JComponent anInvoker);
	/**
	 * Builds a top-level popup; createPopupMenuItemFor builds this spec as a nested menu.
	 */
	public Object createPopupMenuFor(JComponent anInvoker);
	
	/**
	 * Used as the label when this spec is shown as a sub-menu.
	 */
	public void setName(String aPopupMenuName);
	public void setIconName(String anIconName);
}

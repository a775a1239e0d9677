package com.talrero.caffeine.menu;

import com.talrero.caffeine.action.ActionList;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.Icons;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

/**
 * A DefaultPopupMenuItemSpec is a A PopupMenuItemSpec that creates a
 * JMenuItem for use in pup menus
 */
public class DefaultPopupMenuItemSpec implements PopupMenuItemSpec
{
	/**
	 * The name (or <b>key</b>) for this PopupMenuItem
	 */
	private String gName = null;

	/**
	 * The value obejct associated with this item (either a String -- the "name"
	 * of the action that this item is associated with -- or an Action object
	 * itself)
	 */
	private Object gValue = null;

	/**
	 * The Icon that is to be used with this PopopuItem
	 */
	private Icon gIcon = null;

	/**
	 * Same as below, but s.t. no icon can be specified; the blank icon is used
	 * 
	 * @param name
	 *            : The "name" that this item will have.
	 * @param value
	 *            : The "value" that this item will be associated with
	 */
	public DefaultPopupMenuItemSpec(String name, Object value)
	{
		// Items built this way always get the blank icon rather than no icon.
		this(name, value, Icons.ICON_BLANK);
	}

	/**
	 * Creates a new DefaultPopupMenuItemSpec who's name is <code>name</code>.
	 * The <code>value</code> gets used to determine what kind of JMenuItem gets
	 * created when <code>createPopupMenuItemFor()</code> is called.
	 * 
	 * @param name
	 *            : The "name" that this item will have.
	 * @param value
	 *            : The "value" that this item will be associated with
	 * @param icon
	 *            : the <code>Icon</code> that is to be assigned to this item
	 */
	public DefaultPopupMenuItemSpec(String name, Object value, Icon icon)
	{
		gName = name;
		gValue = value;
		gIcon = icon;
	}

	/**
	 * The same as the above, but takes an icon name instead of an Icon.
	 * 
	 * @param name
	 *            : The "name" that this item will have.
	 * @param value
	 *            : The "value" that this item will be associated with
	 * @param iconString
	 *            : The name of the Image to retrieve and use as this item's
	 *            icon
	 */
	public DefaultPopupMenuItemSpec(String name, Object value, String iconString)
	{
		gName = name;
		gValue = value;
		// The icon is resolved once, here, not each time the item is created.
		gIcon = Icons.getInstance().getIcon(iconString);
	}

	/**
	 * @return The name or "Key" of this menu item, fulfilling part of the
	 *         interface PopupMenuItemSpec
	 */
	public final String getName()
	{
		return gName;
	}

	/**
	 * Returns a showable String representation of this PopupMenuItemSpec,
	 * built from its name, value and icon.
	 * 
	 * @return A String representation of this PopupMenuItemSpec
	 */
	public String toString()
	{
		return "name: " + gName + "; value: " + gValue + "; gIcon: " + gIcon;
	}

	/**
	 * Creates the JMenuItem and returns it to be displayed in a popup menu.
	 * 
	 * @return The JMenuItem created
	 */
	public Object createPopupMenuItemFor(JComponent invoker)
	{
		JMenuItem menuItem = new JMenuItem();
		menuItem.setText(gName);

		// A null icon leaves the menu item's default (none) in place.
		if(gIcon != null)
			menuItem.setIcon(gIcon);

		// A String value names an action that is looked up among the invoker's actions each time
		// the item is created.
		if(gValue instanceof String)
		{
			// Null when the invoker is neither a text component nor an ActionList, in which case
			// no action is found.
			Action[] actions = getActions(invoker);

			String actionName = (String) gValue;
			Action action = null;
			boolean actionFound = false;
			String currentActionName;
			int i = 0;
			// Stops at the first action whose name matches, so with duplicate names the earliest
			// one wins.
			while(!actionFound && actions != null && i < actions.length)
			{
				currentActionName = (String) actions[i].getValue(Action.NAME);
				if(CaffeineStrings.equals(currentActionName, actionName))
				{
					action = actions[i];
					actionFound = true;
				}
				++i;
			}

			// When no action matched, action is null and the item is added with a null listener
			// and shown disabled.
			menuItem.addActionListener(action);
			// The enabled state is copied once at creation; later changes to the action are not
			// reflected on this item.
			menuItem.setEnabled(action != null && action.isEnabled());
			return menuItem;
		}
		else if(gValue instanceof Action)
		{
			Action action = (Action) gValue;
			menuItem.addActionListener(action);
			menuItem.setEnabled(action.isEnabled());
		}
		else if(gValue instanceof PopupMenuSpec)
		{
		}

		return menuItem;
	}

	/**
	 * Only text components and ActionLists can supply named actions; every other invoker yields
	 * null.
	 */
	private static Action[] getActions(Object anObj)
	{
		if(anObj instanceof JTextComponent)
			return ((JTextComponent) anObj).getActions();
		else if(anObj instanceof ActionList)
			return ((ActionList) anObj).getActions();
		else
			return null;
	}
}

package com.talrero.caffeine.menu;

import com.talrero.caffeine.i18n.Icons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Keeps item specs in display order; each create call builds fresh Swing components from them.
 */
public class DefaultPopupMenuSpec implements PopupMenuSpec
{
	private Vector menuItemSpecs;
	private String gName, gIconName;

	public DefaultPopupMenuSpec()
	{
		initialize();
	}

	private void initialize()
	{
		menuItemSpecs = new Vector();
	}

	/**
	 * Adds the specified menu item to the menu and associates it with the
	 * action named actionName. When the menu item is created, the action is
	 * looked up by name among the actions of the invoker.
	 * 
	 * @param menuItemName
	 *            : The displayable name to use for it on the menu
	 * @param actionName
	 *            : The name of the action that will perform the desired
	 *            function.
	 */
	public void add(String menuItemName, String actionName)
	{
		// Resolving actionName against the invoker is deferred until the menu is created.
		PopupMenuItemSpec menuItemSpec = new DefaultPopupMenuItemSpec(menuItemName, actionName);

		menuItemSpecs.addElement(menuItemSpec);
	}

	public void add(String menuItemName, String actionName, String iconString)
	{
		PopupMenuItemSpec menuItemSpec = new DefaultPopupMenuItemSpec(menuItemName, actionName, iconString);

		menuItemSpecs.addElement(menuItemSpec);
	}

	public void add(String menuItemName, Action anAction)
	{
		PopupMenuItemSpec menuItemSpec = new DefaultPopupMenuItemSpec(menuItemName, anAction);

		menuItemSpecs.addElement(menuItemSpec);
	}

	public void add(String menuItemName, Action anAction, Icon icon)
	{
		PopupMenuItemSpec menuItemSpec = new DefaultPopupMenuItemSpec(menuItemName, anAction, icon);

		menuItemSpecs.addElement(menuItemSpec);
	}

	public void add(String menuItemName, Action anAction, String iconString)
	{
		PopupMenuItemSpec menuItemSpec = new DefaultPopupMenuItemSpec(menuItemName, anAction, iconString);

		menuItemSpecs.addElement(menuItemSpec);
	}

	public void remove(String menuItemName)
	{
		PopupMenuItemSpec menuItemSpec;

		// The Vector is modified while this enumeration walks it, so after a removal the next
		// element can be skipped; two adjacent matching entries may leave one behind.
		Enumeration elements = menuItemSpecs.elements();

		while(elements.hasMoreElements())
		{
			menuItemSpec = (PopupMenuItemSpec) elements.nextElement();

			Collator coll = Collator.getInstance();

			// Matching uses the default locale's collator, so names that collate equal count as
			// the same even if their characters differ.
			if(coll.compare(menuItemSpec.getName(), menuItemName) == 0)
			{
				menuItemSpecs.removeElement(menuItemSpec);
			}
		}
	}

	public void insert(String menuItemName, String actionName, int position)
	{
		PopupMenuItemSpec menuItemSpec = new DefaultPopupMenuItemSpec(menuItemName, actionName);

		// position must be between 0 and the current item count or insertElementAt throws.
		menuItemSpecs.insertElementAt(menuItemSpec, position);
	}

	public void insert(String menuItemName, Action anAction, int position)
	{
		PopupMenuItemSpec menuItemSpec = new DefaultPopupMenuItemSpec(menuItemName, anAction);

		menuItemSpecs.insertElementAt(menuItemSpec, position);
	}

	public void insert(String menuItemName, Action anAction, Icon anIcon, int position)
	{
		PopupMenuItemSpec menuItemSpec = new DefaultPopupMenuItemSpec(menuItemName, anAction, anIcon);

		menuItemSpecs.insertElementAt(menuItemSpec, position);
	}

	public void insert(String menuItemName, PopupMenuSpec menuSpec, int position)
	{
		insert(menuItemName, menuSpec, position, Icons.ICON_BLANK);
	}

	public void insert(String menuItemName, PopupMenuSpec menuSpec, int position, String iconName)
	{
		// The given sub-menu spec object is renamed and stored itself, so the caller's instance is
		// changed and shared.
		menuSpec.setName(menuItemName);
		menuSpec.setIconName(iconName);

		menuItemSpecs.insertElementAt(menuSpec, position);
	}

	public void addSeparator()
	{
		PopupMenuItemSpec menuItemSpec = new PopupSeparatorSpec();

		menuItemSpecs.addElement(menuItemSpec);
	}

	public void insertSeparator(int position)
	{
		PopupMenuItemSpec menuItemSpec = new PopupSeparatorSpec();

		menuItemSpecs.insertElementAt(menuItemSpec, position);
	}

	public Enumeration elements()
	{
		return menuItemSpecs.elements();
	}

	/**
	 * hasMoreElements throws if called before gArray has been set, since it starts as null.
	 */
	public static class ArrayEnumeration implements Enumeration
	{
		private Object[] gArray;
		private int gCursor;

		public ArrayEnumeration()
		{
			gArray = null;
			gCursor = 0;
		}

		public final boolean hasMoreElements()
		{
			return gCursor < gArray.length;
		}

		public final Object nextElement()
		{
			Object currentObject = gArray[gCursor];
			gCursor++;
			return currentObject;
		}
	};

	/**
	 * Creates the JMenu and returns it
	 * 
	 * @param: invoker: the JComponent that created this PopupSpec; it is
	 *         passed on to the items so they can be enabled/disabled based
	 *         on the state of the invoker.
	 */
	public Object createPopupMenuItemFor(JComponent invoker)
	{
		String name = getName();
		JMenu menu = new JMenu(name);

		// A null icon name is passed straight to the icon lookup when none was ever set.
		menu.setIcon(Icons.getInstance().getIcon(getIconName()));

		Enumeration menuItemSpecs = elements();
		while(menuItemSpecs.hasMoreElements())
		{
			PopupMenuItemSpec menuItemSpec = (PopupMenuItemSpec) menuItemSpecs.nextElement();

			// Each item spec returns an Object; it must be a JComponent or this cast fails.
			JComponent menuItem = (JComponent) menuItemSpec.createPopupMenuItemFor(invoker);

			menu.add(menuItem);
		}

		return menu;
	}

	public Object createPopupMenuFor(JComponent invoker)
	{
		// The top-level popup is a WindowsPopupMenu so it gets repositioned to stay on screen.
		JPopupMenu popupMenu = new WindowsPopupMenu();

		Enumeration menuItemSpecs = elements();
		while(menuItemSpecs.hasMoreElements())
		{
			PopupMenuItemSpec menuItemSpec = (PopupMenuItemSpec) menuItemSpecs.nextElement();

			JComponent menuItem = (JComponent) menuItemSpec.createPopupMenuItemFor(invoker);

			popupMenu.add(menuItem);
		}

		return popupMenu;
	}

	public String getName()
	{
		return gName;
	}

	/**
	 * @see #getName()
	 */
	public void setName(String name)
	{
		gName = name;
	}

	public String getIconName()
	{
		return gIconName;
	}

	/**
	 * @see #getIconName()
	 */
	public void setIconName(String iconName)
	{
		gIconName = iconName;
	}

	public void add(String name, PopupMenuSpec menuSpec)
	{
		add(name, menuSpec, Icons.ICON_BLANK);
	}

	public void add(String name, PopupMenuSpec menuSpec, String iconName)
	{
		menuSpec.setName(name);
		menuSpec.setIconName(iconName);

		menuItemSpecs.addElement(menuSpec);
	}

	public int getItemCount()
	{
		return menuItemSpecs.size();
	}

	/**
	 * A popup menu that takes into consideration the taskbar, so for
	 * those cases where a popup menu (position relative to its invoker) would
	 * be hidden behind the taskbar, the popup gets re-positioned a not-hidden
	 * or cut place in the screen.
	 */
	public static class WindowsPopupMenu extends JPopupMenu
	{
		/**
		 * Again, there really ought to be some way to derive this programically
		 */
		public static final int TASKBAR_HEIGHT = 30;

		/**
		 * The main point here is to shift the upper-left coord of the popup
		 * that gets determied and finally drawn up if it determines that it
		 * intrudes the taskbar, & the same goes for the very screen too.
		 */
		public void show(Component invoker, int x, int y)
		{
			// if there is no taskbar, then the math should work out okay
			// anyway w/o any need for special cases (theoretically...)
			Point p = getPopupMenuOrigin(invoker, x, y);

			super.show(invoker, p.x, p.y);
		}

		/**
		 * Package private just to facilitate testability
		 */
		Point getPopupMenuOrigin(Component invoker, int x, int y)
		{
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension menuSize = getSize();

			// A menu never shown has zero size, so the preferred size is used to estimate its
			// extent.
			if(menuSize.width == 0)
			{
				menuSize = getPreferredSize();
			}

			Point menuLocation = new Point(x, y);

			// Overflow is measured in screen coordinates, but the shift is applied to the
			// invoker-relative x and y.
			SwingUtilities.convertPointToScreen(menuLocation, invoker);

			int menuRightX = menuLocation.x + menuSize.width;
			int menuBottomY = menuLocation.y + menuSize.height;

			int adjustedX = x;

			// Only right and bottom overflow are corrected; a menu hanging off the left or top
			// stays put. Example: screen 1024 wide, menu right edge at 1100, so x moves left by
			// 76.
			if(menuRightX > screenSize.width)
			{
				int xAdjustment = menuRightX - screenSize.width;
				adjustedX = x - xAdjustment;
			}

			// Example: a 768-high screen gives a usable bottom of 738, so a menu ending at 800
			// moves up by 62.
			int adjustedScreenSizeHeight = screenSize.height - TASKBAR_HEIGHT;

			int adjustedY = y;

			if(menuBottomY > adjustedScreenSizeHeight)
			{
				int yAdjustment = menuBottomY - adjustedScreenSizeHeight;

				adjustedY = y - yAdjustment;
			}

			return new Point(adjustedX, adjustedY);
		}

		/**
		 * When the menu is hidden, repaints the top-level container of the
		 * invoker and releases the invoker.
		 */
		public void setVisible(boolean state)
		{
			super.setVisible(state);

			if(!state)
			{
				// Assumes the invoker is a JComponent; any other component throws a
				// ClassCastException here.
				JComponent component = (JComponent) getInvoker();

				if(component == null)
					return;

				Container container = component.getParent();

				// Walks up to the top-level container, the one with no parent.
				for(; container != null; container = container.getParent())
				{
					if(container.getParent() == null)
						break;
				}

				if(container != null)
				{
					container.repaint();
				}
				// Clearing the invoker drops the reference to it once the menu is hidden.
				setInvoker(null);
			}
		}
	}
}

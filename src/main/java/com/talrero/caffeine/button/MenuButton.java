package com.talrero.caffeine.button;

import com.talrero.caffeine.i18n.Icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

/**
 * MenuButton is equivalent to a regular JButton except that it has a
 * JPopupMenu, and has a caret on its right hand side.
 * 
 */
public class MenuButton extends JButton implements ActionListener {
	/**
	 * LazyPopupMenuInitializer defines the interface to lazy-initialize the
	 * contents of the popup menu, just right before it is displayed.
	 * 
	 */
	public static interface LazyPopupMenuInitializer {
		/**
		 * Called each time the button is clicked; its result replaces the current popup, and a
		 * null result leaves the previous popup in place.
		 */
		public JPopupMenu getLazyPopupMenu();
	};

    private JPopupMenu popupMenu;
    private Icon arrowIcon;
    private ActionListener menuItemListener;
    private JButton alternateInvoker;
    private LazyPopupMenuInitializer lazyInitializer;

    /**
     * Constructor
     * 
     * @param imageFile
     *            The name of the image to show
     * @param toolTipText
     *            Optional text to appear as a tool tip
     * @param popup
     *            The popup menu
     */
    public MenuButton(String imageFile, String toolTipText, JPopupMenu popup) {
        // The icon is looked up by name; a null result takes the no-icon path in init, giving
        // narrow side margins and the caret painted as the main icon.
        this(Icons.getInstance().getIcon(imageFile), toolTipText, popup);
    }

    /**
     * Constructor
     * 
     * @param imageFile
     *            The name of the image to show
     * @param toolTipText
     *            Optional text to appear as a tool tip
     */
    MenuButton(String imageFile, String toolTipText) {
        this(imageFile, toolTipText, null);
    }

    /**
     * Constructor
     * 
     * @param image
     *            The image to show
     * @param toolTipText
     *            Optional text to appear as a tool tip
     * @param popup
     *            The popup menu
     */
    MenuButton(ImageIcon image, String toolTipText, JPopupMenu popup) {
        super(image);
        init(toolTipText);

        // init has already installed an empty default popup, so a null argument leaves that empty
        // menu rather than no menu.
        if (popup != null) {
            setPopupMenu(popup);
        }
    }

    /**
     * Initializer
     */
    private void init(String toolTipText) {
        if (getIcon() == null) {
            // With no icon the caret becomes the button icon, so side margins shrink; otherwise
            // the 15-pixel right margin leaves room for the caret painted over the right edge.
            setMargin(new Insets(1, -1, 1, -1));
        } else {
            setMargin(new Insets(1, 2, 1, 15));
        }

        Icon arrowIcon = Icons.getInstance().getIcon(Icons.ICON_PULLDOWNARROW);
        setArrowIcon(arrowIcon);
        setToolTipText(toolTipText);

        addActionListener(this);
        // The button starts disabled; callers must enable it before a click can show the popup.
        setEnabled(false);
        
        // create a default popup menu
        setPopupMenu(new JPopupMenu());

        /*
         * This listener is added to each submenu item of the popup menu. It is
         * used to delegate an action event
         */
        setMenuItemListener(new ActionListener() {
            // A chosen item is relayed as an action on this button, and then the popup is hidden.
            public void actionPerformed(ActionEvent e) {
                relayActionPerformed(e);
                getPopupMenu().setVisible(false);
            }
        });
    }

    /**
     * Sets a new JPopupMenu. A null menu is ignored.
     * 
     * @param popupMenu
     *            The new JPopupMenu.
     */
    public void setPopupMenu(JPopupMenu popupMenu) {
        if (popupMenu == null) {
            return;
        }

        this.popupMenu = popupMenu;
        // The listener is added each time a menu is set; setting the same menu again keeps a
        // single registration per item.
        addListenerToSubmenuItems();
    }

    /**
     * Adds a listener to every submenu item in the popup menu.
     */
    private void addListenerToSubmenuItems() {
        MenuElement[] menuElements = getPopupMenu().getSubElements();

        for (int i = 0; i < menuElements.length; i++) {
            Object menuItem = menuElements[i];

            // Only one level of JMenu is walked; items nested deeper get no listener.
            if (menuItem instanceof JMenu) {
                JMenu submenu = (JMenu) menuItem;
                Component[] submenuItems = submenu.getMenuComponents();

                for (int j = 0; j < submenuItems.length; j++) {
                    if (submenuItems[j] instanceof JMenuItem) {
                        JMenuItem submenuItem = (JMenuItem) submenuItems[j];
                        submenuItem.removeActionListener(getMenuItemListener());
                        submenuItem.addActionListener(getMenuItemListener());
                    }
                }

            } else if (menuItem instanceof JMenuItem) {
                ((JMenuItem) menuItem).removeActionListener(getMenuItemListener());
                ((JMenuItem) menuItem).addActionListener(getMenuItemListener());

            }
        }
    }

    /**
     * Sets the arrowIcon attribute, which is the caret image
     */
    public void setArrowIcon(Icon theArrowIcon) {
        arrowIcon = theArrowIcon;
    }

    /**
     * Gets the arrowIcon attribute
     * 
     * @return The arrowIcon attribute
     */
    protected Icon getArrowIcon() {
        return arrowIcon;
    }

    /**
     * Removes the menu item listener from the top-level items of the popup
     * menu.
     */
    public void removeListener() {
        if (getPopupMenu() == null) {
            return;
        }

        // Every top-level element is cast to JMenuItem, and items inside a JMenu are not reached.
        MenuElement[] menuElements = getPopupMenu().getSubElements();
        for (int i = 0; i < menuElements.length; i++) {
            ((JMenuItem) menuElements[i]).removeActionListener(getMenuItemListener());
        }
    }

    /**
     * Handles the ActionEvent if this button is clicked. Shows the popup menu
     * when this button is the source. Actual actions are handled in the
     * ActionListener of each menu item.
     * 
     * @param e
     *            The ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // The relayed item events also reach this listener, but their source is the menu item, so
        // they never reopen the popup.
        if (source == this) {
        	// show popup upon actionPerformed()
        	lazyInitializePopup();
            showPopup();
        }
    }

    /**
     * Calls the lazy-initializer to initialize the popup menu, if any is
     * present
     */
    private void lazyInitializePopup() {
        if (lazyInitializer == null) {
            return;
        }
        // The popup is rebuilt just before every showing, so the initializer may return a new menu
        // on each call.
        setPopupMenu(lazyInitializer.getLazyPopupMenu());
    }

    /**
     * Registers an lazy initializer for the popup menu. This feature comes in
     * handy when the popup menu depends on other parts of the user interface
     * and apparently cannot be predetermined or initialized beforehand.
     * 
     * @param lazyInitializer
     *            The lazy initializer
     */
    public void setLazyInitializer(LazyPopupMenuInitializer lazyInitializer) {
        this.lazyInitializer = lazyInitializer;
    }

    /*
     * Relay action performed to the ActionListeners of this MenuButton, so
     * that selecting a menu item delivers the item's action event to them.
     */
    private void relayActionPerformed(ActionEvent e) {
        ActionListener[] listeners = getActionListeners();
        for (int i = listeners.length - 1; i >= 0; i--) {
            listeners[i].actionPerformed(e);
        }
    }

    /**
     * Sets another button to be used as the invoker of the JPopupMenu, so
     * that the menu is positioned relative to that button instead of this
     * MenuButton.
     * 
     * @param aButton
     *            The other button to invoke the JPopupMenu
     */
    public void setAlternatePopupInvoker(JButton aButton) {
        alternateInvoker = aButton;
    }

    /*
     * Get the alternate JButton that will invoke the JPopupMenu. This defaults
     * to the MenuButton itself if this method returns null.
     */
    public JButton getAlternatePopupInvoker() {
        return alternateInvoker;
    }

    /**
     * Shows the popup menu below the invoker.
     */
    private void showPopup() {
        Rectangle buttonRect = getBounds();
        // The offset uses this button's height even when another button is the invoker, so the
        // menu opens one MenuButton height below that button's top.
        JButton invoker = (getAlternatePopupInvoker() != null) ? getAlternatePopupInvoker() : this;
        getPopupMenu().show(invoker, 0, buttonRect.height);
    }

    /**
     * Paints the arrow icon if appropriate.
     */
    @Override
    public void paintComponent(Graphics g) {
        // The bounds are read before painting because painting can change the icon.
        Rectangle buttonRect = getBounds();
        super.paintComponent(g);

        if (getArrowIcon() == null)
            return;

        if (isPaintSecondImageRequired()) {
            // The caret is placed 4 pixels from the right edge; for example a 40-pixel-wide button
            // with an 8-pixel caret puts it at x = 28.
            int x = buttonRect.width - getArrowIcon().getIconWidth() - 4;
            int y = (buttonRect.height - getArrowIcon().getIconHeight()) / 2;
            getArrowIcon().paintIcon(this, g, x, y);
        } else {
            // With no main icon, the caret itself becomes the button icon; from then on
            // isPaintSecondImageRequired is false, and no second caret is drawn.
            setIcon(getArrowIcon());
        }
    }

    /**
     * Checks if an arrowIcon needs to be painted
     * 
     * @return Paints arrowIcon if returns TRUE
     */
    private boolean isPaintSecondImageRequired() {
        // Compared by reference, so the caret installed as the main icon is not drawn a second
        // time.
        return (getIcon() != null) && (getIcon() != getArrowIcon());
    }

    /**
     * Testing harness for the MenuButton.
     * 
     * @param args
     * 
     */
    public static void main(String[] args) {
        try {
            JFrame frame = new JFrame("Test MenuButton");
            MenuButton button = new MenuButton(Icons.ICON_STRING, null);
            
            button.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent e)
                {
                }
            });

            JPopupMenu gPopupMenu = new JPopupMenu();

            JMenuItem item1 = new JMenuItem("Flow1",
                    Icons.getInstance().getIcon(Icons.ICON_STRING));
            gPopupMenu.add(item1);

            JMenuItem item2 = new JMenuItem("Flow2",
                    Icons.getInstance().getIcon(Icons.ICON_STRING));
            gPopupMenu.add(item2);

            JMenuItem item31 = new JMenuItem("Flow3",
                    Icons.getInstance().getIcon(Icons.ICON_STRING));
            gPopupMenu.add(item31);

            gPopupMenu.pack();
            button.setPopupMenu(gPopupMenu);
            button.setEnabled(true);

            frame.getContentPane().add("North", button);
            frame.pack();
            frame.setSize(30, 200);
            frame.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Gets the popupMenu attribute of the MenuButton object
     * 
     * @return The popupMenu value
     */
    protected JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /**
     * Gets the menuItemListener attribute of the MenuButton object
     * 
     * @return The menuItemListener value
     */
    protected ActionListener getMenuItemListener() {
        return menuItemListener;
    }

    /**
     * Sets the menuItemListener attribute of the MenuButton object
     * 
     * @param menuItemListener
     *            The new menuItemListener value
     */
    protected void setMenuItemListener(ActionListener menuItemListener) {
        this.menuItemListener = menuItemListener;
    }
}

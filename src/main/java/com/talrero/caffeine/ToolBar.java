package com.talrero.caffeine;

import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.button.MenuButton;
import com.talrero.caffeine.button.RolloverButton;
import com.talrero.caffeine.button.RolloverMenuButton;
import com.talrero.caffeine.utils.NotFourSidedLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class ToolBar extends JToolBar {
	
	///////////////////////////////////////////////////////////////////////////////////
	// 						Instance Variables
	///////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * ActionCoordinator handling toolbar actions.
	 */
	protected ActionCoordinator gToolbarCoordinator;

	/**
	 * The registration status.
	 */
	private boolean gRegistered = false;
	
	////////////////////////////////////////////////////////////////////////////////////
	//										Constructors
	////////////////////////////////////////////////////////////////////////////////////
	
	public ToolBar() {
		// The toolbar is fixed in place and cannot be dragged out into its own window.
		setFloatable(false);
		setBorder(createToolBarBorder());
		setBorderPainted(true);
		gToolbarCoordinator = new ActionCoordinator();
	}

	////////////////////////////////////////////////////////////////////////////////////
	//										Public Methods
	////////////////////////////////////////////////////////////////////////////////////
	
	private Border createToolBarBorder() {
		// The gray one-pixel line forms the outer edge, and the empty border adds 1 pixel top and
		// bottom and 2 pixels left and right of padding inside it.
		Border b = new NotFourSidedLineBorder(Color.GRAY, 1);
        b = new CompoundBorder(b, new EmptyBorder(new Insets(1, 2, 1, 2)));
        return b;
	}
	
	/**
	 * Add a rollover button to the toolbar.
	 * @param icon the image name of the button.
	 * @param actionHandlerName the name of the handler for this button, also used as its action command
	 * @param tooltip the tool tip of the button
	 * @return the rollover button
	 */
	 public RolloverButton addRolloverButton(String icon, String actionHandlerName, String tooltip) {
		// The coordinator creates the button, and the handler name doubles as the action command,
		// which findComponentByAction later matches on.
		RolloverButton btn = gToolbarCoordinator.addRolloverButton(icon, actionHandlerName, tooltip);
		btn.setActionCommand(actionHandlerName);
		add(btn);
		return btn;
	}

	/**
	 * Add a rollover button to a panel.
	 * @param icon the name of the file representing the icon for the button.
	 * @param actionHandlerName the name of the handler for this button, also used as its action command.
	 * @param tooltip the tool tip of the button.
	 * @param panel the panel to which the button is added.
	 * @return <code>RolloverButton</code> the created roll over button
	 */
	 public RolloverButton addRolloverButton(String icon, String actionHandlerName, String tooltip, JPanel panel) {
		RolloverButton btn = gToolbarCoordinator.addRolloverButton(icon, actionHandlerName, tooltip);
		btn.setActionCommand(actionHandlerName);
		// addTo applies the toolbar's margin rule, but the button goes into the given panel, not
		// into the toolbar.
		addTo(btn, panel);
		return btn;
	}

	/**
	 * Add a rollover button to the toolbar.
	 * @param icon the image icon of the button
	 * @param actionHandlerName the name of the handler for this button, also used as its action command
	 * @param tooltip the tool tip of the button
	 * @return the rollover button
	 */
	 public RolloverButton addRolloverButton(ImageIcon icon, String actionHandlerName, String tooltip) {
		RolloverButton btn = gToolbarCoordinator.addRolloverButton(icon, actionHandlerName, tooltip);
		btn.setActionCommand(actionHandlerName);
		add(btn);
		return btn;
	}

	/**
	 * Add a rollover menu button to the tool bar.
	 * @param icon the name of the image used as the icon for the rollover menu button. 
	 * @param actionHandlerName the name of the handler for this button, also used as its action command
	 * @param toolTip the tool tip of the button.
	 * @param menu the pop up menu of the button.
	 * @return the button created
	 */
	public RolloverMenuButton addRolloverMenuButton(String icon, String actionHandlerName, String toolTip, JPopupMenu menu) {
		RolloverMenuButton btn = gToolbarCoordinator.addRolloverMenuButton(icon, actionHandlerName, toolTip, menu);
		btn.setActionCommand(actionHandlerName);
		add(btn);
		return btn;
	}
	
	/**
	 * Add a rollover menu button without a pop up menu to a panel.
	 * @param icon the name of the image used as the icon for the rollover menu button. 
	 * @param actionHandlerName the name of the handler for this button, also used as its action command
	 * @param toolTip the tool tip of the button.
	 * @param panel the panel to which the button is added.
	 * @return the button created
	 */
	public RolloverMenuButton addRolloverMenuButtonTo(String icon, String actionHandlerName, String toolTip, JPanel panel) {
		// Passing a null menu gives a menu button with no popup attached.
		RolloverMenuButton btn = gToolbarCoordinator.addRolloverMenuButton(icon, actionHandlerName, toolTip, null);
		btn.setActionCommand(actionHandlerName);
		addTo(btn, panel);
		return btn;
	}
	
	/**
	 * Add a rollover menu button without a pop up menu to the tool bar.
	 * @param icon the name of the image used as the icon for the rollover menu button. 
	 * @param actionHandlerName the name of the handler for this button, also used as its action command
	 * @param toolTip the tool tip of the button.
	 * @return the button created
	 */
	public RolloverMenuButton addRolloverMenuButton(String icon, String actionHandlerName, String toolTip) {
		return addRolloverMenuButton(icon, actionHandlerName, toolTip, null);
	}

	/**
	 * Create a toggle button for the tool bar. The button is not added to the tool bar.
	 * @param icon the name of the image used as the icon for the toggle button.
	 * @param action the action name, also used as the action command of the button.
	 * @param toolTip the tool tip of the button.
	 * @return the button created
	 */
	public AbstractButton addToggleButton(String icon, String action, String toolTip) {
		// Unlike the other add methods, this one never places the button in a container, so the
		// caller must add it. The margin is set here because add would not run.
		AbstractButton btn = gToolbarCoordinator.addToggleButton(icon, action, toolTip);
		btn.setActionCommand(action);
		btn.setMargin(new Insets(1, 2, 1, 2));
		return btn;
	}
	
	/**
	 * Each call returns a new 1x20 gray panel, because a Swing component can have only one parent.
	 * The fixed minimum, preferred and maximum sizes stop layouts from stretching it.
	 */
	private static JPanel getLine() {
		JPanel vertical_line = new JPanel();
  		Dimension d = new Dimension(1, 20);
  		vertical_line.setBackground(Color.GRAY);
        vertical_line.setPreferredSize(d);
        vertical_line.setMinimumSize(d);
        vertical_line.setMaximumSize(d);
        vertical_line.setAlignmentX(0.5f);
        vertical_line.setAlignmentY(0.5f);
        return vertical_line;
	}
	
	/**
	 * Add a separator to the toolbar
	 */
	public void addSeparator() {
		// The visible line is followed by a 1x20 standard separator, so each separator takes two
		// child components.
		add(getLine());
		addSeparator(new Dimension(1, 20));
	}
	
	/**
	 * Get the action coordinator for this tool bar.
	 * @return ActionCoordinator
	 */
	public ActionCoordinator getActionCoordinator() {
		return gToolbarCoordinator;
	}

	/**
	 * Method isRegistered.
	 * @return boolean
	 */
	public boolean isRegistered() {
		return gRegistered;
	}

	/**
	 * Method setRegistered.
	 * @param flag
	 */
	public void setRegistered(boolean flag) {
		gRegistered = flag;
	}

	/**
	 * Find a button in the toolbar based on its action
	 * 
	 * @param action
	 * @return Component
	 */
	public Component getComponentByAction(String action) {
		return findComponentByAction(this, action);		
	}
	
	/**
	 * Find a button in the toolbar based on its key action name starting at container.
	 * 
	 * @param container
	 * @param action
	 * @return the found button, or null
	 */
	private Component findComponentByAction(Container container, String action) {
		
		// This is a depth-first search that returns the first JButton whose action command equals
		// the action, or null if none matches. Other button types, such as toggle buttons, are not
		// checked.
		Component[] comp = container.getComponents(); 
		Component foundComponent = null;
 		for (int i = 0; i < comp.length; i++){
			Component sub = comp[i];
			if (sub instanceof JButton) {
				// A JButton with a null action command would throw here.
				if (((JButton)sub).getActionCommand().equals(action)) {
					foundComponent = sub;
					break;
				}
			}
			else
			if (sub instanceof Container) {
				Component found = findComponentByAction((Container)sub, action);
				if (found != null) {
					return found;
				}
			}
		}
		return foundComponent;
	}
	
	/**
	 * Every button except a menu button gets the compact 1,2,1,2 margin, so buttons added directly
	 * match those created through the add methods.
	 */
	public Component add(Component btn) {
		if (btn instanceof AbstractButton) {
			if (!(btn instanceof MenuButton)) { // menu buttons keep their own margin
				((AbstractButton)btn).setMargin(new Insets(1, 2, 1, 2));
			}
		}
		super.add(btn);
		return btn;
	}
	
	public Component addTo(Component btn, JPanel panel) {
		if (btn instanceof AbstractButton) {
			if (!(btn instanceof MenuButton)) { // menu buttons keep their own margin
				((AbstractButton)btn).setMargin(new Insets(1, 2, 1, 2));
			}
		}
		panel.add(btn);
		return btn;
	}

	
	public void addSeparatorTo(JPanel panel) {
		panel.add(getLine());
		// This mirrors addSeparator for a panel, so the panel also receives a line followed by a
		// vertical 1x20 separator.
		Separator separator = new Separator(new Dimension(1, 20));
 	    separator.setOrientation(JSeparator.VERTICAL);
	    panel.add(separator);
	}
}

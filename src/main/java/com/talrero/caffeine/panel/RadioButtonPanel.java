package com.talrero.caffeine.panel;

import com.talrero.caffeine.action.ActionCoordinator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.Collator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * This panel groups a list of <code>AbstractButton</code> objects to make them act like
 * radio buttons.  One and only one button in the group is ever checked or active.  The
 * panel provides two ways of accomplishing this behavior.  The preferred method is for
 * you to add created buttons using the addButton() method.  The second method is for you to
 * provide an array of strings to becomes button labels and let the panel create the buttons
 * for you.  To set the active button, the panel uses the setData() method.  The name of the
 * button whose state should be changed to 'selected' should be passed to the panel via the
 * setData() method.  The getData() method returns the name of the active button.
 *
 */
@SuppressWarnings("unchecked")
public class RadioButtonPanel extends DefaultPanel {

    /**
     * The <code>ButtonGroup</code> is used to store and maintain the state of the
     * radio buttons.
     */
    private ButtonGroup group = new ButtonGroup();

    /**
     * The <code>List</code> is used to verify or obtain an add order of the radio
     * buttons.
     */
    private List buttons = new LinkedList();

    /**
     * Constructs a default vertical <code>RadioButtonPanel</code> object.
     */
    public RadioButtonPanel() {
        // With no argument the buttons are stacked vertically.
        this(BoxLayout.Y_AXIS);
    }

    /**
     * Constructs a <code>RadioButtonPanel</code> object, using the layout specified
     * by the <code>layout</code> parameter.
     *
     * @param layout    Any one of the valid <code>BoxLayout</code> properties used to specify
     *                  the radio button alignment.
     */
    public RadioButtonPanel(int layout) {
        // The value must be a BoxLayout axis constant, such as X_AXIS or Y_AXIS.
        setLayout(new BoxLayout(this, layout));
        setBorder(new EmptyBorder(3, 3, 3, 3));
    }

    /**
     * This method adds a radio button component to the panel.
     *
     * @param button    The <code>AbstractButton</code> class or derivative
     *                  this is to be appended to this panel to make a group.
     */
    public void addButton(AbstractButton button) {
        addButton(button, null);
    }

    /**
     * This method adds a radio button component to the panel.
     *
     * @param button    The <code>AbstractButton</code> class or derivative
     *                           this is to be appended to this panel to make a group.
     * @param icon      The <code>ImageIcon</code> for which to display for this button.
     */
    private void addButton(AbstractButton button, ImageIcon icon) {

        if (icon != null) {
            JPanel panel = new JPanel(new BorderLayout());
            JLabel iconLabel = new JLabel(icon);

            iconLabel.setBorder(new EmptyBorder(0, 0, 0, 4));

            panel.add(iconLabel, BorderLayout.WEST);
            panel.add(button, BorderLayout.CENTER);

            add(panel);
        } else {
            add(button);
        }

        group.add(button);
        // The list keeps the order buttons were added in, which the arrow keys follow; the group
        // keeps no order.
        buttons.add(button);

        //make sure tab forward focus events go to arrow navigation behavior
        button.setRequestFocusEnabled(true);

        //attempt to provide arrow key behavior
        button.addKeyListener(new KeyListener() {
            //Invoked when a key is pressed.
            public void keyPressed(KeyEvent aKeyEvent) {
                //Invoked when the user presses the up arrow key.
                if (aKeyEvent.getKeyCode() == KeyEvent.VK_UP) {
                    // The index is looked up on each key press, so buttons removed later leave no
                    // stale positions.
                    int buttonIndex = buttons.indexOf(button);
                    int previousButtonIndex = buttonIndex - 1;

                    // do nothing
                    if(previousButtonIndex < 0) return;

                    AbstractButton previousButton = (AbstractButton)buttons.get(previousButtonIndex);
                    
                    //shift focus
                    previousButton.requestFocus();
                    //change selection
                    previousButton.doClick();
                } else if (aKeyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
                    int buttonIndex = buttons.indexOf(button);
                    int nextButtonIndex = buttonIndex + 1;

                    // do nothing
                    if(nextButtonIndex >= buttons.size()) return;
                    
                    AbstractButton nextButton = (AbstractButton)buttons.get(nextButtonIndex);

                    //shift focus
                    nextButton.requestFocus();
                    //change selection
                    nextButton.doClick();
                }
            }
            //Invoked when a key is released.
            public void keyReleased(KeyEvent aKeyEvent) {}
            //Invoked when a key is typed.
            public void keyTyped(KeyEvent aKeyEvent) {}
        });
    }

    /**
     * This method adds a radio button component to the panel, optionally
     * followed by a side button.
     *
     * @param button    The <code>AbstractButton</code> class or derivative
     *                  this is to be appended to this panel to make a group.
     */
    public void addRadioButtonWithButton( AbstractButton button, AbstractButton aSideButton ) {
        // Aligning to x 0 keeps rows with and without side buttons lined up on the left edge.
        button.setAlignmentX(0.0f);

        if (aSideButton != null) {
            // The side button is not put in the group, so it never takes part in radio selection.
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)); //force left and no gaps
            panel.setAlignmentX(0.0f);

            panel.add(button);
            panel.add(aSideButton);

            add(panel);
        } else {
            add(button);
        }

        // These buttons are not added to the list, so the arrow keys do not reach them and they
        // get no key listener.
        group.add(button);

        //make sure tab forward focus events go to arrow navigation behavior
        button.setRequestFocusEnabled(true);
    }

    /**
     * Sets the active radio button of this panel.
     *
     * @param data  A <code>String</code> object representing the name of the button
     *              whose state should be activated.
     */
    @Override
    public void setData( Object data ) {

        if ( data == null ) {
            return ;
        }

        // Matches the button's visible text, so the plugin suffix is dropped from the name first.
        String name = (String)data;
        if (name.endsWith("$_plugin")) name = name.substring(0, name.length() - "$_plugin".length());
        AbstractButton matchingButton = getButtonFromName(name);

        // A name with no matching button gives null, and calling getModel on it then throws
        // NullPointerException.
        group.setSelected(matchingButton.getModel(), true);
    }

    /**
     * Despite the name, this method does not automatically layout the panel using the provided param
     * settings.  It affords a way to add a set of buttons to the panel.  For each button added, it
     * will create a new <code>JRadioButton</code> object that has the same name as the string in
     * the array.
     *
     * @param panelData    A <code>String[]</code> object representing the names of the buttons
     *                     which need to be created.
     */
    public void setForm( String[] panelData) { setForm(panelData, null); }

    public void setForm( String[] panelData, ImageIcon[] images ) {

        // A null or empty array adds nothing and selects nothing.
        if( panelData == null || panelData.length < 1 ) return;

        for ( int i=0; i<panelData.length; i++ ) {
            String name = panelData[i];
            String actionCmd = "";

            // A name ending in the plugin suffix is shown without it, and the full name is kept as
            // the action command. For example, "Foo$_plugin" shows as "Foo".
            if (name.endsWith("$_plugin")) {
                actionCmd = name;
                name = name.substring(0, name.length() - "$_plugin".length());
            }

            JRadioButton button = new JRadioButton(name);
            // Any other button keeps Swing's default action command, which is its text.
            if (actionCmd.endsWith("$_plugin")) button.setActionCommand(actionCmd);

            addButton(button, (images != null ? images[i] : null));
        }

        //Set the default active radio button.
        setData( panelData[0] );
    }

    /**
     * Returns the active button's String identifier.  If any of the buttons
     * belong to a plug-in group, the '$_plugin' string will be appended
     * to the button's name, so that the consumer can distinguish between
     * a client-side button and a plug-in group button.
     *
     * @return  A <code>String</code> object representing the selected button's identifier.
     */
    @Override
    public Object getData() {
        for (Enumeration e = group.getElements(); e.hasMoreElements();) {
            AbstractButton button = (AbstractButton)e.nextElement();
            String actionCmd = button.getActionCommand();

            if (button.isSelected()) {
                // A plugin button reports its suffixed action command, so the caller can tell
                // plugin buttons apart from the others.
                if (actionCmd.endsWith("$_plugin")) {
                    return actionCmd;
                }

                return button.getText();
            }
        }

        // Returns null when no button is selected, for example after unSelectAll.
        return null;
    }

    public AbstractButton getSelectedButton() {
        for (Enumeration e = group.getElements(); e.hasMoreElements();) {
            AbstractButton button = (AbstractButton)e.nextElement();

            if (button.isSelected()) {
                return button;
            }
        }

        return null;
    }

    /**
     * Adds item listener to all radio buttons added to this panel.
     *
     * @param listener   The <code>ItemListener</code> object to add to each radio button.
     */
    public void addItemListener( ItemListener listener ) {
        // Only buttons already in the group get the listener; buttons added later do not.
        for (Enumeration e = group.getElements(); e.hasMoreElements();) {
            AbstractButton button = (AbstractButton)e.nextElement();

            button.addItemListener(listener);
        }
    }

    /**
     * Removes item listener to all radio buttons added to this panel.
     *
     * @param listener   The <code>ItemListener</code> object to remove from each radio button.
     */
    public void removeItemListener( ItemListener listener ) {
        for (Enumeration e = group.getElements(); e.hasMoreElements();) {
            AbstractButton button = (AbstractButton)e.nextElement();

            button.removeItemListener(listener);
        }
    }

    public void enableButtons(boolean aIsEnabled) {
        for (Enumeration e = group.getElements(); e.hasMoreElements();) {
            AbstractButton button = (AbstractButton)e.nextElement();
            button.setEnabled(aIsEnabled);
        }
    }

    public void unSelectAll() {
        // Clearing selection through the group, rather than on each button, is what lets a
        // ButtonGroup end with no button selected.
        group.clearSelection();
    }


    /**
     * Does nothing; this panel registers no actions.
     */
    @Override
    public void registerActions( ActionCoordinator coordinator) { }

    /**
     * Does nothing; this panel registers no actions.
     */
    @Override
    public void unregisterActions( ActionCoordinator coordinator) { }

    public AbstractButton getButtonFromName(String aButtonName) {
        for (Enumeration e = group.getElements(); e.hasMoreElements();) {
            AbstractButton button = (AbstractButton)e.nextElement();
			// Compares by locale collation, so texts the current locale treats as equal count as a
			// match.
			Collator coll = Collator.getInstance();
			if (coll.compare(button.getText(), aButtonName) == 0) {
                return button;
            }
        }
        return null;
    }

    /**
     *
     * @see javax.swing.JComponent#removeAll()
     */
    @Override
    public void removeAll() {

			// The buttons are copied out first, so the group is not changed while its enumeration
			// is still being read.
			Enumeration e = group.getElements();
			Vector temp = new Vector();
			while (e.hasMoreElements()) {
				AbstractButton button = (AbstractButton) e.nextElement();
				temp.addElement(button);
			}
			for(int i=0; i<temp.size(); i++) {
				AbstractButton button = (AbstractButton) temp.elementAt(i);
				group.remove(button);
				// A button that was wrapped in a sub panel is not a direct child, so its wrapper
				// panel is removed as well.
				Container parent = button.getParent();
				if (parent != null && parent != this) remove(parent);
				remove(button);
			}

        buttons.clear();
    }
}

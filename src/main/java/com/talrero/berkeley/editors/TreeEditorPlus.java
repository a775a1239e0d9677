package com.talrero.berkeley.editors;

import com.talrero.berkeley.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A special TreeEditor where the entire tree cannot be edited, but specific nodes can be selected.
 */
public class TreeEditorPlus extends TreeEditor {
    /**
     * Blank constructor for EditorManager instantiation.
     */
    public TreeEditorPlus() { }
    /**
     * Creates an editor for the given tree model.
     * @param fixedTreeModel Standard JTree TreeModel to display.  Cannot be null.
     * @param selectedItem TreePath of selected item, or null for none.
     */
    public TreeEditorPlus( TreeModel fixedTreeModel, TreePath selectedItem ) {
        super( fixedTreeModel, selectedItem );
        // Folder nodes may be selected as well....
        setAllowFolderSelection( true );
    }

    /**
     * Obtain a special panel that displays a "short list" with an "arrowButton".
     * When the button is pushed, then it shows the whole tree where something
     * can be selected.  When an item is selected, then the panel disappears,
     * and the selected item is now the "short list".
     *
     * This is not intended for overriding.
     *
     * @param table JTable which is asking for an editor.
     * @param value Object value which will be selected initially.
     * @return Panel with a short list and arrow button.
     */
    public JPanel getEditorPanel( JComponent table, Object value ) {
        if( _editorPanel == null ) {
            _editorPanel = new JPanel();
            BorderLayout layout = new BorderLayout( 0, 0 );
            _editorPanel.setLayout( layout );
            _editorPanel.setBackground( Color.white );

            // Prepare the short list....
            _label = new JLabel();
            if( _ml == null ) {
                _ml = new MouseAdapter() {
                    /**
                     * This is where we capture when the mouse is pressed.  If someone
                     * presses on our main panel, then we display the other display.
                     */
                    public void mousePressed( MouseEvent e ) {
                        // A press anywhere on the label acts like pressing the arrow button, so
                        // the same quick-reopen check applies.
                        _buttonActionListener.actionPerformed( null );
                    }
                    /**
                     * This is where we capture when the mouse is clicked.
                     */
                    public void mouseClicked( MouseEvent e ) {
                        if( isEditable() ) {
                            // A double click on an editable editor swaps the label for a text
                            // field that starts with the label's text.
                            if( e.getClickCount() == 2 )  {
                                // Make a text field if the user doesn't select an item from the tree.
                                if( _editorPanel != null ) {
                                    _editorPanel.remove( _label );
                                }
                                JTextField text = new JTextField( _label.getText() );
                                setEditableComponent( text );
                            }
                        }
                    }
                };
            }
            _label.addMouseListener( _ml );
            _label.setBackground( Color.white );
            _label.setFont( Constants.SMALL_FONT );
            // An editable editor that already holds a component shows that component in place of
            // the label.
            if( ! isEditable() ) {
                _editorPanel.add( _label, BorderLayout.CENTER );
            }
            else {
                if( _editableComponent != null ) {
                    setEditableComponent( _editableComponent );
                }
                else {
                    _editorPanel.add( _label, BorderLayout.CENTER );
                }
            }

            // Add the button....
            _arrowButton = new BasicArrowButton( SwingConstants.SOUTH );

            // We make a panel to get control over the sizing on it (and control
            // over padding around the arrow).
            JPanel buttonPanel = new JPanel( new BorderLayout() );
            buttonPanel.setPreferredSize( _buttonSize );
            buttonPanel.setBorder( _emptyBorder );
            int r = Color.white.getRed();
            int g = Color.white.getGreen();
            int b = Color.white.getBlue();
            // Translucent backing of arrow button
            // to give same visual effect as an array of text editor components
            Color bgColor = new Color( r,g,b,3 );
            buttonPanel.setBackground( bgColor );
            buttonPanel.add( _arrowButton, BorderLayout.CENTER );
            _editorPanel.add( buttonPanel, BorderLayout.EAST );

            _container = table;

            /*
             * To position the popup, we need to know the screen position of the panel that we
             * are currently displaying the label on.  We can only obtain that position after it
             * has been displayed....
             */

            if( _panel == null ) {
                // The popup Window is owned by the enclosing dialog when there is one, so it stays
                // with that dialog; otherwise the frame of the table owns it.
                if( SwingUtilities.getAncestorOfClass( JDialog.class, _container ) instanceof JDialog ) {
                    _panel = new Window( (Window) SwingUtilities.getAncestorOfClass( JDialog.class, _container ) );
                }
                else {
                    _panel = new Window( JOptionPane.getFrameForComponent( table ) );
                }
                _panel.addWindowListener( new WindowAdapter() {
                    // Losing focus to any other window closes the popup.
                    public void windowDeactivated( WindowEvent e ) {
                        dismissPopup();
                    }
                } );
            }

            // Make a MouseListener to see if someone clicks out of the JTree,
            // but not on the Button.  If true, then we will hide the panel.
            _mouseGrabber = new MouseGrabber();

            // Prepare the action listener for a button click so that the
            // list will pop up the scrollable panel.
            class ButtonActionListener implements ActionListener {
                public void actionPerformed( ActionEvent e ) {
                    // We need to mitigate between the "button" to dismiss the popup and this one
                    if( _dismissDate != null ) {
                        Date current = new Date();
                        // This is the check for quickly moving from the "mouse grabber" of this popup,
                        // to the "mouse grabber" of some other editor.  If we click on the button again
                        // before the "_dismissDate" timeout has expired, the popup was just closed as a
                        // result of that click, so we only dismiss and do not pop it up again.
                        if( current.getTime() - _dismissDate.getTime() < 250 ) {
                            dismissPopup();
                            return;
                        }
                    }

                    try {
                        // getLocationOnScreen throws IllegalComponentStateException until the
                        // panel is on screen; the catch below then leaves the popup hidden.
                        Point pt = _editorPanel.getLocationOnScreen();
                        Rectangle rv = _editorPanel.getBounds();

                        _panel.setLocation( pt.x, pt.y + rv.height );
                        // The popup is at least 150 pixels wide and as tall as _numberOfRows
                        // copies of the editor row; with a 20-pixel row and 8 rows it is 160
                        // pixels tall.
                        _panel.setSize( Math.max( rv.width, 150 ), rv.height * _numberOfRows );
                        if( _scrollPane == null ) {
                            _scrollPane = new JScrollPane( _tree );
                            _scrollPane.setBorder( BorderFactory.createLineBorder( Color.black ) );
                            _panel.add( _scrollPane );
                        }
                        _panel.show();
                        if( _selectedItem != null ) {
                            // The flag is raised while the tree selection is set from code, so
                            // selection handling can tell it apart from a user pick; it is lowered
                            // again right after.
                            _internallySettingSelection = true;
                            _tree.setSelectionPath( _selectedItem );
                            _tree.scrollPathToVisible( _selectedItem );
                            _internallySettingSelection = false;
                        }
                        else {
                            _tree.clearSelection();
                            _tree.scrollRowToVisible( 0 );
                        }
                        // We set that we want to see things from our new container
                        Container ancestor = _container;
                        // Walks up to the enclosing Window so the grabber sees clicks anywhere in
                        // it; this assumes _container has a Window ancestor, since a null parent
                        // would end the loop with an exception.
                        while( ! ( ancestor instanceof Window ) ) {
                            ancestor = ancestor.getParent();
                        }
                        _mouseGrabber.grabContainer( ancestor );
                    }
                    catch( IllegalComponentStateException ioe ) {

                    }
                }
            }
            _buttonActionListener = new ButtonActionListener();
            _arrowButton.addActionListener( _buttonActionListener );
        }
        // Runs on every call, not just the first, so a reused panel always shows the current
        // value; a null value clears both text and icon.
        if( value != null ) {
            if( _query != null ) {
                _label.setText( _query.getItemLabel( value ) );
                _label.setIcon( _query.getItemIcon( value ) );
            }
            else {
                _label.setText( value.toString() );
                _label.setIcon( null );
            }
        }
        else {
            _label.setText( "" );
            _label.setIcon( null );
        }
        return _editorPanel;
    }

    /** Hides the popup, if showing, and releases the mouse grabber. */
    private void dismissPopup() {
        boolean closedWindow = false;
        if( _panel != null ) {
            if( _panel.isShowing() ) {
                _panel.setVisible( false );
                closedWindow = true;
            }
        }

        // We must always wipe the grab container, not just when the panel is closing....
        _mouseGrabber.ungrabContainers();

        // The timestamp is set only when a visible popup was actually hidden, so it feeds the 250
        // millisecond check in the button listener.
        if( closedWindow ) {
            _dismissDate = new Date();
        }
    }

    /**
     * Provide the value being edited.
     * @return Typed text, the selected String node, or an empty String.
     */
    public Object getEditorValue() {
        // Typed text is read fresh, and it wins only while no tree item is selected.
        if( _editableComponent instanceof JTextField ) {
            _fieldValue = ( ( JTextField )_editableComponent ).getText();
        }
        if( _selectedItem == null ) {
            if( _fieldValue != null ) {
                return _fieldValue;
            }
        }
        else {
            // A selected tree item discards any typed text; only a String leaf is returned, any
            // other node yields "".
            _fieldValue = null;
            if( _tree != null ) {
                TreePath path = _tree.getSelectionPath();
                if( path.getLastPathComponent() instanceof String ) {
                    return path.getLastPathComponent();
                }
            }
        }
        return "";
    }
    private String appendTreePath( Object[] path ) {
        StringBuffer buffer = new StringBuffer();
        for( int i = 0; i < path.length; ++i ) {
            // Index 0 is the root and index 1 the group, and both are skipped; for the path root,
            // group, a, b, c the result is "a.b.c".
            if( i != 0 ) {  // We don't want the root as part of the value, so we ignore the first node always
                if( i == 1 ) {
                    // We should always ignore group, even in the second position
                }
                else if( i == path.length - 1 ) {
                    buffer.append( path[ i ] );

                }
                else {
                    buffer.append( path[ i ] + "." );
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Allow an alternate storage value editor to be passed.  The PropertyEditor state is undefined.
     * @param editableComponent JComponent editor to be used instead (to pick field names, etc), or null
     * to show the label again.
     */
    public void setEditableComponent( JComponent editableComponent ) {
        // Null restores the label, removing the editable component and its icon label if present.
        if( editableComponent == null && _editorPanel != null ) {
            if( _editableComponent != null ) {
                _editorPanel.remove( _editableComponent );
                _editorPanel.remove( _editableFieldIconLabel );
            }
            _editorPanel.add( _label, BorderLayout.CENTER );
            _editorPanel.revalidate();
            _editorPanel.repaint();
            return;
        }
        if( _editorPanel != null ) {
            if( _editableComponent != null ) {
                _editorPanel.remove( _editableComponent );
                _editorPanel.remove( _editableFieldIconLabel );
            }

            // do this since we might have a new icon.
            if( editableComponent != null ) {
                _editableComponent = editableComponent;
            }
            _editableComponent.setFont( Constants.SMALL_FONT );
            _editorPanel.add( _editableComponent, BorderLayout.CENTER );
            _editorPanel.add( _editableFieldIconLabel, BorderLayout.WEST );
            _editorPanel.revalidate();
            _editorPanel.repaint();
        }
	else
	{
	    // With no panel yet, the component is only stored; getEditorPanel adds it when it builds
	    // the panel.
	    _editableComponent = editableComponent;
	}
        if( _editableComponent instanceof JComboBox ) {
            // The combo selection is cast to String, so the combo must hold only Strings.
            _fieldValue = ( String )( ( JComboBox )editableComponent ).getSelectedItem();
            ( ( JComboBox )_editableComponent ).addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent e ) {
                        _fieldValue = ( String )( ( JComboBox )_editableComponent ).getSelectedItem();
                    }
                } );
        }
        else if( _editableComponent instanceof JTextField ) {
            _fieldValue = ( ( JTextField ) _editableComponent ).getText();
            ( ( JTextField )editableComponent ).addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent e ) {
                        _fieldValue = ( ( JTextField )_editableComponent ).getText();
                        // Non-empty typed text clears _selectedItem, so getEditorValue returns the
                        // string rather than a tree node.
                        if( _fieldValue != null && _fieldValue.length() > 0 ) {
                            // We cannot set _selectedItem, because then the editor value would
                            // be an object value, not a string value....
                            _selectedItem = null;
                        }
                        // Editing is stopped before the label comes back, so the value is
                        // committed before the field leaves the panel.
                        stopCellEditing();
                        setEditableComponent( null );
                    }
            } );
        }
    }
}

package com.talrero.berkeley.editors;

import com.talrero.berkeley.util.BerkeleyUtil;
import com.talrero.berkeley.util.Constants;
import com.talrero.berkeley.util.DatabridgeSystem;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Array;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * This editor provides a table root (parent) tree node for indexed properties that are defined
 * by an array of objects.  The editor provides a button to add an item (created by
 * createNewElement()) and a button to delete the currently selected item.
 */
public class IndexedPropertyRootEditor extends GenericEditor implements ComplexEditor
{
    /**
     * If true, items cannot be added, deleted
     */
    boolean _readOnly = false;

    JButton _addButton = null;

    JButton _delButton = null;

    /**
     * The tool bar into which is placed the buttons
     */
    JToolBar _buttonBar;

    Object _propValue;

    /**
     * Row offset of the table selection from this root row; 1 is the first child element.
     */
    int _lastSelectionOffset;

    public IndexedPropertyRootEditor()
    {
        _buttonBar = new JToolBar();
        _buttonBar.setBorderPainted ( false );
        _buttonBar.setFloatable ( false );
        _buttonBar.setMargin ( new Insets ( 0, 0, 0, 0 ) );
        _buttonBar.setBorder ( (Border) BerkeleyUtil.object ( "editor.buttonEditorBorder" ) );

        _addButton = new JButton ( "+ " + BerkeleyUtil.msg ( "editors.indexedPropertyAdd" ) );
        _addButton.setFont ( Constants.SMALL_FONT_10 );
        _addButton.setBorder ( BorderFactory.createEtchedBorder() );
        _addButton.addActionListener ( new ActionListener()
        {
            @Override
            public void actionPerformed ( ActionEvent event )
            {
                addElementToProperty();
            }
        } );

        _delButton = new JButton ( BerkeleyUtil.msg ( "editors.indexedPropertyDelete" ) );
        _delButton.setFont ( Constants.SMALL_FONT_10 );
        _delButton.setBorder ( BorderFactory.createEtchedBorder() );
        _delButton.addActionListener ( new ActionListener()
        {
            @Override
            public void actionPerformed ( ActionEvent event )
            {
                deleteElementFromProperty();
            }
        } );

        _buttonBar.add ( _addButton );
        _buttonBar.add ( _delButton );
    }

    @Override
    public boolean isReadOnly ( Object value )
    {
        return _readOnly;
    }

    /**
     * Editor argument value that makes the list fixed; any other Integer makes it modifiable, and
     * a non-Integer leaves it unchanged.
     */
    public static final Integer READ_ONLY = new Integer ( 1 );

    public void setupEditorContext ( Object bean, Object[] args, ErrorReporter errorReporter )
    {
        if ( args != null && args.length > 0 && args[0] instanceof Integer )
        {
            int val = ( (Integer) args[0] ).intValue();
            if ( val == READ_ONLY.intValue() )
            {
                _readOnly = true;

                // The buttons are disabled as well, because their actions do not check _readOnly
                // themselves.
                _delButton.setEnabled ( false );
                _addButton.setEnabled ( false );
            }
            else
            {
                _readOnly = false;

                _delButton.setEnabled ( true );
                _addButton.setEnabled ( true );
            }
        }
    }

    /**
     * Add an element object to the _propValue object, which must be an array of objects
     */
    void addElementToProperty()
    {
        // Arrays of primitives pass this test but fail the Object[] cast below.
        if ( _propValue == null || !_propValue.getClass().isArray() )
            return;

        // The new array keeps the original component type, so the value can still be assigned to
        // the typed bean property.
        Class eltClass = _propValue.getClass().getComponentType();
        Object[] original = (Object[]) _propValue;
        Object[] modified = (Object[]) Array.newInstance ( eltClass, original.length + 1 );
        System.arraycopy ( original, 0, modified, 0, original.length );
        // The base createNewElement returns null, so unless a subclass overrides it the appended
        // slot is null.
        modified[modified.length - 1] = createNewElement();
        _propValue = modified;

        // Causes the array to be reassigned to the bean
        stopCellEditing();
    }

    /**
     * Remove the selected element from the array held at this tree node.
     */
    void deleteElementFromProperty()
    {
        if ( ! ( _propValue instanceof Object[] ) )
            return;

        Object[] items = (Object[]) _propValue;

        // Translate the coordinates between the table node, and the selected node
        int idx = _lastSelectionOffset - 1;
        // A selection on the root itself or outside the array deletes nothing.
        if ( idx < 0 || idx >= items.length )
            return;

        _propValue = DatabridgeSystem.removeArrayElement ( items, idx );

        // Causes the array to be reassigned to the bean
        stopCellEditing();
    }

    @Override
    public void setInitialValue ( Object val )
    {
        _propValue = val;
        if ( _propValue != null && !_propValue.getClass().isArray() )
        {
            // A non-array value is kept anyway; add and delete then do nothing with it.
            System.err.println (BerkeleyUtil.msg ("editors.indexedPropertyNotArray")  );
        }
    }

    @Override
    public Object getEditorValue()
    {
        return _propValue;
    }

    @Override
    public Component getEditorComponent ( JComponent container, Object value, boolean isSelected, int row, int column, boolean isExpanded, boolean isLeaf )
    {
        setInitialValue ( value );
        if ( container instanceof JTable )
        {
            JTable table = (JTable) container;
            // Recorded when editing starts; delete later uses it, so the selection at that moment
            // decides the element.
            _lastSelectionOffset = table.getSelectedRow() - row;
        }

        _buttonBar.setBackground ( container.getBackground() );
        return _buttonBar;
    }

    @Override
    public Component getRendererComponent ( JComponent container, Object value, boolean isSelected, int row, int column )
    {
        _buttonBar.setBackground ( container.getBackground() );
        return _buttonBar;
    }

    /**
     * Override this method in the subclass property editor to provide a new element
     */
    public Object createNewElement()
    {
        return null;
    }

    @Override
    public boolean allowEditingSubProperties()
    {
        return true;
    }

}

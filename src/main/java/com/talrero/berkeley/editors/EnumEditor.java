/*
 * Maps integer property values onto a fixed list of strings shown as a menu. An integer minus
 * getFirstEnumValue indexes the list, and a chosen string maps back through its list position.
 */
package com.talrero.berkeley.editors;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * A table editor that provides a fixed menu
 * of enumerated values, typically assigned from static
 * fields in an interface
 */
public class EnumEditor extends ListEditor
{
    public EnumEditor()
    {
    }

    public EnumEditor ( String[] values )
    {
        super ( Arrays.asList ( values ), 0 );
    }

    @Override
    public void setInitialValue ( Object value )
    {
        // The value must be an Integer; an out-of-range one passes null on to the list editor.
        int idx = ( (Integer) value ).intValue();
        super.setInitialValue ( convertIntToString ( idx ) );
    }

    @Override
    public Object getEditorValue()
    {
        String val = (String) super.getEditorValue();
        return new Integer ( convertStringToInt ( val ) );
    }

    public int getFirstEnumValue()
    {
        return 1;
    }

    public String convertIntToString ( int val )
    {
        // Example: with the list [A, B, C], value 1 gives index 0 and "A", while 0 or 4 gives
        // null.
        int idx = val - getFirstEnumValue();
        if ( idx < 0 || idx >= _fixedList.size() )
            return null;
        return (String) _fixedList.get ( idx );
    }

    public int convertStringToInt ( String val )
    {
        int idx = _fixedList.indexOf ( val );
        // A string not in the list yields -1, which getEditorValue wraps as Integer -1.
        if ( idx < 0 )
            return -1;
        return idx + getFirstEnumValue();
    }

    @Override
    public Component getRendererComponent ( JComponent container, Object value, boolean isSelected, int row, int column )
    {
        Component comp = super.getRendererComponent ( container, value, isSelected, row, column );
        // Cleared so the render model holds only this cell's string, or nothing when the value is
        // out of range.
        _renderModel.removeAllElements();
        String val = convertIntToString ( ( (Integer) value ).intValue() );

        if ( val != null )
        {
            _renderModel.addElement ( val );
        }

        return comp;
    }
}

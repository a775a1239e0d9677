/*
 * Edits a color cell as a button painted with the kept color; popupEditor opens a color chooser
 * seeded with that color, and getEditorValue returns it.
 */
package com.talrero.berkeley.editors;

import com.talrero.berkeley.util.BerkeleyUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;

import javax.swing.JColorChooser;
import javax.swing.JComponent;

public class ColorEditor extends PopupEditor
{
    Color _resultColor;

    public ColorEditor()
    {
        super ( "" );
    }

    @Override
    public void setInitialValue ( Object value )
    {
        // A gradient is reduced to its first color, so the kept value is a plain Color.
        if ( value instanceof GradientPaint )
            value = ( (GradientPaint) value ).getColor1();
        setButtonColors ( (Color) value );
        _resultColor = (Color) value;
    }

    void setButtonColors ( Color value )
    {
        _renderButton.setBackground ( value );
        _button.setBackground ( value );
    }

    @Override
    public Component getRendererComponent ( JComponent container, Object value, boolean isSelected, int row, int column )
    {
        // Each render also replaces the kept color with the rendered cell's value.
        setInitialValue ( value );
        return super.getRendererComponent ( container, value, isSelected, row, column );
    }

    @Override
    public Object getEditorValue()
    {
        return _resultColor;
    }

    @Override
    public void popupEditor ( JComponent owner )
    {
        Color result = JColorChooser.showDialog ( owner, BerkeleyUtil.msg ( "editors.colorEditor.chooseColorLabel" ), _resultColor );
        // A null result means the chooser was dismissed: the previous color stays, yet editing is
        // still stopped.
        if ( result != null )
        {
            _resultColor = result;
            setButtonColors ( result );
        }
        fireEditingStopped ();
    }
}

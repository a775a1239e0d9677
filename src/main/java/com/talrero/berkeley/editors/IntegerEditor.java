package com.talrero.berkeley.editors;

/**
 * An editor that ensures that the value stored in the property
 * is an integer.
 *
 */
public class IntegerEditor extends StringEditor
{

    @Override
    public boolean stopCellEditing()
    {
        // Validates the text as an int; invalid text cancels the edit before the stop listeners
        // are fired.
        String newValue = (String) getEditorValue();
        try
        {
            Integer.parseInt ( newValue );
        }
        catch ( NumberFormatException e )
        {
            cancelCellEditing();
        }

        // Runs even after a cancel, so listeners can get both events; this always returns true.
        return super.stopCellEditing();
    }

}

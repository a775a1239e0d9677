package com.talrero.berkeley.editors;

import com.talrero.caffeine.utils.CaffeineUtils;

/**
 * Provides a list of the values "True" and "False".  The value is converted to a Java
 * boolean object.
 */
public class BooleanEditor extends ListEditor
{
    /**
     * Returns Boolean.TRUE only when the list text is "true" in any case; any other text,
     * including null, gives Boolean.FALSE.
     */
    @Override
    public Object getEditorValue()
    {
        String stringValue = (String) super.getEditorValue();
        return Boolean.valueOf ( stringValue );
    }

    @Override
    public void setInitialValue ( Object value )
    {
        // A null value becomes the text "null"; the first letter is raised so true/false match the
        // "True"/"False" list entries.
        String stringValue = String.valueOf ( value );
        String uppercasedStringValue = CaffeineUtils.uppercaseFirstChar ( stringValue );
        super.setInitialValue ( uppercasedStringValue );
    }

    @Override
    protected Object normalizeValue ( Object value )
    {
        // Raising the first letter makes a lowercase value match a list entry; a null normalized
        // value throws here.
        Object normalizedValue = super.normalizeValue ( value );
        String uppercasedNormalizedValue = CaffeineUtils.uppercaseFirstChar ( normalizedValue.toString() );
        return uppercasedNormalizedValue;
    }
}

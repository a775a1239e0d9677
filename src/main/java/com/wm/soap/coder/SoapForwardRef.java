package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.util.Name;

import java.util.List;

/**
 * A reference (href) to a value whose element comes later in the message: once all is read, the
 * value is put where the reference stood, a document's entry or an array's slot.
 */
public class SoapForwardRef
{
    private final Name id;
    private final NSField field;
    private final IData parent;
    private final String key;
    private final List<Object> items;
    private final int index;
    private Object[] array;

    /** A reference standing as the entry key of a document. */
    public SoapForwardRef(Name id, NSField field, IData parent, String key)
    {
        // A document reference has no list and index -1, so setValue always puts the value into
        // parent under key.
        this(id, field, parent, key, null, -1);
    }

    /** A reference standing in slot index of the members of an array being read. */
    public SoapForwardRef(Name id, NSField field, List<Object> items, int index)
    {
        // An array reference has no parent, so setValue goes to the bound array, else to the list.
        this(id, field, null, null, items, index);
    }

    private SoapForwardRef(Name id, NSField field, IData parent, String key, List<Object> items, int index)
    {
        this.id = id;
        this.field = field;
        this.parent = parent;
        this.key = key;
        this.items = items;
        this.index = index;
    }

    public Name getID()
    {
        return id;
    }

    public NSField getField()
    {
        return field;
    }

    /** The array made of the members once the array was read; the value goes into its slot. */
    public void bindArray(Object[] array)
    {
        // Once an array is bound, setValue writes to it and leaves the list as it is.
        this.array = array;
    }

    /** Puts the value where the reference stood. */
    public void setValue(Object value) throws SoapCoderException
    {
        // Tried in this order: parent, then bound array, then list; an index outside the array or
        // list changes nothing.
        if (parent != null)
        {
            IDataCursor c = parent.getCursor();
            IDataUtil.put(c, key, value);
            // The cursor is released right after its one put.
            c.destroy();
        }
        else if (array != null && index >= 0 && index < array.length)
        {
            try
            {
                array[index] = value;
            }
            catch (ArrayStoreException e)
            {
                // The array's component type refused the value, e.g. an Integer into a String[];
                // its text is stored instead.
                array[index] = value == null ? null : value.toString();
            }
        }
        else if (items != null && index >= 0 && index < items.size())
            items.set(index, value);
    }
}

package com.wm.util.data;

import com.wm.data.IDataCursor;
import com.wm.data.IDataIndexCursor;

/**
 * An in-memory IData whose elements are laid down by a schema of {key, value} rows. Each element
 * is also reached by its position, the id that nextID hands out in schema order.
 */
public class MemSchemaData extends MemData
{
    private static final long serialVersionUID = 1L;

    private int ids = 0;

    public MemSchemaData(Object[][] schema)
    {
        super();
        IDataCursor c = getCursor();
        // A null schema gives an empty IData; a row of one cell gives a null value.
        for (int i = 0; schema != null && i < schema.length; i++)
            c.insertAfter((String) schema[i][0], schema[i].length > 1 ? schema[i][1] : null);
        c.destroy();
    }

    /**
     * The id of the next schema element, counted from 0.
     */
    protected int nextID()
    {
        // Post-increment: the first call gives 0, then 1, 2 and so on.
        return ids++;
    }

    public Object get(int id)
    {
        IDataIndexCursor c = getIndexCursor();
        // An id past the end reads null; set with such an id does nothing.
        Object v = c.seek(id) ? c.getValue() : null;
        c.destroy();
        return v;
    }

    public void set(int id, Object value)
    {
        IDataIndexCursor c = getIndexCursor();
        if (c.seek(id))
            c.setValue(value);
        c.destroy();
    }
}

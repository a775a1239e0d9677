package com.wm.data;

/**
 * An IData whose elements are fixed by a schema, rows of {key, default value}: each row is one
 * element, and subclasses reach it directly by its id, the row's index, which nextID hands out in
 * row order as their fields are initialized.
 */
public class FixedData extends BasicData implements Cloneable
{
    private static final long serialVersionUID = 1L;

    private Node[] slots;
    private int nextId;

    public FixedData(Object[][] schema)
    {
        super();
        // A null schema gives no elements; a row of one entry gets a null default.
        int n = schema == null ? 0 : schema.length;
        slots = new Node[n];
        for (int i = 0; i < n; i++)
        {
            Node node = new Node((String) schema[i][0], schema[i].length > 1 ? schema[i][1] : null);
            // Each row's node is also kept in slots, so get and set by id reach it without walking
            // the list.
            list.insertAfter(list.tail, node);
            slots[i] = node;
        }
    }

    /** The schema of a, then the rows of b. */
    public static Object[][] merge(Object[][] a, Object[][] b)
    {
        int na = a == null ? 0 : a.length;
        int nb = b == null ? 0 : b.length;
        // The rows of a keep their ids, and those of b follow them: with three rows in a and two
        // in b, b's rows get ids 3 and 4. The rows themselves are shared, not copied.
        Object[][] m = new Object[na + nb][];
        if (na > 0)
            System.arraycopy(a, 0, m, 0, na);
        if (nb > 0)
            System.arraycopy(b, 0, m, na, nb);
        return m;
    }

    /** The id of the next row of the schema. */
    protected int nextID()
    {
        // The first call gives 0; each call takes the next row.
        return nextId++;
    }

    public Object get(int id)
    {
        return slots[id].value;
    }

    public void set(int id, Object value)
    {
        slots[id].value = value;
    }

    public String getKey(int id)
    {
        return slots[id].key;
    }

    /** A copy with elements of its own, holding the same values. */
    public Object clone()
    {
        FixedData c;
        try
        {
            // super.clone shares the list and slots of this object; both are replaced below so the
            // copy changes apart. nextId is copied as it stands.
            c = (FixedData) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Not reached: the class is Cloneable.
            throw new InternalError(e.toString());
        }
        c.list = new List();
        c.slots = new Node[slots.length];
        for (int i = 0; i < slots.length; i++)
        {
            Node node = new Node(slots[i].key, slots[i].value);
            c.list.insertAfter(c.list.tail, node);
            c.slots[i] = node;
        }
        return c;
    }
}

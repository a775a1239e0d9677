package com.wm.data;

/**
 * A position in an IData. A new cursor stands at home, before the first element. Moving methods
 * return false and leave the cursor where it was when there is no such element. Inserting at home
 * puts the new element at the end (insertAfter) or at the start (insertBefore); an insert leaves the
 * cursor on the new element.
 */
public interface IDataCursor
{
    public static final int ERROR_MODE_DEFAULT = 0;

    public void setErrorMode(int mode);

    public Object getLastError();

    public boolean hasErrors();

    public void home();

    public String getKey();

    public void setKey(String key);

    public Object getValue();

    public void setValue(Object value);

    /**
     * Removes the element at the cursor, and moves to the element after it and returns true; at the
     * end, the cursor moves back to the element before it (or home) and false is returned.
     */
    public boolean delete();

    public void insertBefore(String key, Object value);

    public void insertAfter(String key, Object value);

    public IData insertDataBefore(String key);

    public IData insertDataAfter(String key);

    /**
     * From home this moves to the first element, so a loop of next() on a new cursor visits every
     * element once.
     */
    public boolean next();

    /**
     * Moves to the next element after the cursor whose key equals the one given (from the start
     * when the cursor is at home).
     */
    public boolean next(String key);

    public boolean previous();

    public boolean previous(String key);

    /**
     * On empty data this returns false and the cursor stays where it was.
     */
    public boolean first();

    public boolean first(String key);

    public boolean last();

    public boolean last(String key);

    public boolean hasMoreData();

    /**
     * Every cursor the helpers take is destroyed once its last move is done.
     */
    public void destroy();

    /**
     * A new cursor on the same data, at the same position.
     */
    public IDataCursor getCursorClone();
}

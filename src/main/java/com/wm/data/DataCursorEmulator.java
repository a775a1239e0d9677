/*
 * Turns each checked DataException from the wrapped shared cursor into a recorded error, so
 * callers of the plain cursor interface check hasErrors or getLastError instead of catching. Every
 * operation forwards to that one shared cursor and returns its answer unchanged when nothing is
 * thrown. The last error is set only by failed, so a later failure replaces it and nothing clears
 * it; hasErrors stays true from the first failure on.
 */
package com.wm.data;

/**
 * A plain IDataCursor over a shared cursor; the DataException of an operation is kept as the last
 * error and the operation answers false or null.
 */
public class DataCursorEmulator implements IDataCursor
{
    private IDataSharedCursor sc;
    private Object lastError;

    protected DataCursorEmulator(IDataSharedCursor sc)
    {
        this.sc = sc;
    }

    public static IDataCursor create(IDataSharedCursor sc)
    {
        return new DataCursorEmulator(sc);
    }

    /**
     * Records the exception and yields false, so the boolean operations can return its result
     * directly; the others call it and then return null or nothing.
     */
    private boolean failed(DataException e)
    {
        lastError = e;
        return false;
    }

    public void setErrorMode(int mode)
    {
    }

    public Object getLastError()
    {
        return lastError;
    }

    public boolean hasErrors()
    {
        return lastError != null;
    }

    public void home()
    {
        // A void operation has no return value to show a failure; only hasErrors or getLastError
        // reveal it.
        try { sc.home(); } catch (DataException e) { failed(e); }
    }

    public String getKey()
    {
        try { return sc.getKey(); } catch (DataException e) { failed(e); return null; }
    }

    public void setKey(String key)
    {
        try { sc.setKey(key); } catch (DataException e) { failed(e); }
    }

    public Object getValue()
    {
        try { return sc.getValue(); } catch (DataException e) { failed(e); return null; }
    }

    public void setValue(Object value)
    {
        try { sc.setValue(value); } catch (DataException e) { failed(e); }
    }

    public boolean delete()
    {
        // False here means either that the shared cursor answered false or that an exception was
        // recorded; hasErrors tells the two apart.
        try { return sc.delete(); } catch (DataException e) { return failed(e); }
    }

    public void insertBefore(String key, Object value)
    {
        try { sc.insertBefore(key, value); } catch (DataException e) { failed(e); }
    }

    public void insertAfter(String key, Object value)
    {
        try { sc.insertAfter(key, value); } catch (DataException e) { failed(e); }
    }

    public IData insertDataBefore(String key)
    {
        try { return sc.insertDataBefore(key); } catch (DataException e) { failed(e); return null; }
    }

    public IData insertDataAfter(String key)
    {
        try { return sc.insertDataAfter(key); } catch (DataException e) { failed(e); return null; }
    }

    public boolean next()
    {
        try { return sc.next(); } catch (DataException e) { return failed(e); }
    }

    public boolean next(String key)
    {
        try { return sc.next(key); } catch (DataException e) { return failed(e); }
    }

    public boolean previous()
    {
        try { return sc.previous(); } catch (DataException e) { return failed(e); }
    }

    public boolean previous(String key)
    {
        try { return sc.previous(key); } catch (DataException e) { return failed(e); }
    }

    public boolean first()
    {
        try { return sc.first(); } catch (DataException e) { return failed(e); }
    }

    public boolean first(String key)
    {
        try { return sc.first(key); } catch (DataException e) { return failed(e); }
    }

    public boolean last()
    {
        try { return sc.last(); } catch (DataException e) { return failed(e); }
    }

    public boolean last(String key)
    {
        try { return sc.last(key); } catch (DataException e) { return failed(e); }
    }

    public boolean hasMoreData()
    {
        try { return sc.hasMoreData(); } catch (DataException e) { return failed(e); }
    }

    public void destroy()
    {
        // No catch is needed, because the shared cursor's destroy declares no DataException.
        sc.destroy();
    }

    public IDataCursor getCursorClone()
    {
        // The clone is a new emulator, so it starts with no last error even when this one has one;
        // a failing clone records its error on this cursor and yields null.
        try { return new DataCursorEmulator(sc.getCursorClone()); }
        catch (DataException e) { failed(e); return null; }
    }
}

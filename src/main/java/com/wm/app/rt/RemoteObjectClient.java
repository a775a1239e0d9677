package com.wm.app.rt;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.comm.Connection;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The client side of a remote object: a stub that sends each call over the connection to the
 * object of its id. Stubs register their class for the interface they stand for, so a reference
 * returned by the other side becomes a stub of that class.
 */
public class RemoteObjectClient extends RemoteObject
{
    /**
     * Shared by all connections: interface to stub class.
     */
    private static final Hashtable clientClasstbl = new Hashtable();

    protected Connection conn;
    protected String oid;

    public RemoteObjectClient(Connection conn, String oid)
    {
        this.conn = conn;
        this.oid = oid;
    }

    public String getObjectId()
    {
        return oid;
    }

    public Connection getConnection()
    {
        return conn;
    }

    protected static void _register(Class ifc, Class client)
    {
        synchronized (clientClasstbl)
        {
            // Registering an interface again replaces its earlier stub class.
            clientClasstbl.put(ifc, client);
        }
    }

    /**
     * The request data from {key, value} rows; a stub among the values goes as a reference to its
     * object.
     */
    protected IData _compose(Object[][] pairs)
    {
        IData d = new MData();
        IDataCursor c = d.getCursor();
        for (int i = 0; i < pairs.length; i++)
        {
            Object v = pairs[i][1];
            // A stub goes as a RemoteObjectRef holding its id and interface. Rows keep their
            // order, and each key must be a String.
            if (v instanceof RemoteObjectClient)
                v = ((RemoteObjectClient) v)._getRef();
            c.insertAfter((String) pairs[i][0], v);
        }
        c.destroy();
        return d;
    }

    /**
     * The reference to this stub's object, typed by the interface the stub was registered for.
     */
    protected RemoteObjectRef _getRef()
    {
        Class ifc = null;
        synchronized (clientClasstbl)
        {
            // A reverse lookup by exact class. A subclass, or a class never registered, gets a
            // null type. A class registered for several interfaces gets whichever the Hashtable
            // enumerates first.
            for (Enumeration e = clientClasstbl.keys(); e.hasMoreElements();)
            {
                Class k = (Class) e.nextElement();
                if (clientClasstbl.get(k) == getClass())
                {
                    ifc = k;
                    break;
                }
            }
        }
        return new RemoteObjectRef(oid, ifc);
    }

    /**
     * The exception a reply carries, or null when the call went well.
     */
    protected Exception _checkError(IData reply)
    {
        if (reply == null)
            return null;
        IDataCursor c = reply.getCursor();
        try
        {
            // A reply without "$error" counts as a success, even if it has no "$ret".
            if (!c.first("$error"))
                return null;
            String cname = (String) c.getValue();
            Object msg = c.first("$errorMessage") ? c.getValue() : null;
            // An exception sent as an object is returned as it came.
            if (msg instanceof Exception)
                return (Exception) msg;
            try
            {
                // Otherwise the named class is built with its String constructor. Any failure, or
                // a class that is not an Exception, falls through to the generic exception.
                Class cls = Class.forName(cname);
                Constructor cons = cls.getConstructor(new Class[] { String.class });
                Object o = cons.newInstance(new Object[] { msg });
                if (o instanceof Exception)
                    return (Exception) o;
            }
            catch (Throwable t)
            {
            }
            // Gives a message like "com.example.Foo: boom".
            return new RemoteObjectException("BAC.0007.0001", null, cname + ": " + msg);
        }
        finally
        {
            c.destroy();
        }
    }

    protected Object _getReturn(IData reply)
    {
        return _getReturn(reply, null);
    }

    /**
     * The value a reply returns; a reference becomes a stub of the class registered for its
     * interface (or for the given one).
     */
    protected Object _getReturn(IData reply, Class cls)
    {
        Object v = null;
        IDataCursor c = reply.getCursor();
        // A reply without "$ret" returns null.
        if (c.first("$ret"))
            v = c.getValue();
        c.destroy();
        if (v instanceof RemoteObjectRef[])
        {
            RemoteObjectRef[] refs = (RemoteObjectRef[]) v;
            // The element type comes from the first ref. Every stub must be an instance of it, or
            // storing throws ArrayStoreException. An empty array or a null first element gives
            // Object[].
            Class comp = refs.length > 0 && refs[0] != null && refs[0].getType() != null ? refs[0].getType() : Object.class;
            Object[] a = (Object[]) Array.newInstance(comp, refs.length);
            for (int i = 0; i < refs.length; i++)
                a[i] = _stub(refs[i], null);
            return a;
        }
        if (v instanceof Object[])
        {
            Object[] a = (Object[]) v;
            // A plain Object array is changed in place.
            for (int i = 0; i < a.length; i++)
                if (a[i] instanceof RemoteObjectRef)
                    a[i] = _stub((RemoteObjectRef) a[i], null);
            return a;
        }
        if (v instanceof RemoteObjectRef)
            v = _stub((RemoteObjectRef) v, cls);
        return v;
    }

    /**
     * A stub of the class registered for the reference's interface (or for the given one).
     */
    private Object _stub(RemoteObjectRef ref, Class cls)
    {
        // A null ref gives a null element or value.
        if (ref == null)
            return null;
        Class stub = null;
        synchronized (clientClasstbl)
        {
            // The ref's own interface wins; cls is only the fallback.
            if (ref.getType() != null)
                stub = (Class) clientClasstbl.get(ref.getType());
            if (stub == null && cls != null)
                stub = (Class) clientClasstbl.get(cls);
        }
        if (stub == null)
            throw new RemoteObjectException("BAC.0007.0002", null, "No client registered for " + ref);
        try
        {
            // A stub class needs a public (Connection, String) constructor. The new stub shares
            // this stub's connection.
            Constructor cons = stub.getConstructor(new Class[] { Connection.class, String.class });
            return cons.newInstance(new Object[] { conn, ref.getId() });
        }
        catch (Exception e)
        {
            // Reflection failures reach the caller unchecked.
            throw new RemoteObjectException(e);
        }
    }

    public String toString()
    {
        return getClass().getName() + "(" + oid + ")";
    }
}

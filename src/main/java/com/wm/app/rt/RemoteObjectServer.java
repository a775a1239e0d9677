package com.wm.app.rt;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.BasisException;
import com.wm.util.comm.Connection;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * The Base Class for all RemoteObjectServer types.
 */
public class RemoteObjectServer extends RemoteObject implements IMessageHandler
{
    // **************************************************************************************************************************
    // Static methods
    // **************************************************************************************************************************

    /**
     * Get the id of the given object
     * @param conn   the connection to which, the object is connected.
     * @param obj    the object whose id is returned.
     * @return the id of the object registered with the connection.
     */
    public static String getRemoteID(Connection conn, Object obj) throws Exception
    {
        // One server instance per registered interface is cached per connection and created lazily
        // on first use through its (Connection) constructor, so every registered implementation
        // class must declare a public constructor taking exactly one Connection.
        RemoteObjectServer ros = null;
        Hashtable hm = _getConnectionCache(conn);
        Class ifc = _findRegisteredInterface(obj);
        if (ifc != null)
        {
            // The per-connection cache is read and written here while synchronizing on it, as
            // _getObject does on the same table.
            synchronized(hm)
            {
            ros = (RemoteObjectServer)hm.get(ifc);
            if (ros == null)
            {
                Class reg = _getRegisteredClass(ifc);
                Class[] parms = {Connection.class};
                Constructor cnst = reg.getConstructor(parms);

                Object[] args = {conn};
                ros = (RemoteObjectServer)cnst.newInstance(args);
                hm.put(ifc, ros);
            }
            }
            // The object is stored in that server's object table under its id, so later calls
            // naming this id reach the same instance.
            return ros.getRemoteID(obj);
        }
        // Objects with no registered interface must implement IRemoteObject, or this cast throws
        // ClassCastException; a null obj has no interface and also fails here.
        return ((IRemoteObject)obj).getObjectId();
    }

    /**
     * Checks if there is any RemoteObject behind an object and returns a Reference.
     * @param conn   the connection to which, the object is connected.
     * @param obj    the object whose id is returned.
     * @return the object or a reference to the object.
     */
    public Object checkRemoteRef(Connection conn, Object obj) throws Exception
    {
        Object ret = obj;

        // Only the registered interface decides whether a reference is returned; an object without
        // one is passed back unchanged.
        Hashtable hm = _getConnectionCache(conn);
        Class ifc = _findRegisteredInterface(obj);
        if (ifc != null)
        {
            String id = this.getRemoteID(conn, obj);
            // The reference carries the interface so the receiving side can look up the matching
            // server in its own connection cache.
            ret = new RemoteObjectRef(id, ifc);
        }
        return ret;
    }

    /**
     * Registers this server as the message handler for the given name
     * on the connection.
     * @param cname the name the handler is registered under.
     * @param conn  the connection to be used in this case.
     */
    protected RemoteObjectServer(String cname, Connection conn)
    {
        // Registration happens before the field is set, so a message arriving at once could see
        // conn still null; this server then reads the handler's ILink argument, not this field.
        conn.registerMessageHandler(cname, this);
        this.conn = conn;
    }

    // **************************************************************************************************************************
    // Variables
    // **************************************************************************************************************************

    private Hashtable methods = new Hashtable();
    private Hashtable objects = new Hashtable();
    protected Connection conn;

    protected static final Hashtable serverClasstbl = new Hashtable();

    // **************************************************************************************************************************
    // Protected methods
    // **************************************************************************************************************************

    protected static void _register(Class ifc, Class impl)
    {
        synchronized(serverClasstbl)
        {
            serverClasstbl.put(ifc, impl);
        }
    }

    protected static Class _getRegisteredClass(Class ifc)
    {
        Class c = null;
        synchronized(serverClasstbl)
        {
            c = (Class)serverClasstbl.get(ifc);
        }
        return c;
    }

    /**
     * Only interfaces declared directly on the object's class are checked, not those of
     * superclasses or superinterfaces; the first one found in declaration order wins.
     */
    protected static Class _findRegisteredInterface(Object obj)
    {
        Class ifc = null;
        if (obj != null)
        {
            synchronized(serverClasstbl)
            {
                Class[] ifcs = obj.getClass().getInterfaces();
                for(int i = 0; i < ifcs.length; i++)
                {
                    Class cls = (Class)serverClasstbl.get(ifcs[i]);
                    if (cls != null)
                    {
                          ifc = ifcs[i];
                          break;
                    }
                }
                return ifc;
            }
        }
        return ifc;
    }

    /**
     * Plain values are returned as they are; a RemoteObjectRef is turned back into the live object
     * when a server for its type exists on this connection. Otherwise the reference itself, or
     * null if the key is absent, is returned.
     */
    protected Object _getObject(IDataCursor dc, String key)
    {
        Object obj = null;
        if (dc.first(key))
        {
            obj = dc.getValue();
            if (obj instanceof RemoteObjectRef)
            {
                Class ifc = ((RemoteObjectRef)obj).getType();
                String refid = ((RemoteObjectRef)obj).getId();

                Hashtable hm = _getConnectionCache(conn);
                RemoteObjectServer regcls = null;
                synchronized(hm)
                {
                    regcls = (RemoteObjectServer)hm.get(ifc);
                }
                if (regcls != null) obj = regcls.getRemote(refid);
            }
        }

        return obj;
    }

    /**
     * Returns the RemoteObject of the given ID.
     * @param    id    the id as returned by getRemoteID
     */
    Object getRemote(String id)
    {
        return(objects.get(id));
    }


    public Hashtable getObjectRefs()
    {
        return objects;
    }

    public void clearMethodsTable()
    {
        methods.clear();
    }

    /**
     * A null object gets the id "-1" and is not stored. An existing entry under the same id is
     * kept, so the first object registered for an id stays in place.
     */
    protected String getRemoteID(Object obj)
    {
        String id = null;
          if (obj != null)
          {
              id = ((IRemoteObject)obj).getObjectId();
            Object o = objects.get(id);
            if (o == null) objects.put(id, obj);
          }
          else
            id = "-1";

        return id;
    }

    protected void addMethod(String name, RemoteMethod method)
    {
        methods.put(name, method);
    }

    protected RemoteMethod getMethod(String name)
    {
        return(RemoteMethod)methods.get(name);
    }

    /**
     * A BasisException is stored whole under $errorMessage; any other exception stores only its
     * message text, which may be null.
     */
    protected void _encodeError(IData dat, Exception ex)
    {
        IDataCursor dc = dat.getCursor();

        dc.insertAfter("$error", ex.getClass().getName());
        if(ex instanceof BasisException) dc.insertAfter("$errorMessage", ex);
        else dc.insertAfter("$errorMessage", ex.getMessage());

        dc.destroy();
    }

    // **************************************************************************************************************************
    //  Message Handler
    // **************************************************************************************************************************

    // -----------------------------------------------------------------------
    // handleMessage
    // -----------------------------------------------------------------------
    /**
     * Gets called from the Connection.
     */
    public void handleMessage(ILink conn, IMessage msg)
    {
        IData input = msg.getData();
        IData output = new MData();

        IDataCursor dc = input.getCursor();
        try
        {
            String oid = _getString(dc, "$oid");
            String method = _getString(dc, "$met");

            if (method.equals("$clear")) objects.remove(oid);
            else
            {
                // An unknown method name gives null here, so the NullPointerException below is
                // caught and sent back to the caller as an error reply.
                RemoteMethod rmethod = (RemoteMethod) methods.get(method);
                rmethod.invoke(getRemote(oid), input, output);
            }
        }
        catch(Exception ex)
        {
            ex.fillInStackTrace();
            _encodeError(output, ex);
        }
        finally
        {
            dc.destroy();
        }

        // Failures sending the reply are ignored, so the caller gets no answer in that case.
        try { conn.send(msg.getUUID(), null, null, output); }
        catch(CommException cex) { ; }
    }
}

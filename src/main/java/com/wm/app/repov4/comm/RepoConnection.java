package com.wm.app.repov4.comm;

import com.wm.app.repov4.IRepoEventListener;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.log.MessageObject;
import com.wm.app.repov4.server.IRepoServerChangeEvents;
import com.wm.app.repov4.server.RemoteRepoServerDirectoryImpl;
import com.wm.app.repov4.server.RemoteRepoServerQueueImpl;
import com.wm.app.repov4.server.RemoteRepoServerSessionImpl;
import com.wm.app.repov4.server.RemoteRepoServerSharedCursorImpl;
import com.wm.app.repov4.server.RepoServer;
import com.wm.app.repov4.util.RepoBasicData;
import com.wm.app.repov4.util.RepoServerConn;
import com.wm.app.rt.RemoteObject;
import com.wm.app.rt.RemoteObjectServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.BasisRuntimeException;
import com.wm.util.comm.Connection;
import com.wm.util.text.UUID;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Connection between client and server of the Repository API used by client
 * applications.
 *
 */
public class RepoConnection extends Connection implements ILinkListener {

    /**
     * Resource bundle that resolves the BAR.* message ids used in the error results below.
     */
    private final static String BUNDLE
	= "com.wm.app.repov4.resources.RepoExcpMsgs";

    /**
     *  Set local version identifier.
     */
    private final static int _repoVersion = 2;

    /**
     * Command used as part of the API, to get a reference to the root Repostiroy
     */
    public final static String GETREPOSERVERREFID = "repo:getrefid";

    /**
     * Command used as part of the API, to perform a list of commands
     */
    public final static String REPOBATCHCOMMAND = "repo:batchcmd";

    /**
     * Command used as part of the API, to register for an event notification
     */
    public final static String REPOREGISTEREVENT = "repo:register";

    /**
     * Command used as part of the API, to unregister for an event notification
     */
    public final static String REPOUNREGISTEREVENT = "repo:unregister";

    /**
     * Command used as part of the API, to notify that an event has happened
     */
    public final static String REPONOTIFYEVENT = "repo:notifyevent";

    /**
     * The key used to identify an IMessage[] array
     */
    public final static String COMMANDARRAY = "cmdarray";

    /**
     * The key used to identify an event IData
     */
    public final static String EVENT = "event";

    /**
     * The key used to identify an event action
     */
    public final static String EVENTACTION = "action";

    /**
     * The key used to identify an event path
     */
    public final static String EVENTKEY = "path";

    /**
     * Variable used for uniquely identifying the connection on start up.
     */
    private String _serverRefId = null;

    /**
     * Variable used for server side to notify client if an event to which it
     * has subscribed has occurred.
     */
    private IRepoServerChangeEvents _repoServer = null;

    /**
     * Event handler to notify remote client if an event it has
     * subscribed to has occurred.
     */
    private RemoteRepoEventHandler _handler = null;

    /**
     * The connection to the remote client.
     */
    private ILink _link = null;

    /**
     * Whether the link has been closed.
     */
    private boolean _linkClosed = false;

    /**
     * Constructor.
     *
     * @param connConfig     Configuration of the server
     * @param conn           The client ILink to which the connection is made
     * @param poll           Synchronous connection flag.
     * @see ILink
     * @see CommException
     */
    public RepoConnection(RepoServerConn connConfig,ILink conn, boolean poll) throws CommException {
        // The Connection superclass must be built before init registers handlers and thread bounds
        // on it.
        super(conn,poll);
        init(connConfig,conn);
    }

    /**
     * Constructor.
     *
     * @param connConfig     Configuration of the server
     * @param conn           The client ILink to which the connection is made.
     * @see ILink
     * @see CommException
     */
    public RepoConnection(RepoServerConn connConfig,ILink conn) throws CommException {
        super(conn);
        init(connConfig,conn);
    }

    /**
     * Initialization and connection setup.
     *
     * @param connConfig     Configuration of the server
     * @param conn           The client ILink to which the connection is made.
     * @see ILink
     * @see CommException
     */
    private void init(RepoServerConn connConfig,ILink conn) throws CommException {
        // Worker thread limits come from the server configuration, not from the link.
        setThreadPoolBounds(connConfig.getMinThreads(),connConfig.getMaxThreads());
        _link=conn;
        _handler=new RemoteRepoEventHandler();
        // Commands without a registered handler land here; they are only logged and the client
        // gets no reply.
        setDefaultHandler(new IMessageHandler() {
            public void handleMessage(ILink link,IMessage msg) {
                handleMsg(link,msg);
            }});
        // These command strings must match what the client sends, since dispatch is by exact
        // command name.
        registerMessageHandler(RepoConnection.GETREPOSERVERREFID,new RemoteRepoServer_GetRefId());
        registerMessageHandler(RepoConnection.REPOBATCHCOMMAND,new RemoteRepoServer_BatchCommand());
        registerMessageHandler(RepoConnection.REPOREGISTEREVENT,new RemoteRepoServer_RegisterEvent());
        registerMessageHandler(RepoConnection.REPOUNREGISTEREVENT,new RemoteRepoServer_UnregisterEvent());
        registerMessageHandler(RepoConnection.REPONOTIFYEVENT,new RemoteRepoServer_NotifyEvent());
        // The listener is attached before setLinkReady, so linkDown and linkError are reported
        // here from the first message on.
        setLinkListener(this);
        setLinkReady();
    }

    /**
     * Get representation of the ILink to which this instance is connected
     */
    public String toString() {
        // _link is null after linkError, so this throws from then on.
        return _link.toString();
    }

    /**
     * Get status of the connection
     */
    public boolean isLinkClosed() {
        return this._linkClosed;
    }

    /**
     * Link has gone down.
     */
    public void linkDown() {
        String s=null;
        if(_link!=null)
            s=_link.toString();

        RepoServer.log(new MessageObject(1,5,
                "00010", s));
        // Set only after logging; isLinkClosed reports true from here.
        this._linkClosed = true;
    }

    /**
     * Attempt to force a reconnect of a link.
     */
    public void linkReconnect() {
        String s=null;
        if(_link!=null)
            s=_link.toString();

        RepoServer.log(new MessageObject(1,5,
                "00012", s));
    }

    /**
     * Handle an unexpected message.
     */
    public void handleMsg(ILink link,IMessage msg) {
        // Logs this connection's own _link rather than the link argument.
        RepoServer.log(new MessageObject(1,5,
                "00013",_link.toString(), msg.toString()));
    }

    /**
     * Log the error
     */
    public void linkError(CommException error) {
        // The wrapped exception may be null; then only the outer CommException is described.
        Exception e=(Exception) error.getWrappedException();
        Thread activeThread=null;

        String emsg=error.getClass().getName()+":"+error.getMessage();
        if(e!=null)
            emsg+=" nested error:"+e.getClass().getName()+":"+e.getMessage();
        // The link is dropped before cleanup, and _linkClosed is set even though linkDown may also
        // set it.
        disconnect();
        this._linkClosed=true;
        // Removes every subscription made with this connection's _handler, so no further events
        // are pushed to this client. A failure is ignored so the object cleanup below still runs.
        try {
            if(_repoServer != null)
                _repoServer.unregisterAllEvents(this._handler);
        } catch(RepositoryException ee) {}
        // Sessions are collected here and logged off only after all shared cursors, directories
        // and queues of the connection are destroyed.
        Vector v=new Vector();
// get reference to objects of remote client
        Hashtable hm=RemoteObject._getConnectionCache(this);
        // Without a cache for this connection, no remote objects are cleaned up and only the log
        // entry below is written.
        if(hm!=null) {
        Enumeration enumvar=hm.elements();
        Object o=null;
        while(enumvar.hasMoreElements()) {
            o=enumvar.nextElement();
// method table no longer useful in client is long done
            if(o instanceof RemoteObjectServer) {
                ((RemoteObjectServer)o).clearMethodsTable();

                Hashtable refs=((RemoteObjectServer)o).getObjectRefs();
                Enumeration r=refs.elements();
                while(r.hasMoreElements()) {
                    Object obj=r.nextElement();
// stop and destroy shared cursors, directories and queues
                    if(obj instanceof RemoteRepoServerSharedCursorImpl) {
                        // The active thread is interrupted before destroy so a worker blocked on
                        // this object is woken rather than left waiting.
                        activeThread=((RemoteRepoServerSharedCursorImpl)obj).getActiveThread();
                        if(activeThread!=null) {
                            activeThread.interrupt();
                        }
                        ((RemoteRepoServerSharedCursorImpl)obj).destroy();
                    }
                    if(obj instanceof RemoteRepoServerDirectoryImpl) {
                        activeThread=((RemoteRepoServerDirectoryImpl)obj).getActiveThread();
                        if(activeThread!=null) {
                            activeThread.interrupt();
                         }
                        ((RemoteRepoServerDirectoryImpl)obj).destroy();
                    }
                    if(obj instanceof RemoteRepoServerQueueImpl) {
                        activeThread=((RemoteRepoServerQueueImpl)obj).getActiveThread();
                        if(activeThread!=null) {
                            activeThread.interrupt();
                         }
                        ((RemoteRepoServerQueueImpl)obj).destroy();
                    }
// add session references to list to remove after processing
                    if(obj instanceof RemoteRepoServerSessionImpl) {
                        v.addElement(obj);
                    }
                }
                // The references are cleared after the enumeration finishes, not while it is still
                // walking the table.
                refs.clear();
            }
        }

        RemoteRepoServerSessionImpl session=null;

        // log off every session that is not locked
        for(int i=0;i<v.size();i++) {
            session=(RemoteRepoServerSessionImpl)v.elementAt(i);
            try {
                // Locked sessions stay logged on. A failing logoff is ignored so the remaining
                // sessions are still processed.
                if(!session.isLocked())
                    session.logoff();
            } catch(RepositoryException ee) {}
        }
        v.removeAllElements();
        hm.clear();
        // The cache entry is dropped only after every object in it has been handled.
        RemoteObject._removeConnectionCache(this);
        }
        // This must run before _link is set to null on the next line, since the message uses
        // _link.
        RepoServer.log(new MessageObject(1,5,
                "00011",_link.toString(), emsg));
        // From here on toString, handleMsg and the event handler all dereference a null _link.
        _link=null;
    }

    /**
     * Set a reference which represents this connection and the server instance.
     *
     * @param refid            String reference id.
     * @param server            root repository
     */
   public void setRefId(String refid, IRepoServerChangeEvents server) {
        // Setting the ref id releases any GetRefId request that is still polling for it.
        this._serverRefId=refid;
        this._repoServer=server;
    }

    /**
     * Implementation for handling client message to retrieve connection ref id.
     */
    class RemoteRepoServer_GetRefId implements IMessageHandler {

        /**
         * Constructor
         *
         */
       public RemoteRepoServer_GetRefId() { }

        /**
         * Handle the message sent from the client to retrieve a reference to
         * the repository which represents the connection.
         *
         * @param link             ILink to which this is connected.
         * @param msg              Message which holds the client request.
         */
        public void handleMessage(ILink link,IMessage msg) {
            IData result=RepoBasicData.create();
            IDataCursor cursor=result.getCursor();
            // Polls every 500 ms with no upper limit until setRefId has run. Nothing in this class
            // notifies this monitor, so each pass waits the full interval.
            while(RepoConnection.this._serverRefId == null) {
                synchronized(this) {
                    try {
                        this.wait(500);
                    } catch(Exception e) {}
                }
            }
            // The reply echoes the request's uuid, command and properties so the client can match
            // it to its request.
            cursor.insertAfter("refid",RepoConnection.this._serverRefId);
            cursor.destroy();
            try {
                // If the send fails, the client receives no reply at all.
                link.send(msg.getUUID(),msg.getCommand(),msg.getProperties(),result);
            } catch(CommException e) {}
        }
    }

    /**
     * Implementation for handling client message to perform multiple commands
     * in a batch.
     */
     class RemoteRepoServer_BatchCommand implements IMessageHandler {

        /**
         * Constructor
         *
         */
       public RemoteRepoServer_BatchCommand() { }

        /**
         * Handle the message sent from the client to perform multiple commands
         * in a batch.
         *
         * @param link             ILink to which this is connected.
         * @param msg              Message which holds the client request.
         */
        public void handleMessage(ILink link,IMessage msg) {
            // Each batch gets its own collecting link, so replies from concurrent batches never
            // mix.
            BatchCmdLink mylink=new BatchCmdLink();
            IData result=RepoBasicData.create();
            IDataCursor cursor=result.getCursor();
            IData input=msg.getData();
            IDataCursor c=input.getCursor();
            // A batch without a cmdarray entry is still answered, with only an error in the
            // result.
            if(!c.first(RepoConnection.COMMANDARRAY)) {
                cursor.insertAfter("$errorMessage",new BasisRuntimeException("BAR.0006.1702",BUNDLE,new String[] { RepoConnection.COMMANDARRAY }));
            } else {
                IMessage[] cmds=(IMessage[])c.getValue();
                c.destroy();
                // Commands run synchronously in array order, so later commands see the effects of
                // earlier ones. The replies in $ret follow the same order.
                for(int i=0;i<cmds.length;i++) {
                    RepoConnection.this.handleSyncMsg(mylink,cmds[i]);
                }
                // The replies are copied to an array before the vector is emptied.
                IMessage[] r=new IMessage[mylink.results.size()];
                mylink.results.copyInto(r);
                mylink.results.removeAllElements();
                cursor.insertAfter("$ret",r);
            }
            cursor.destroy();
            try {
                link.send(msg.getUUID(),msg.getCommand(),msg.getProperties(),result);
            } catch(CommException e) {}
        }

        /**
         * Implementation of ILink used to batch multiple comamnds in a batch.
         *
         * @see RemoteRepoServer_BatchCommand
         */
        /*
        A batch request can consist of things like create a directory
        and then subsequent commands relative to that directory. On the server
        side to process these commands we can't do round trips back and forth to
        the client so we create a fake connection to which to pass these commands
        as if they were all on one synchronous connection.
        */
        class BatchCmdLink implements ILink {

            /**
             * One reply per batched command, in the order the commands were handled.
             */
            private Vector results=new Vector();

            // collects the reply of each batched command
            public void send(String uuid,
                    String cmd,
                    Properties prop,
                    IData data) throws CommException {
                // Each batched reply is kept as a message rather than being written to a socket.
                IMessage m=BasicMessage.createMessage(uuid,cmd,prop,data);
                results.addElement(m);
            }

            // not used
            public IMessage receive(boolean poll) throws CommException {
                // Commands are fed in through handleSyncMsg, so nothing is ever received on this
                // link.
                return null;
            }

            // not used
            public void disconnect() {}

            // not used
            public void setLinkListener(ILinkListener cl) {}

            // not used
            public ILinkParameters getLinkInfo() { return null; }
        }
    }

    /**
     * Implementation for handling client message of it's event it has subscribed
     * to.
     */
     class RemoteRepoServer_RegisterEvent implements IMessageHandler {

        /**
         * Constructor
         *
         */
       public RemoteRepoServer_RegisterEvent() {}

        /**
         * Handle the message sent from the client to subscribe to an event.
         *
         * @param link             ILink to which this is connected.
         * @param msg              Message which holds the client request.
         */
        public void handleMessage(ILink link,IMessage msg) {
            IData result=RepoBasicData.create();
            IDataCursor cursor=result.getCursor();
            IData input=msg.getData();
            IDataCursor c=input.getCursor();
            String key=null;
            if(!c.first(RepoConnection.EVENTKEY)) {
                cursor.insertAfter("$errorMessage",new BasisRuntimeException("BAR.0006.1702",BUNDLE,new String[] { RepoConnection.EVENTKEY }));
            }
            key=(String)c.getValue();
            int action=0;
            if(!c.first(RepoConnection.EVENTACTION)) {
                cursor.insertAfter("$errorMessage",new BasisRuntimeException("BAR.0006.1702",BUNDLE,new String[] { RepoConnection.EVENTACTION }));
            }
            // The action value must be an Integer.
            action=((Integer)c.getValue()).intValue();
            try {
                // All subscriptions of this connection share _handler, which is what linkError
                // later unregisters in one call.
                RepoConnection.this._repoServer.registerEventListener(key,action,RepoConnection.this._handler);
            } catch(RepositoryException e) {
                // A RepositoryException is returned to the client as its class name under $error
                // and its message under $errorMessage.
                cursor.insertAfter("$error",e.getClass().getName());
                cursor.insertAfter("$errorMessage",e.getMessage());
            }
            try {
                link.send(msg.getUUID(),msg.getCommand(),msg.getProperties(),result);
            } catch(CommException e) {}
        }
    }

    /**
     * Implementation for handling client message to unsubscribe to an event it
     * has subscribed to earlier.
     *
     *
     */
     class RemoteRepoServer_UnregisterEvent implements IMessageHandler {

        /**
         * Constructor
         *
         */
       public RemoteRepoServer_UnregisterEvent() {}

        /**
         * Handle the message sent from the client to unsubscribe from an event.
         *
         * @param link             ILink to which this is connected.
         * @param msg              Message which holds the client request.
         */
        public void handleMessage(ILink link,IMessage msg) {
            IData result=RepoBasicData.create();
            IDataCursor cursor=result.getCursor();
            IData input=msg.getData();
            IDataCursor c=input.getCursor();
            String key=null;
            if(!c.first(RepoConnection.EVENTKEY)) {
                cursor.insertAfter("$errorMessage",new BasisRuntimeException("BAR.0006.1702",BUNDLE,new String[] { RepoConnection.EVENTKEY }));
            }
            key=(String)c.getValue();
            int action=0;
            if(!c.first(RepoConnection.EVENTACTION)) {
                cursor.insertAfter("$errorMessage",new BasisRuntimeException("BAR.0006.1702",BUNDLE,new String[] { RepoConnection.EVENTACTION }));
            }
            // The action value must be an Integer, as in the register handler.
            action=((Integer)c.getValue()).intValue();
            try {
                // The listener must be the same _handler used at registration for the match to
                // succeed.
                RepoConnection.this._repoServer.unregisterEventListener(key,action,RepoConnection.this._handler);
            } catch(RepositoryException e) {
                cursor.insertAfter("$error",e.getClass().getName());
                cursor.insertAfter("$errorMessage",e.getMessage());
            }
            try {
                link.send(msg.getUUID(),msg.getCommand(),msg.getProperties(),result);
            } catch(CommException e) {}
        }
    }

    /**
     * Implementation for handling client message BACK from client regarding
     * notification of an event it has subscribed to.
     */
      class RemoteRepoServer_NotifyEvent implements IMessageHandler {

        /**
         * Constructor.
         *
         *
         */
       public RemoteRepoServer_NotifyEvent() { }

        /**
         * Handle the message sent from the client notifying that an event it
         * has registered for, has occurred. Used to synchronize client with
         * server.
         *
         * @param link             ILink to which this is connected.
         * @param msg              Message which holds the client request.
         */
        public void handleMessage(ILink link,IMessage msg) {
            // Notify messages are never answered, and a message without an event entry is ignored.
            IData event=null;
            IData input=msg.getData();
            IDataCursor c=input.getCursor();
            if(c.first(RepoConnection.EVENT)) {
                event=(IData)c.getValue();
                // Relies on setRefId having supplied _repoServer.
                RepoConnection.this._repoServer.fireEvent(event);
            }
        }
    }

    /**
     * Implementation on server side to notify registered client of an event it
     * has subscribed to, that has occurred.
     */
    class RemoteRepoEventHandler implements IRepoEventListener {

        /**
         * Constructor.
         *
         */
        public RemoteRepoEventHandler() { }

        /**
         * Notify the client that an event for which it has subscribed, has
         * occurred. Used to synchronize client with server.
         *
         * @param event            IData which holds event path and action,
         *                         which has occurred.
         */
        public void handleEvent(IData event) {
            IData data=RepoBasicData.create();
            IDataCursor cursor=data.getCursor();
            // Stored under the same EVENT key that the NotifyEvent handler reads.
            cursor.insertAfter(RepoConnection.EVENT,event);
            cursor.destroy();
            try {
                // This is not a reply, so it gets a fresh UUID and no properties. A failed send is
                // dropped silently.
                _link.send(UUID.generate(),RepoConnection.REPONOTIFYEVENT,null,data);
            } catch(CommException e) {
            }
        }
    }
}

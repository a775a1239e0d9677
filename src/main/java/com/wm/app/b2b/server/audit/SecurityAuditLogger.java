package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.SecurityEvent;
import com.wm.app.b2b.server.util.security.SecurityEventConf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

public class SecurityAuditLogger extends AbstractAuditLogger {
    private ResourceBundle securityBundle = null;
    /**
     * SimpleDateFormat is shared across calls and is not thread safe; every use is synchronized on
     * it.
     */
    private SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS", Locale.getDefault());

    /** Constructor
     */
    public SecurityAuditLogger() throws AuditException {
        super("Security Logger");
        securityBundle =
                ResourceBundle.getBundle("com.wm.resources.SecurityMsgBundle",
                                         Locale.getDefault());
    }
        
    /**
     * Return an IData[] containing a set of formatted 
     * audit log entries.
     * @param numLines Maximum number of entries to return.
     * @param reverse Whether to read the entries in reverse order.
     * @param startDate Only entries more recent than this date will be returned.
     * @param endDate Only entries older than this date will be returned.
     */ 
    @Override
    public IData[] getLogEntries(int numLines, boolean reverse,
                                 String startDate, String endDate)
        throws AuditException {

        IData[] entries =
            auditReader.readAuditEntries(numLines, reverse, startDate,
                                         endDate);
        for (IData entry : entries) {
            IDataCursor cursor = entry.getCursor();
            AuditUtils.replaceNullValue(cursor, "ParentContextID");
            cursor.destroy();
        }

        return entries;
    }

    /** Write a record to the audit 
     * @param type the type of the event
     * @param msgCode the messages resource id for the appropriate message
     * @param result the result of the event type, generally pass or fail
     * @param args the arguments to the messages
     */
    public void writeLog(String type, String msgCode, String result, Object[] args) {
        IAuditRuntime auditRt = null;
        String message = null;
        String currentUser = null;
        String clientID = null;
        
        // Nothing is written unless the logger is enabled and the security log is licensed.
        if (isLoggerEnabled() && AuditLogManager.isSecurityLogLicensed()) {
            SecurityEventConf conf = SecurityEventConf.getInstance();
            
            // if the server is starting up and it's not configured to audit startup
            // events just quietly return
            if (!Server.isRunning() && conf.getAuditOnStartup().equals("false")) {
                return;
            }

            // if this event is not permitted in the configuration just return            
            if (!conf.isEventAllowed(type, result)) {
                return;
            }

            // if there is no current user, the user is SYSTEM
            if (InvokeState.getCurrentUser() == null) {
                currentUser = "SYSTEM";
            } else {
                currentUser = InvokeState.getCurrentUser().getSourceName();
            }
 
            if(msgCode != null) {
                // ResourceBundle.getString throws when msgCode is missing; that happens outside
                // the try, so the exception reaches the caller.
                message = securityBundle.getString(msgCode);
                // format the message with the token strings
                if(args != null && message != null) {
                    // Arguments fill the MessageFormat placeholders of the bundle text, such as
                    // {0}.
                    message = MessageFormat.format(message, args);
                }
            }
            
            try {
                InvokeState invokeState = InvokeState.getCurrentState();
                if(invokeState != null) {
                    auditRt = invokeState.getAuditRuntime();
                }
                
                // A context is pushed only when the current runtime has none, so the published
                // record always has one.
                if (auditRt == null || auditRt.getContextStack().length < 1){
                    // without a usable audit runtime from the invoke state,
                    // get one from the audit log manager
                    auditRt = AuditLogManager.getAuditRuntime();
                    
                    // push an audit context
                    auditRt.pushContext();
                }
                
                IData audit = IDataFactory.create();
                IDataCursor cursor = audit.getCursor();
    
                cursor.insertAfter("AuditRecordType","com.wm.app.b2b.server.audit.type.SecurityRecordType");
                
                if (Server.isRunning()) {
                    // The client address is recorded only while the server is running and a socket
                    // is bound to the invocation; during startup ClientID is written as null.
                    if(InvokeState.getCurrentSocket() != null) {
                        clientID = InvokeState.getCurrentSocket().getInetAddress().getHostAddress();
                        cursor.insertAfter("ClientID", clientID);
                    }
                } else {
                    cursor.insertAfter("ClientID", null);
                }
    
                if(currentUser != null)
                    cursor.insertAfter("UserID", currentUser);
    
                if(type != null) {
                    // When a type is given, MESSAGE is inserted here and, if non-null, again
                    // below, so the record may hold two MESSAGE entries.
                    cursor.insertAfter("TYPE",type);
                    cursor.insertAfter("MESSAGE",message);
                } 
                
                if(message != null)
                    cursor.insertAfter("MESSAGE",message);
    
                if(result != null) {
                    cursor.insertAfter("RESULT",result);
                }
    
                cursor.destroy();
                // publish the audit
                
                auditRt.publishAudit(audit);
                                
                // Is an event required and does anyone care about it
                if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SecurityEvent")) {
                    // dateFormat is not thread safe so sync on it
                    synchronized(dateFormat) {
                        // The event timestamp is taken at send time, not from the audit record.
                        SecurityEvent event = new SecurityEvent(dateFormat.format(new Date()),
                                                               clientID,
                                                               AuditLogManager.getAuditServerId(),
                                                               currentUser,
                                                               type,
                                                               message,
                                                               result);
                        EventManager.sendEvent(event);             
                    }
                }             
            } catch (Exception e) {
            	Server.logError(e);
            }
            
            return;
        }
    }
}

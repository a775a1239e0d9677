/*
 * Finds where one named audit logger writes and reads its records back as IData arrays. create
 * maps a known logger name to its record type; the constructor resolves that logger's destination
 * once, through getDestination reading AuditConfig.xml. readAuditEntries turns the optional date
 * strings into Dates. It then hands off to AuditLogFileReader for a file or directory destination,
 * or to AuditLogJDBCReader over the ISCoreAudit pool for a data source, wrapping failures in
 * AuditException.
 */
package com.wm.app.b2b.server.audit.reader;

import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditReader;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.audit.type.DocumentRecordType;
import com.wm.app.b2b.server.audit.type.ErrorRecordType;
import com.wm.app.b2b.server.audit.type.SecurityRecordType;
import com.wm.app.b2b.server.audit.type.ServiceAssocRecordType;
import com.wm.app.b2b.server.audit.type.ServiceRecordType;
import com.wm.app.b2b.server.audit.type.SessionRecordType;
import com.wm.app.b2b.server.audit.type.TxInRecordType;
import com.wm.app.b2b.server.audit.type.TxOutRecordType;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AuditLogReader implements IAuditReader {
    /**
     * Entry keys for the internal fields; they equal the non-null names in
     * AuditLogJDBCReader.INTERNAL_DATA_FIELD_NAMES.
     */
    public static final String ROOT_CONTEXT_ID = "RootContextID",
                               PARENT_CONTEXT_ID = "ParentContextID",
                               CONTEXT_ID = "ContextID",
                               SERVER_ID = "ServerID",
                               AUDIT_TIMESTAMP  = "AuditTimestamp",
                               TIMESTAMP  = "Timestamp";

    private final String _name;
    
    private final IWmAuditRecordType _recordType;
    /**
     * Set once by the constructor; null when no destination is found, and then reads return null.
     */
    private IWmDestinationConfig _destConfig;
    
    /**
     * Names must match exactly, case included; an unknown name returns null rather than throwing,
     * while the constructor may still throw for a known name whose logger is not registered.
     */
    public static final AuditLogReader create(String loggerName) throws AuditException {
        
        if ("Service Logger".equals(loggerName))
            return new AuditLogReader("Service Logger", new ServiceRecordType());
        
        else if ("ServiceAssoc Logger".equals(loggerName))
            return new AuditLogReader("ServiceAssoc Logger", new ServiceAssocRecordType());
        
        else if ("Session Logger".equals(loggerName))
            return new AuditLogReader("Session Logger", new SessionRecordType());
        
        else if ("Error Logger".equals(loggerName)) 
            return new AuditLogReader("Error Logger", new ErrorRecordType());
        
        else if ("Document Logger".equals(loggerName)) 
            return new AuditLogReader("Document Logger", new DocumentRecordType());
        
        else if ("Security Logger".equals(loggerName)) 
            return new AuditLogReader("Security Logger", new SecurityRecordType());
        
        else if ("Guaranteed Delivery Inbound Logger".equals(loggerName)) {
            return new AuditLogReader("Guaranteed Delivery Inbound Logger", new TxInRecordType());
        }

        else if ("Guaranteed Delivery Outbound Logger".equals(loggerName)) {
            return new AuditLogReader("Guaranteed Delivery Outbound Logger", new TxOutRecordType());
        }
        
        return null;
    }

    
    /**
     * Throws AuditException when the logger provider has no logger of this name or the config
     * lists no loggers.
     */
    public AuditLogReader(String name, IWmAuditRecordType recordType) throws AuditException {
        _name = name;
        _recordType = recordType;
        
        // get the destination type
        _destConfig = getDestination(_name);
    }
    
    /**
     * With no date strings, the start is the beginning of today and there is no end bound.
     */
    public IData[] readAuditEntries(int numEntries, boolean reverse) throws AuditException {
        return readAuditEntries(numEntries, reverse, null, null);
    }


    /**
     * Reads audit entries from the configured destination (a file, a directory or
     * a JDBC datasource).  Returns null if no destination is configured.
     * 
     * @param numEntries - maximum number of entries to return
     * @param reverse - true if the order is to be returned in reverse order
     * @param startDateStr - if non-null restricts the entries returned to those after
     * the specified date/time, formatted as yyyy-MM-dd HH:mm:ss.  If null, the start
     * of today is used.
     * @param endDateStr - If non-null restricts the entries returned to those before
     * the specified date/time.  See startDateStr.
     * @throws AuditException
     */
    public IData[] readAuditEntries(int numEntries, boolean reverse, String startDateStr, String endDateStr) throws AuditException {
        
        // A null start string defaults to the start of today, but a string that fails to parse
        // becomes null and so removes the start bound; a null or unparsable end string likewise
        // means no end bound.
        Date startDate = startDateStr == null ? today() : toDate(startDateStr);
        Date endDate = toDate(endDateStr);
        
        IWmDestinationConfig dest = _destConfig;                 

        if (dest != null) {
            
            // Checked in order file, directory, data source; a destination of none of these kinds
            // falls through to the null return.
            if (dest.isFile()){
                
                AuditLogFileReader rdr = new AuditLogFileReader(_name, _recordType);
                
                // The destination's URI path is used directly as a file system path.
                String fileName = dest.getUriPath(); 
                try {
                    List<IData> entries = rdr.readFile(new File(fileName), numEntries, reverse, startDate, endDate);
                    return entries.toArray(new IData[0]);
                } catch (Exception e) {
                    throw new AuditException(e);
                }
                
            } else if (dest.isDirectory()) {
                AuditLogFileReader rdr = new AuditLogFileReader(_name, _recordType);  
                try {
                    List<IData> entries = rdr.readDirectory(new File(dest.getUriPath()), numEntries, reverse, startDate, endDate);
                    return entries.toArray(new IData[0]);
                } catch (Exception e) {
                    throw new AuditException(e);
                }
            } else if (dest.isDataSource()) {
                
                IJDBCConnPool pool = null;
                try {
                    // Failure to obtain the pool is reported as AuditException before any reader
                    // is built.
                    pool = JDBCConnectionManager.getConnPool(AuditLogJDBCReader.JDBC_POOL_NAME);
                } catch (Exception e) {
                    throw new AuditException(e);
                }
                
                
                // A new JDBC reader per call; only read errors from its cleanup reach the catch
                // below, since read itself swallows query errors.
                AuditLogJDBCReader rdr = new AuditLogJDBCReader(pool, _name, _recordType);
                
                try {
                    List<IData> entries = rdr.read(numEntries, reverse, startDate, endDate);
                    return entries.toArray(new IData[0]);
                } catch (Exception e) {
                    throw new AuditException(e);
                }
            }
            
            
        }
        
        // Reached when no destination was resolved or its kind is not recognised.
        return null;
    }

    
    /**
     * returns the date object for a date string formatted as yyyy-MM-dd HH:mm:ss.
     * 
     * @param dateStr
     * @return Date object, or null if dateStr is null or cannot be parsed
     */
    public Date toDate(String dateStr){
        // Parsing is strict (non-lenient), so a month of 13 is rejected rather than rolled over;
        // the string is read in the default time zone, and text after the seconds is ignored by
        // parse.
        if (dateStr == null){
            return null;
        }
    
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sd.setLenient(false);
        
        try {
            Date date =  sd.parse(dateStr);
            return date;
        }catch(ParseException pe){
            return null;
        }
    }
    
    /**
     * 
     * @return Date for the beginning of today
     */
    public Date today(){
        // Clears all fields and copies back only year, month and day, so the result is midnight of
        // today in the default time zone.
        Calendar now = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        today.clear();
        int [] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};
        for (int field:fields){
            today.set(field, now.get(field));
        }
        return today.getTime();
    }

    /**
     * Only inspects the destination resolved at construction; no configuration is read again.
     */
    public boolean isDestinationDatabase() throws AuditException {
        
        IWmDestinationConfig destConfig = _destConfig;
        
        if (destConfig != null) {
            if (destConfig.isDataSource()){
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Requires the logger to exist in the provider, then rereads AuditConfig.xml on every call.
     * For each logger config with a matching name it takes that config's destination name, or
     * failing that its queue's destination. It returns the first destination with that name, and
     * ends with null if none resolves.
     */
    protected IWmDestinationConfig getDestination(String loggerName) throws AuditException {
        IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
        if (logger == null)
            throw new AuditException(loggerName + " could not be found.");

        IWmAuditingConfig config = WmAuditingComponent.getConfigurator().readAuditingConfig("AuditConfig.xml");
        IWmLoggerConfig[] lgrCfgs = config.getLoggers();

        if(lgrCfgs == null)
            throw new AuditException("no loggers for " + loggerName);

        // get destination for logger
        for(IWmLoggerConfig lcfg : lgrCfgs) {
            if(loggerName.equals(lcfg.getName())) {
                String destName = lcfg.getDestination();
                
                // if the logger cfg does not have the destination name then get it from the queue
                if ((destName == null) || (destName.length() <= 0)) {
                    
                    String queueName = lcfg.getQueue();
                    
                    // get the queues
                    IWmQueueConfig[] queues = config.getQueues();
                    if(queues != null) {
                        for(IWmQueueConfig q : queues) {
                            // The first queue with a matching name supplies the destination.
                            if(q.getName().equals(queueName)) {
                                destName = q.getDestination();
                                break;
                            }
                        }
                    }
                }
                    
                IWmDestinationConfig dest = null;
                // get the corresponding destination from the list
                if ((destName != null) && (destName.length() > 0)) {
                    IWmDestinationConfig[] destinations = config.getDestinations();
                    if(destinations != null) {
                        for(IWmDestinationConfig d : destinations) {
                            if(d.getName().equals(destName)) {
                                // The first destination with a matching name wins; later
                                // duplicates are never seen.
                                return d;
                            }
                        }
                    }
                }
            }
        }
                     
        return null;
    }

}

package com.wm.app.audit.impl;

import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.talrero.sc.auditing.api.logger.IWmAuditLoggerAdmin;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.BasisRuntimeException;

import java.util.Iterator;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class  AuditRuntime
	implements IAuditRuntime
{
    // instance vars
    private Stack<String>           _contexts;
    private Stack<String>           _auditedContexts;

    // static vars
    private static IWmAuditingAdministrator _admin;
    /**
     * Shared cache of record type to whether its logger's destination is a file or directory; see
     * loggingToFile.
     */
    private static ConcurrentHashMap<String, Boolean> _recTypesToFile = new ConcurrentHashMap<String, Boolean>(27);

    // constants
    private static final String ERR_NULL_REC = "BAA.0000.0040";
    private static final String ERR_MISSING_KEY = "BAA.0000.0053";
    private static final String ERR_NO_LOGGER = "BAA.0000.0054";
    private static final String ERR_BATCH_FAIL1 = "BAA.0000.0055";
    private static final String ERR_BATCH_FAIL2 = "BAA.0000.0056";
    private static final String ERR_AUDIT_FAIL1 = "BAA.0000.0057";
    private static final String ERR_AUDIT_FAIL2 = "BAA.0000.0058";
    private static final String ERR_BAD_FLDTYPE = "BAA.0000.0059";
    private static final String ERR_BAD_FLD = "BAA.0000.0060";
    private static final String ERR_DUP_CTX = "BAA.0000.0061";
    private static final String ERR_BAD_RECTYPE = "BAA.0000.0062";
    private static final String ERR_NO_REC = "BAA.0000.0063";
    private static final String ERR_NO_FLDS = "BAA.0000.0064";


    // ------------------------------------------------------------------------
    // constructors
    // ------------------------------------------------------------------------

	public AuditRuntime(String[] ctxstk)
	{
    	// When the array is null, the stack is left empty and a context is generated on the first
    	// publish.
    	this() ;
        if(ctxstk != null)
        {
            validateContextID(ctxstk);
    		this.setContextStack(ctxstk);
        }
    }

    public AuditRuntime(String ctxid)
    {
        this();
        validateContextID(ctxid);
        _contexts.push(ctxid);
    }

    public AuditRuntime()
    {
        _contexts = new Stack<String>();
        _auditedContexts = new Stack<String>();

        // The administrator is static and is reassigned by every constructor, so all instances
        // share the most recent one.
        _admin = WmAuditingComponent.getAdministrator();
    }

    // ------------------------------------------------------------------------
    // Implementation of IAuditRuntime
    // ------------------------------------------------------------------------

	public void publishAudit(IData[] event)
		throws AuditException
	{
        publishAudit(event, false);
	}

	public void publishAudit(IData[] event, boolean validate)
		throws AuditException
	{
        // An empty batch is a no-op. Any null element fails the whole batch before anything is
        // logged.
        if(event.length == 0)
        {
            return;
        }
        for(int i=0;i<event.length;i++)
        {
			if(event[i] == null)
            {
				throw new AuditException(ERR_NULL_REC, null);
            }
        }

        String recordType = null;
        String loggerName = null;
		IWmAuditRecord[] records = new IWmAuditRecord[event.length];

        // make sure that every record has an AuditRecordType field
        for(int i=0;i<event.length;i++)
        {
            IDataCursor cur = event[i].getCursor(); 
            // make sure that there is the record type is provided
            if(!cur.first("AuditRecordType"))
            {
                throw new AuditException(ERR_MISSING_KEY, 
                                            "AuditRecordType", "AuditRecordType missing");
            }
            recordType = (String)cur.getValue();
            // A batch whose record types map to different loggers is published record by record,
            // each through its own type's logger; otherwise the batch goes to their one logger.
            String recLoggerName = AuditLoggerRegistrar.getLoggerName(recordType);
            if(i > 0 && (loggerName == null ? recLoggerName != null : !loggerName.equals(recLoggerName)))
            {
                for(int j=0;j<event.length;j++)
                {
                    publishAudit(event[j], validate);
                }
                return;
            }
            loggerName = recLoggerName;
            records[i] = createRecord(cur, recordType, validate);
        }

    	IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
        if(logger == null)
        {
            throw new AuditException(ERR_NO_LOGGER, loggerName, "Could not create logger.");
        }
        // Every logged record needs a context; when none has been pushed, a fresh one is pushed
        // and stays on this runtime's stack for later calls.
        if(_contexts.size() == 0)
        {
            this.pushContext(generateContextId());
        }
        // The context stack is parsed as UUIDs here, so every entry must be in UUID string form.
        logger.setContextStack(getContextStackAsUUIDs());

        try
        {
            logger.logRecord(records);
        }
        catch(WmAuditException e)
        {
            // Records before numLogged were written; only the remainder is handed to failRecord.
            // Example: 10 records with 4 processed gives newSz 6, copied from index 4. If every
            // record was processed, the exception is swallowed and the call returns normally.
            int numLogged = e.getNumRecordsProcessed();
            int newSz = records.length - numLogged; 
        	String[] parms = {Integer.toString(numLogged), Integer.toString(newSz)};

            if(newSz > 0)    
            {
                IWmAuditRecord[] newRecs = new IWmAuditRecord[newSz];
                System.arraycopy(records, numLogged, newRecs, 0, newSz);
                // The two error codes tell the caller whether the unlogged records were handed off
                // by failRecord or lost outright.
                if(logger.failRecord(newRecs))
                {
            	    AuditException ae = new AuditException(ERR_BATCH_FAIL1, parms, null);
                    ae.setWrappedException(e);
                    throw ae;
                }
                else
                {
            	    AuditException ae = new AuditException(ERR_BATCH_FAIL2, parms, null);
                    ae.setWrappedException(e);
                    throw ae;
                }
            }
        }
	}


    public void publishAudit(IData event)
		throws AuditException
	{
        publishAudit(event, false);
	}

	public void publishAudit(IData event, boolean validate)
		throws AuditException
	{
        if(event == null)
        {
            throw new AuditException(ERR_NULL_REC, null);
        }

        String recordType = null;
        String loggerName = null;

        // make sure that there is the record type is provided
        IDataCursor cur = event.getCursor(); 
        if(!cur.first("AuditRecordType"))
        {
            throw new AuditException(ERR_MISSING_KEY, 
                                        "AuditRecordType", "AuditRecordType missing");
        }

        // get record type
        recordType = (String)cur.getValue();
        IWmAuditRecord rec = createRecord(cur, recordType, validate);

        loggerName = AuditLoggerRegistrar.getLoggerName(recordType);	 

        IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
        if(logger == null)
        {
            throw new AuditException(ERR_NO_LOGGER, loggerName, "Could not create logger.");
        }
        if(_contexts.size() == 0)
        {
            this.pushContext(generateContextId());
        }
        logger.setContextStack(getContextStackAsUUIDs());

        try
        {
            logger.logRecord(rec);
        }
        catch(WmAuditException e)
        {
            // As with the batch path, the error code records whether failRecord accepted the
            // record after logRecord failed.
            if(logger.failRecord(rec))
            {
            	AuditException ae = new AuditException(ERR_AUDIT_FAIL1, "Auditing failed.");
                ae.setWrappedException(e);
                throw ae;
            }
            else
            {
            	AuditException ae = new AuditException(ERR_AUDIT_FAIL2, "Auditing failed.");
                ae.setWrappedException(e);
                throw ae;
            }
        }
    }

    /**
		Publishes an a series of auditing records given the header details
		and a list of the details.

		@params header the header details
		@params body the records for each entry
	*/
	public void publishAudit(IData header, IData[] body)
		throws AuditException
	{
        if ( header == null )
            throw new AuditException(ERR_NULL_REC, null);

        publishAudit(header, body, false);
    }

	/**
		Publishes an a series of auditing records given the header details
		and a list of the details.

		@params header the header details
		@params body the records for each entry
	*/
	public synchronized void publishAudit(IData header, IData[] body, boolean validate)
		throws AuditException
	{
        if ( header == null )
            throw new AuditException(ERR_NULL_REC, null);

        IDataCursor hdcursor = header.getCursor();
        IDataCursor cursor = null;

		// Iterate over the body merging it with the header
		for ( int i=0; i < body.length; i++ )
		{
			// Insert all header fields into the body record
			cursor = body[i].getCursor();
			hdcursor.home();
			while ( hdcursor.next() )
			{
				// Header entries are inserted at the start of each body record before the record
				// is published, so the caller's body IData objects are changed. Each record is
				// published on its own, and a failure stops the remaining records.
				cursor.insertBefore(hdcursor.getKey(), hdcursor.getValue());
			}
		
			//log the resulting audit
			cursor.destroy();
			publishAudit(body[i], validate);
		}
	
        hdcursor.destroy();
	}

    private IWmAuditRecord createRecord(IDataCursor cur, String recordType, boolean validate)
        throws AuditException
    {
        IWmAuditTypeManager atm = WmAuditingComponent.getTypeManager();
        IWmAuditRecordType recType = atm.getAuditRecordType(recordType);
        if(recType == null)
        {
            // A type that is unknown to the type manager, or that cannot make a record, raises an
            // unchecked exception rather than AuditException.
            throw new BasisRuntimeException(ERR_BAD_RECTYPE, recordType);
        }
        
        IWmAuditRecord rec = atm.createAuditRecord(recordType);

        if(rec == null)
        {
            throw new BasisRuntimeException(ERR_NO_REC, recordType);
        }

       	IWmAuditField[] flds = rec.getAuditFields();
        IWmAuditFieldType[] fldTypes = recType.getFieldTypes();
		if ( fldTypes == null || fldTypes.length == 0 )
		{
			throw new BasisRuntimeException(ERR_NO_FLDS, recordType);
		}
		else
		{
			for(int i=0;i<flds.length;i++)
			{
            	// Field types are matched to record fields by index, so this loop relies on the
            	// record type listing at least as many field types as the record has fields, in
            	// the same order.
            	if(!(fldTypes[i] instanceof AuditFieldType))
                {
                    throw new AuditException(ERR_BAD_FLDTYPE, fldTypes[i].getClass().getName(),
                                                "Bad audit field type.");
                }

                // get the value from the field's source key
                String key = ((AuditFieldType)fldTypes[i]).getSourceKey();
                // A source key absent from the event leaves the field unset rather than failing;
                // validation below still runs on that unset field.
                if(cur.first(key))
                {
                    int jdbcType = fldTypes[i].getJdbcType();
                    if(jdbcType == java.sql.Types.VARCHAR || jdbcType == java.sql.Types.CHAR)
                    {
                        int maxLength = fldTypes[i].getLength();
                        String val = (String)cur.getValue();
                        if(val != null)
                        {
                            if(val.length() > maxLength)
                            {
                                // A value longer than the column is cut to maxLength - 4
                                // characters plus "..." (three characters), so it ends one short
                                // of the limit; for example a limit of 10 gives 6 characters plus
                                // "..." for a length of 9. A maxLength below 4 makes substring
                                // throw.
                                val = val.substring(0, maxLength - 4) + "...";
                            }
                            flds[i].setValue(val);
                       	}
                    }
                    else if(jdbcType == java.sql.Types.BLOB) 
                    {
                        // When the logger for this record type writes to a file or directory,
                        // binary payloads are dropped and the field is set to null instead of
                        // holding the bytes.
                        if(this.loggingToFile(recordType))
						{
                            flds[i].setValue((byte[])null);
                        }
                        else
                        {
                            flds[i].setValue((byte[])cur.getValue());
                        }
                    }
                    else
                    {
       					flds[i].setValue(cur.getValue());
                    }
                }
                if(validate)
                {
                    if(!flds[i].validate())
                    {
			        	throw new AuditException(ERR_BAD_FLD, 
						                         			((AuditFieldType)fldTypes[i]).getSourceKey(),
                                                            "Bad audit field.");
                    }
                }
			}
        }
		return rec;
    }
            
	/**
	 * Generates a new context ID for an audit transaction.
	 * <p>Pushes a new transaction context ID onto the internal stack.
	 * <p>The context ID is generated by generateContextId()
	 * (a UUID in string from).
	 * @return The new context ID value.
	 */
     
	public synchronized String pushContext()
	{
		String ctxid = generateContextId();
		return _contexts.push(ctxid);
	}

    /**
     *  This method allows the caller to push a specific transaction context ID onto the stack.
     *  @param contextId A specific transaction context ID value.
     */
    public synchronized void pushContext(String contextId)
    {
        validateContextID(contextId);
        _contexts.push(contextId);
    }

	/**
	 * Removes and returns the most recently pushed context ID in the internal stack of context IDs.
	 * @return String containing the most recently pushed context ID value.
	 */
    public synchronized String popContext()
    {
        String c = null;
     
        if(!_contexts.empty())
        {
            c = _contexts.pop();
        }
     
        return c;
    }

	/**
	 * Returns the entire stack of context ID values in string format.
	 * @return an array containing the entire stack of context ID values.
	 */
	public synchronized String[] getContextStack()
	{
		return _contexts.toArray(new String[] {});
	}

    public synchronized void setContextStack(String[] contexts)
    {
        // empty the stack
        _contexts.removeAllElements();

		if(contexts != null)
		{
            validateContextID(contexts);
        	for(int i=0;i< contexts.length;i++)
        	{
            	_contexts.push(contexts[i]);
        	}
        }
    }

    public synchronized UUID[] getContextStackAsUUIDs()
    {
		UUID[] ctxs = new UUID[_contexts.size()];
        int idx = 0;

        for(Iterator<String> iter = _contexts.iterator();iter.hasNext();)
        {
            ctxs[idx++] = UUID.fromString(iter.next());
        }
        
		return ctxs;
    }

	/**
	 * This method allows the caller to push a specific audited transaction context ID onto the stack.
	 * @param contextId A specific transaction context ID value.
	 */
    public synchronized void pushAuditedContext(String contextId)
    {
        validateContextID(contextId, true);
        _auditedContexts.push(contextId);
    }

	/**
	 * Removes and returns the most recently pushed context ID in the internal stack of audited context IDs.
	 * @return String containing the most recently pushed context ID value.
	 */
    public synchronized String popAuditedContext()
    {
        String c = null;

        if(!_auditedContexts.empty())
        {
                c = _auditedContexts.pop();
        }

        return c;
    }

	/**
	 * Returns the entire stack of audited context ID values in string format.
	 * @return an array containing the entire stack of audited context ID values.
	*/
	public synchronized String[] getAuditedContextStack()
	{
		return _auditedContexts.toArray(new String[] {});
	}

	/**
	 * This methods lets you empty an internal stack and populate it with 
	 * context IDs from an external stack.
	 * @param contexts An array containing the entire stack of context ID values.
	 */
	public synchronized void setAuditedContextStack(String[] contexts)
	{
		// empty the stack
		_auditedContexts.removeAllElements();

        if(contexts != null)
        {
            validateContextID(contexts);
		
			for(int i=0;i< contexts.length;i++)
			{
				_auditedContexts.push(contexts[i]);
			}
        }
	}
	
	public String getCurrentAuditedContextId()
	{
		String lastId = null;

		if (!_auditedContexts.isEmpty())
		{
			lastId = _auditedContexts.peek();
		}
		
		return lastId;
	}

	public synchronized String generateContextId()
	{
		return com.wm.util.text.UUID.generate2();
	}

	public String convertContextId(String context)
	{
		StringBuffer ctx = new StringBuffer();
		// Only a 32-character string is regrouped into the 8-4-4-4-12 dashed layout; any other
		// length leaves the buffer empty, and the empty string then fails validation.
		if(context.length() == 32)
		{
			ctx.append(context.substring(0, 8));
			ctx.append('-');
			ctx.append(context.substring(8, 12));
			ctx.append('-');
			ctx.append(context.substring(12, 16));
			ctx.append('-');
			ctx.append(context.substring(16, 20));
			ctx.append('-');
			ctx.append(context.substring(20, 32));
		}
		String ctxId = ctx.toString();
		validateContextID(ctxId);
		return ctxId;
	}

	private void validateContextID(String[] contexts)
	{
		for(int i=0;i< contexts.length;i++)
		{
			try
			{
				validateContextID(contexts[i]);
			}
			catch(Exception e)
			{
				// A 32-character ID is taken as an undashed UUID and rewritten in place in the
				// caller's array as the dashed form. Any other invalid or duplicate ID is skipped
				// silently, yet it is still pushed by the caller.
				if(contexts[i].length() == 32)
				{
					contexts[i] = this.convertContextId(contexts[i]);
				}
			}
		}
	}

	private void validateContextID(String context)
	{
		validateContextID(context, false);
	}

	private void validateContextID(String context, boolean auditedContexts)
	{
        // validate for valid format
		try
		{
        	UUID.fromString(context);
		}
		catch(IllegalArgumentException e)
		{
			throw new BasisRuntimeException("BAA.0000.0037", 
											"com.wm.app.audit.resources.AuditExcpMsgs", 
											"Invalid context ID format.");
		}

        // check for duplicate
        String[] ctxs;

        // Duplicates are checked only against the stack being pushed to; the same ID may sit on
        // both stacks.
        if(auditedContexts)
        {
            ctxs = _auditedContexts.toArray(new String[]{});
        }
        else
        {
            ctxs = _contexts.toArray(new String[]{});
        }
        
        for(int i=0;i<ctxs.length;i++)
        {
            // Pushing an ID that is already on the chosen stack is rejected, so each stack holds
            // distinct IDs.
            if(context.equals(ctxs[i]))
            {
		        throw new BasisRuntimeException(ERR_DUP_CTX, 
											    "com.wm.app.audit.resources.AuditExcpMsgs", 
											    "Duplicate context id.");
            }
        }
	}

	private boolean loggingToFile(String recType)
	{
        boolean toFile = false;

		// The file/directory decision is cached per record type for the whole JVM. It is cached
		// only when a destination admin is found, so a missing logger or destination is looked up
		// again on the next call.
		if(_recTypesToFile.containsKey(recType))
		{
            toFile = _recTypesToFile.get(recType).booleanValue();
		}
        else
        {
        	String logger = AuditLoggerRegistrar.getLoggerName(recType);
            IWmAuditLoggerAdmin loggerAdmin = _admin.getAuditLoggerAdmin(logger);
            if(loggerAdmin != null)
            {
                IWmLoggerConfig loggerCfg = loggerAdmin.getConfiguration(); 
				IWmAuditDestinationAdmin destAdmin = 
										_admin.getAuditDestinationAdmin(loggerCfg.getDestination());
                if(destAdmin != null)
				{
                    IWmDestinationConfig destCfg = destAdmin.getConfiguration();
                    toFile = ( destCfg.isDirectory() || destCfg.isFile() );
					_recTypesToFile.put(recType, Boolean.valueOf(toFile));
                }
            }
        }
        return toFile;
	}

    @Override
    public Object clone()
    {
        AuditRuntime rt = null;
        // only the context stack is copied
        rt = new AuditRuntime(this.getContextStack());
        return rt;
    }

}

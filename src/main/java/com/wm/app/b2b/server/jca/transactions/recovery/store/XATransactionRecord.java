package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Vector;

/**
 * Represents a transactional unit of work that has one or more XA resources
 * participating in the transaction.
 */
public class XATransactionRecord implements IDataPortable
{
	public static final String KEY_XID			      = "XID";
	public static final String KEY_GBL_TX_STATUS	  = "GBL_TX_STATUS";
	public static final String KEY_RESOURCE_TX_STATUS = "RES_TX_STATUS";
	public static final String KEY_XARESOURCES    = "XARESOURCES";
	public static final String KEY_XARESOLUTION_ERROR	  = "XARESERROR";
	public static final String KEY_XARESOURCES_LOG    = "XARESLOG";
	
	
	/**
	 * Xid of the transaction
	 */
	private String _xid;

	/**
	 * Log of the global transaction statuses, as strings
	 */
	private Vector _glbTxLog;

	/**
	 * XA resource list
	 */
	private Vector _resourceList;

	/**
	 * Key: XAResource name
	 * Value: Vector of that resource's transaction statuses, as strings
	 */
	private HashMap _resourceTxLogs = new HashMap(3);
	
	/**
	 * Description for the XA resolution error, if any
	 */
	private String _xaResolutionError;

	public XATransactionRecord()
	{	
	}
	
	XATransactionRecord(String xid)
	{
		_xid = xid;
	}


	/**
	 * Creates a Transaction object from IData.
	 *
	 * @param data	Data that represents a transaction
	 */
	public XATransactionRecord(IData data)
	{
		setFromData(data);
	}

	/**
	 * Get the xid of the transaction.
	 *
	 * @return		Xid for the transaction
	 */
	public String getXid()
	{
		return _xid;
	}

	/**
	 *
	 * @return the global status of the transaction, or -1 if not
	 * 			found.
	 */
	public int getGlobalTXStatus()
	{
		int lastTxStatus = -1;
		if (_glbTxLog != null)  
		{
			try
			{
				// lastElement throws on an empty log; the catch below turns that, a null entry or
				// a non-numeric string into the -1 result.
				String status = (String)_glbTxLog.lastElement();
				if (status != null && status.length() > 0)
				{
					lastTxStatus = Integer.parseInt(status);
				}
			}
			catch(Throwable t)
			{
				//Ignore
			}
		}
		return lastTxStatus;
	}
	 
	/**
	 * Appends the given status to the global transaction log.
	 * @param status
	 */
	public void setGlobalTXStatus(int status)
	{
		// The log is created lazily, so a record never given a status, or loaded from data without
		// this key, keeps a null log and getGlobalTXLog returns null.
		if (_glbTxLog == null) _glbTxLog = new Vector();		
		//Just add to the log
		String statStr = String.valueOf(status);
		// Statuses are kept as strings so the log can be stored in IData; each call appends, so
		// the log keeps every status in order and the last one counts.
		_glbTxLog.add(statStr);
	}

	/**
	 * 
	 * @return the global transaction log
	 */
	public Vector getGlobalTXLog()
	{
		return _glbTxLog;
	}

	/**
	 * Gets the xa resource transaction status for the xaresource participating
	 * @param xaresource
	 * @return the last status of the resource, or -1 if not found
	 */
	public int getResourceTXStatus( String xaresource)
	{
		int lastTxStatus = -1;
		Vector resourceTxLog = getResourceTXLog(xaresource);
		if (resourceTxLog != null) 
		{
			try
			{
				// Same rule as the global status: an empty, null or unparsable last entry yields
				// -1 rather than an exception.
				String status = (String)resourceTxLog.lastElement();
				if (status != null && status.length() > 0)
				{
					lastTxStatus = Integer.parseInt(status);
				}
			}
			catch(Throwable t)
			{
				//Ignore
			}
		}
		return lastTxStatus;
	}

	public void setResourceTXStatus(String xaresource, int status)
	{
		//Just add to the log
		Vector resourceTxLog = getResourceTXLog(xaresource);
		if (resourceTxLog == null) 
		{
			resourceTxLog = new Vector();
		}
		String statStr = String.valueOf(status);
		resourceTxLog.add(statStr);
		// Put again even when the Vector already existed; this is only needed the first time, when
		// the new Vector has to enter the map.
		setResourceTXLog(xaresource, resourceTxLog);
	}

	/**
	 * Get the transaction log for the given XAResource name
	 */
	protected Vector getResourceTXLog(String xaresource)
	{
		return (Vector)_resourceTxLogs.get(xaresource);
	}
	
	/**
	 * Set the transaction log for the given XAResource name
	 */
	protected void setResourceTXLog(String xaresource, Vector log)
	{
		_resourceTxLogs.put(xaresource, log);
	}

	/**
	 * Sets the description for the XA resolution error, if any
	 * 
	 * @param error
	 */
	public void setResolutionError(String error)
	{
		this._xaResolutionError = error;
	}
	
	/**
	 * Returns the description for the XA resolution error. Will return
	 * null if there is no XA resolution error
	 * 
	 * @return the resolution error description
	 */
	public String getResolutionError()
	{
		return _xaResolutionError;
	}
	
	/**
	 * Get the participating XA resources for this transaction
	 * 
	 * @return map of resource name to its transaction log
	 */
	public HashMap getParticipatingResources()
	{
		// The live map is returned, so callers' changes alter this record's per-resource logs.
		return _resourceTxLogs;
	}
	
	/**
	 * Get the XA resource of the transaction.
	 * @return Vector representing XAResources
	 */
	public Vector getXAResourceList()
	{
		return _resourceList;
	}

	/**
	 * Add the given XAResource to the Vector representing XAResources of this
	 * transaction
	 */
	public void addXAResource(String resource)
	{

		//Create the resource list if not present
		if (_resourceList == null) _resourceList = new Vector();
		
		//Add to the list
		_resourceList.add(resource);
	}

	// interface methods
	public IData getAsData()
	{
		/**
		 * Create the IData object
		 */
		Object[][] o = { {KEY_XID, _xid }, 
						{KEY_XARESOURCES, _resourceList},
						{KEY_GBL_TX_STATUS, _glbTxLog},
						{KEY_XARESOURCES_LOG, _resourceTxLogs}, 
						{KEY_XARESOLUTION_ERROR, _xaResolutionError}};
		// The Vectors and the map are placed by reference, so the IData shares state with this
		// record.
		IData data = IDataFactory.create(o);
		return data;
	}


	/**
	 * Only keys present in the data are read; fields whose keys are absent keep their current
	 * values, and a null argument changes nothing.
	 */
	public void setFromData(IData data)
	{
		if (data == null)
		{
			return;
		}
		
		IDataCursor cr = data.getCursor();
		if  ( cr.first(KEY_XID))
		{
			this._xid = IDataUtil.getString(cr, KEY_XID);				
		}
		if (cr.first(KEY_XARESOURCES))
		{
			this._resourceList = (Vector)cr.getValue();			
		}
		if (cr.first(KEY_XARESOURCES_LOG))
		{
			// Replaces the default map; if the stored value is not a HashMap this cast throws
			// ClassCastException.
			this._resourceTxLogs = (HashMap)cr.getValue();
		}
		if (cr.first(KEY_GBL_TX_STATUS))
		{
			this._glbTxLog = (Vector)cr.getValue();			
		}
		if (cr.first(KEY_XARESOLUTION_ERROR))
		{
			_xaResolutionError = IDataUtil.getString(cr, KEY_XARESOLUTION_ERROR);	
		}
		// The cursor is released once all keys are read.
		cr.destroy();
	}

	
}

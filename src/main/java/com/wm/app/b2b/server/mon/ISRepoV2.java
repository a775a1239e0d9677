package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.rmi.Naming;

/**
 *  Monitors the IS Version3 Repo as a whole
 */

public class ISRepoV2 extends OMISystemResource implements IOMISystemProcess, IOMIProductResource, IOMIPlatformServer, IOMIPhysicalResource
{
	/*
	 *  Required Name of services in order to access resources
	 */
	static final NSName svc_getRepoInfo = NSName.create("wm.server.query:getRepoSettings");

    String gDescription;

    String gHost;
    int gPort;
    
    /**
     * Factory method
     *
     */
    public static ISRepoV2 create(String host, int port) throws ISMException
    {
    	MessageKey displayName;
    	MessageKey description;
    	MessageKey contactInfo;
    	MessageKey location;
    	MessageKey vendor;
    	MessageKey version;
    	MessageKey status;
    	long lastStatusChange;
    	Object[] args = {host, Integer.toString(port)};

    	// Create Display Name
    	String systemName = Util.formatStringFromBundle(ISMExceptionBundle.IS_SERVER_NAME, args);
    	// Kept separate from systemName: the display name comes from a bundle template, while the
    	// location message falls back to this raw "host:port" form, e.g. "repohost:5555".
    	String defaultName = host + ":" + Integer.toString(port);
    	displayName = new MessageKey(systemName);

    	// Create Description
		description = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_REPOV2), ISMExceptionBundle.IS_REPOV2);

		// Create Contact Information
		contactInfo = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION), ISMExceptionBundle.CONTACT_LOCATION);

    	// Create Location
    	location = new MessageKey(defaultName, Util.getLocale(), ISMExceptionBundle.OBJECT_LOCATION, args);
		
		// Create Vendor
		vendor = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR), ISMExceptionBundle.IMPL_VENDOR);

		// Create Version
		version = new MessageKey("2.0"); 

		// Create Status
		status = getRepoV2Status(host, port);

		// Time of Last Status Change (set to current time on construction)
		lastStatusChange = System.currentTimeMillis();
		
        // Status is probed once here over RMI, so building this object blocks on a lookup of the
        // repository; later status reads probe again instead of reusing this value.
        return new ISRepoV2(systemName, displayName, description, contactInfo, location, vendor, version, status, lastStatusChange, host, port);
    }

    static MessageKey getRepoV2Status(String host, int port)
    {
    	try
    	{
    		// Any exception, including a malformed URL or an unreachable registry, ends in the
    		// catch below and is reported as FAILED rather than thrown.
    		String url = "rmi://";
    		if( host != null && host.length() > 0 )
    		{
    			url = new String(url + host);
    		}

    		if( port > 0 )
    			url = new String(url + ":" + Integer.toString(port));

        	url = new String(url + "/");

    		// Try contacting the Repository.
    		Naming.lookup(url + "Repository");

    		// Only the lookup's success counts; the object it returns is not used.
    		return new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
    	}
    	catch (Exception e)
    	{
    		return new MessageKey("FAILED", ISMExceptionBundle.OBJECT_STATUS_FAILED);
    	}
    }
    
    /*
     * Construction
     */
    ISRepoV2(String systemName,
        MessageKey displayName,
        MessageKey description,
        MessageKey contactInfo,
        MessageKey location,
        MessageKey implementationVendor,
        MessageKey implementationVersion,
        MessageKey objectStatus,
        long lastStatusChange,
        String host,
        int port)
        throws ISMException
    {
    super(displayName, description, contactInfo, implementationVendor,
          implementationVersion, objectStatus, lastStatusChange, systemName);

    // The description text is cached as a plain string because the access-denied paths of the
    // repository-specific getters report it instead of the resource name.
    gDescription = description.toString();
    gPort = port;
    gHost = host;
    }
    
    /**
     *  Returns Object-specific status
     */
    public String getObjectStatus() throws ISMException
    {
    	// Each call does a fresh RMI lookup, so this reflects the repository's state at the time
    	// of the call, not the value stored at construction.
    	return getRepoV2Status(gHost, gPort).getDefaultValue();
    }

    /**
     *  Returns Time of Last Status Change
     */
    public long getLastStatusChange()
    {
        return gLastStatusChange;
    }
    
    /**
     * Returns the ID of the repository process; not available, always null.
     *
     * @exception ISMException  Thrown if the request was unsuccessful.
     */
    public LString getProcessId() throws ISMException
    {
        // Access is checked and audited before returning, so a caller without permission gets an
        // exception instead of the null.
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getResourceName());
        }
        
        return null;
    }

    /**
     * Returns the required command line to start up the process; not available, always null.
     *
     * @exception ISMException  Thrown if the request was unsuccessful.
     */
    public LString getCommandLine() throws ISMException
    {
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getResourceName());
        }
        
        return null;
    }


    public String getVendor() throws ISMException
    {
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getResourceName());
        }
        return Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_VENDOR);
    }


    /**
     * Specifies the product suite to which this resource belongs.  This 
     * attribute is of type LString.
     *
     * @exception ISMException Thrown if the request was unsuccessful.
     */
    public LString getProductSuiteName() throws ISMException
    {
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getResourceName());
        }
        return new LString(Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_SUITE));
    }


    /**
     * Specifies the product resource to which this resource belongs.  This 
     * attribute is of type LString.
     *
     * @exception ISMException Thrown if the request was unsuccessful.
     */  
    public LString getProductResourceName() throws ISMException
    {
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getResourceName());
        }
        return new LString(Util.getStringFromBundle(ISMExceptionBundle.REPOV2_PRODUCT_RESOURCE));
    }

    /**
     * Describes the patch level of the product resource.
     *
     * @exception ISMException Thrown if the request was unsuccessful.
     */
    public String getPatchLevel() throws ISMException
    {
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getResourceName());
        }
        return null; 
    }

    
    /**
     * Specifies the version of the product to which this resource
     * belongs.
     *
     * @exception ISMException Thrown if the request was unsuccessful.
     */
    public String getVersion() throws ISMException
    {
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getResourceName());
        }
        return "2.0";
    }

    
    /**
     * Returns a LString representation of the ID of this IS server.
     *
     * @exception ISMException  Thrown if the request was unsuccessful.
     */
    public LString getServerId() throws ISMException
    {
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getResourceName());
        }
        // The server id is the display name built in create(), which comes from the IS_SERVER_NAME
        // bundle template.
        return gDisplayName.getLString();
    }

    
    /**
     * Returns the port on which this IS server runs.
     *
     * @exception ISMException  Thrown if the request was unsuccessful.
     */
    public int getServerPort() throws ISMException
    {
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getResourceName());
        }
        return this.gPort;
    }

    /**
     * Starting is not supported.
     *
     * @return always <b>false</b>
     *
     * @exception ISMException  Thrown if the request was unsuccessful.
     */
    public boolean start() throws ISMException
    {
		// No permission check here or in stop and restart; they return false to anyone.
		return false;
	}

    /**
     * Stopping is not supported.
     *
     * @return always <b>false</b>
     *
     * @exception ISMException  Thrown if the request was unsuccessful.
     */
    public boolean stop() throws ISMException
    {
		return false;
    }

    /**
     * Restarting is not supported.
     *
     * @return always <b>false</b>
     * 
     * @exception ISMException  Thrown if the request was unsuccessful.
     */
    public boolean restart() throws ISMException
    {
		return false;
    }

    /**
     * Specifies whether the object is enabled.
     * 
     * @return always <b>true</b>.
     */
    public boolean getEnabled()
    {
        return true;
    }
       
    /**
     * Enabling or disabling the object has no effect.
     *
     * @param  enable ignored
     */
    public void setEnabled(boolean enable)
    {
        // Deliberately does nothing; getEnabled always reports true whatever is passed here.
        return;
    }    

    /**
     * System Naming routines
     */
    public String getSystemName() throws ISMException
    {
        // Checked and audited directly on the service name rather than through permitGet, so a
        // denial reports the service name instead of the resource name.
        if (!Util.permitInvoke(svc_getRepoInfo))
        {
            throw new ResourceAccessException(svc_getRepoInfo.toString());
        }
        Util.auditLog(svc_getRepoInfo);
        
		return gSystemName;
    }

    /**
     * System Naming routines
     */
    public String getHost() throws ISMException
    {
        if (!Util.permitInvoke(svc_getRepoInfo))
        {
            throw new ResourceAccessException(svc_getRepoInfo.toString());
        }
        Util.auditLog(svc_getRepoInfo);
        
		return gHost;
    }
    

    /**
     *
     * REPO V2 SPECIFIC functions.
     * 
     */
     
	/**
	 * 
	 * Is this the primary repository server?
	 * 
	 * Useful in setting up replicated servers where one is primary.
	 */
	public boolean isPrimaryServer() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }
		
		// The config is fetched and the result discarded; the returned value does not depend on
		// it.
		this.getRepoV2Config();

		/* Returning true by default for now. */
		return true;
	}


	/**
	 * 
	 * Gets the number of times we should attempt to retry to access the repository
	 * 
	 */
	public int getRepoRetryCount() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		this.getRepoV2Config();

		/* Returning 0 by default for now. */
		return 0;
	}


	/**
	 * 
	 * Gets the amount of time, in milliseconds, the repository will block for a lock.
	 */
	public int getRepoIndefLockWait() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		this.getRepoV2Config();

		/* Returning 0 by default for now. */
		return 0;
	}

	/**
	 * 
	 * Get the maximum time in milliseconds that a lock may be held without
	 * the lock be automatically expiring.
	 */
	public int getRepoMaxLockDuration() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		this.getRepoV2Config();

		/* Returning 0 by default for now. */
		return 0;
	}


	/**
	 * 
	 * Get the delay in milliseconds between repeated attempts to gain 
	 * an exclusive lock.
	 */
	public int getRepoRetryDelay() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		this.getRepoV2Config();

		/* Returning 0 by default for now. */
		return 0;
	}
	
	/**
	 * 
	 * Gets the name of the repository config class.
	 * 
	 * Example: com.wm.app.repo.RDBRepositoryConfig
	 */
	public String getRepoConfigClassName() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		this.getRepoV2Config();

		/* Returning null by default for now. */
		return null;
	}

	/**
	 * 
	 * Gets the path for the repository config.
	 */
	public String getRepoConfigPath() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		this.getRepoV2Config();

		/* Returning null by default for now. */
		return null;
	}
	
	/**
	 * 
	 * Gets the repository jdbc driver name.
	 */
	public String getRepoDBDriver() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		// getRepoV2Config in this class returns null, so the getString call below throws
		// NullPointerException unless a subclass overrides it. The same holds for the other DB
		// getters.
		Values val = this.getRepoV2Config();
		
		String driver = val.getString("driver");

		return driver;
	}

	/**
	 * 
	 * Gets the repository url.
	 */
	public String getRepoDBUrl() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		Values val = this.getRepoV2Config();
		
		String driver = val.getString("dburl");

		return driver;
	}

	/**
	 * 
	 * Gets the repository user.
	 */
	public String getRepoDBUser() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		Values val = this.getRepoV2Config();
		
		String driver = val.getString("user");

		return driver;
	}

	/**
	 * 
	 * Gets the repository password.
	 */
	public String getRepoDBPassword() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		Values val = this.getRepoV2Config();
		
		String driver = val.getString("password");

		return driver;
	}

	
	/**
	 * 
	 * Gets the repository db maximum number of connections.
	 */
	public int getRepoDBMaxConns() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		Values val = this.getRepoV2Config();
		
		String temp = val.getString("maxconns");

		// A missing key gives 0. A non-numeric value throws NumberFormatException out of this
		// method, since there is no catch.
		if( temp != null )
			return Integer.parseInt(temp);

		return 0;
	}

	/**
	 * 
	 * Gets the repository db minimum number of connections.
	 */
	public int getRepoDBMinConns() throws ISMException
	{
        if (!permitGet())
        {
            throw new ResourceAccessException(this.getDescription());
        }

		Values val = this.getRepoV2Config();
		
		String temp = val.getString("minconns");

		if( temp != null )
			return Integer.parseInt(temp);

		return 0;
	}
	
	/**
	 * Is the repository file based? 
	 * @throws ISMException
	 */
	public boolean isRepoFileSystemBased() throws ISMException
	{
		// getRepoConfigClassName performs the permission check and audit, so this method needs
		// none of its own. With the null it returns here, the result is always false.
		String classname = this.getRepoConfigClassName();

		// Calling equals on the literal keeps a null class name from throwing.
		if( "com.wm.app.repo.FSRepositoryConfig".equals(classname) )
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Is the repository database based?
	 * @throws ISMException
	 */
	public boolean isRepoDatabaseBased() throws ISMException
	{
		String classname = this.getRepoConfigClassName();

		if( "com.wm.app.repo.RDBRepositoryConfig".equals(classname) )
		{
			return true;
		}

		return false;
	}
	
	/*
     * Security routines
     */
	boolean permitGet()
	{
		// Each successful check writes an audit entry, so every getter guarded by this one logs
		// once per call.
		if (!Util.permitInvoke(svc_getRepoInfo))
        {
            return false;
        }
        Util.auditLog(svc_getRepoInfo);
        return true;
	}

	/**
	 * Always permits; there is no check on set access.
	 */
	boolean permitSet()
	{
		return true;
	}
	
	String getResourceName()
	{
		return gSystemName;
	}

	/**
	 * Return description
	 * 
	 */	
	String getDescription()
	{
		return gDescription;
	}


	/**
	 * Return the repository config values; not implemented, always null.
	 * 
	 * @throws ISMException
	 */
	Values getRepoV2Config() throws ISMException
	{
		return null;
	}

}

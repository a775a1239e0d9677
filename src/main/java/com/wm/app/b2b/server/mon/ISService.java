package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Trace;
import com.wm.util.Values;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  IS Service OMI object.
 *
 */

public class ISService extends OMIManagedObject
{

    /**
     * Constants representing supported Services protocols. 
     */
    public static final int PROTOCOL_HTTP = 1;
    public static final int PROTOCOL_HTTPS = 2;
    public static final int PROTOCOL_SOAP = 3;
    public static final int PROTOCOL_FTP = 4;
    public static final int PROTOCOL_EMAIL = 5;
    public static final int PROTOCOL_BROKERXPORT = 6;

    /**
     * SimpleDateFormat is not thread-safe, and this shared instance is used by getLastRan with no
     * locking. The pattern is read once at class load from watt.server.dateStampFmt, falling back
     * to the trace default format.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt"));

    /**
     *  Name of the service.
     */
    NSName gSvc;
    com.wm.app.b2b.server.Package gPkg;

    /*
     *  Name of the service(s) used to access resources
     */
    static final NSName svc_svcInfo = NSName.create("wm.server.services:serviceInfo");
    static final NSName svc_svcStats = NSName.create("wm.server.query:getServiceStats");

    /**
     * Factory method
     *
     */
    public static ISService getService(String serviceName) throws ISMException
    {
    	// Returns null rather than throwing when the name does not parse or no such service is
    	// registered, so callers must check for null.
    	NSName svcName = NSName.create(serviceName);

    	if( svcName == null )
    	{
    		return null;
    	}

    	BaseService bs = Namespace.getService(svcName);

    	if( bs == null )
    	{
    		return null;
    	}

    	// The package is looked up by the service's own package name, so the version and status
    	// come from the package that holds the service.
    	return create(PackageManager.getPackage(bs.getPackageName()), serviceName);
    }
    
    /**
     * Factory method
     *
     */
    static ISService create(com.wm.app.b2b.server.Package pkg, String svcName) throws ISMException
    {
    	NSName svc = NSName.create(svcName);
        MessageKey displayName;
        MessageKey description;
        MessageKey contactInfo;
        MessageKey vendor;
        MessageKey version;
        MessageKey status;
        long lastStatusChange;
        
        // Create Display Name
        displayName = new MessageKey(svc.getFullName());

        // Create Description
        description = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_SERVICE), ISMExceptionBundle.IS_SERVICE);

        // Create Contact Information
        contactInfo = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
                                     ISMExceptionBundle.CONTACT_LOCATION);

        // Look up the server location (result not used)
		ISServer.getServerLocation();

        // Create Vendor
        vendor = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR), ISMExceptionBundle.IMPL_VENDOR);

        // Create Version
        version = new MessageKey(pkg.getVersion());
        
        // Create Status
        status = getSvcStatus(pkg, svc);

        // Time of Last Status Change (set to current time on construction)
        lastStatusChange = System.currentTimeMillis();

        // The full service name serves as the system name, and getSvcUsage matches statistics rows
        // against it, ignoring case.
        return new ISService(svc.getFullName(), displayName, description, contactInfo,
            vendor, version, status, lastStatusChange, pkg, svc);
    }

    /**
     * Gives OPERATIONAL if the service is available. It gives FAILED only when the service is
     * unavailable and its package does not have it loaded. It gives UNKNOWN when the service is
     * not found, the state is in between, or anything throws.
     */
    static MessageKey getSvcStatus(com.wm.app.b2b.server.Package pkg, NSName svc)
    {
    	BaseService bs;
    	
    	try
    	{
    		bs = Namespace.getService(svc);
	  
    		if( bs == null )
    		{
    			return new MessageKey("UNKNOWN", ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
    		}
    		
    		if( bs.isAvailable() )
    		{
    			return new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
    		}
    		else if( pkg.getState().isLoaded(svc) == false )
    		{
    			return new MessageKey("FAILED", ISMExceptionBundle.OBJECT_STATUS_FAILED);
    		}
    		else
    		{
    			return new MessageKey("UNKNOWN", ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
    		}
    	}
    	catch( Throwable t )
    	{
    		// Unlike the other branches, this default value comes from the localized bundle rather
    		// than the literal "UNKNOWN", so getObjectStatus may return a translated string here.
    		return new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_UNKNOWN), ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);	
    	}
    }
    
    
    /**
     * Returns the statistics row whose "name" equals this service's system name, or null if there
     * is none. The whole statistics table is scanned on each call.
     */
    Values getSvcUsage() throws ResourceAccessException
    {
        if (!Util.permitInvoke(svc_svcStats)) { throw new ResourceAccessException(svc_svcStats.toString()); }
        Util.auditLog(svc_svcStats);
        // The cast and loop assume "SvcStats" is always present as a Values array; a missing entry
        // would throw NullPointerException here.
        Values out = Statistics.getSvcStatValues(false);
        
        Values[] svcUsage = (Values[]) out.get("SvcStats");
        for (int i = 0; i < svcUsage.length; i++)
		{
    	   if (gSystemName.equalsIgnoreCase(svcUsage[i].getString("name")))
    	      return svcUsage[i];
		}
        
        return null;
    }
    
    /*
     * Construction
     */
    ISService(String systemName,
        MessageKey displayName,
        MessageKey description,
        MessageKey contactInfo,
        MessageKey implementationVendor,
        MessageKey implementationVersion,
        MessageKey objectStatus,
        long lastStatusChange,
        com.wm.app.b2b.server.Package pkg,
        NSName svcName)
        throws ISMException
    {
    super(displayName, description, contactInfo, implementationVendor,
        implementationVersion, objectStatus, lastStatusChange, systemName);

    gPkg = pkg;
    gSvc = svcName;
    }

	/**
	 * Return the  SystemName.
	 */
	public String getSystemName()
	{
		return gSystemName;
	}
    
    public String getObjectStatus()
    {
    	try
    	{
    		return getSvcStatus(gPkg, gSvc).getDefaultValue();
    	}
    	catch (Exception e)
    	{
    		return null;
    	}	
    }


    /**
     * Return the ISService Service Type. 
     *
     * @return LString The Service Type (Java, Flow, Special).
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public LString getType() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
    	// If no type flag matches, the unknown-service-type label from the bundle is kept.
    	NSServiceType type = bs.getServiceType();
    	String serviceType = Util.getStringFromBundle(ISMExceptionBundle.UNK_SERVICE_TYPE);

    	if (type.isFlowService())
    	{
    		serviceType = Util.getStringFromBundle(ISMExceptionBundle.FLOW_SERVICE_TYPE);
    	}
    	else if (type.isJavaService())
    	{
    		serviceType = Util.getStringFromBundle(ISMExceptionBundle.JAVA_SERVICE_TYPE);
    	}
    	else if (type.isSpecService())
    	{
    		serviceType = Util.getStringFromBundle(ISMExceptionBundle.SPEC_SERVICE_TYPE);
    	}
    	
        return new LString(serviceType);
    }

    /* ---------------------------------------------------------------------- 
     * Universal name methods (require internal build version 7 or later)
     * ---------------------------------------------------------------------- */
    
    /**
     * Return the local part of the ISService universal name.
     *
     * @return String The local part of the universal name.
     * @exception ISMException
     */
    public String getUniversalNameLocalPart() throws ISMException
    {
 	   	// Universal names exist only from internal build 7 on, so older builds get
 	   	// ISMUnimplementedException instead of a missing-method error.
 	   	if (Build.getInternalVersion() < 7)
 	    	   throw new ISMUnimplementedException();
 	   
 	   	BaseService bs;
 	   	bs = this.getService();
 	   
 	   	QName univsName = bs.getUniversalName();
 	   	if (univsName != null)
 	   	{
 	   		Name name = univsName.getLocalName();
 	   		if (name != null)
 	   			return name.toString();
 	   	}
 	   	return null;
    }

    /**
     * Set the namespace part of the ISService universal name.
     *
     * @param NSPart The namespace part of the universal name.
     * @exception ISMException
     */
    public void setUniversalNameNSPart(String NSPart) throws ISMException
    {
 	   	if (Build.getInternalVersion() < 7)
 	    	   throw new ISMUnimplementedException();
 	   
 	   	BaseService bs;
 	   	bs = this.getService();
 	   	
 	   	QName univsName = bs.getUniversalName();
 	   
 	   	QName newUnivsName = null;
 	   	if (univsName != null)
 	   	{
 	   		Name name = univsName.getLocalName();
 	   		// Keeps the existing local part and replaces only the namespace. If a universal name
 	   		// exists but has no local name, the local part stays null.
 	   		newUnivsName = QName.create(NSPart, name == null ? null : name.toString());
 	   	}
 	   	else
 	   	   newUnivsName = QName.create(NSPart, null);
 	   	
 	   	// The new name is set, then registered, then stored back into the package's service info,
 	   	// in that order. All three steps are needed for the change to be visible through the
 	   	// namespace and the package.
 	   	bs.setUniversalName(newUnivsName);
 	   	bs.register();
 	   	gPkg.setServiceInfo(bs.getNSName(), bs);
    }

    /**
     * Set the local part of the ISService universal name.
     *
     * @param localPart The local part of the universal name.
     * @exception ISMException
     */
    public void setUniversalNameLocalPart(String localPart) throws ISMException
    {
 	   	if (Build.getInternalVersion() < 7)
 	    	   throw new ISMUnimplementedException();
 	   
 	   	BaseService bs;
 	   	bs = this.getService();
 	   	
 	   	QName univsName = bs.getUniversalName();
 	   
 	   	QName newUnivsName = null;
 	   	if (univsName != null)
 	   	{
 	   		String name = univsName.getNamespace();
 	   		// Keeps the existing namespace and replaces only the local part.
 	   		newUnivsName = QName.create(name, localPart);
 	   	}
 	   	else
 	   	   newUnivsName = QName.create(null, localPart);
 	   	
 	   	bs.setUniversalName(newUnivsName);
 	   	bs.register();
 	   	gPkg.setServiceInfo(bs.getNSName(), bs);
    }
    
    /**
     * Get the namespace part of the ISService universal name.
     *
     * @return String The namespace part of the universal name.
     * @exception ISMException
     */
    public String getUniversalNameNSPart() throws ISMException
    {
 	   	if (Build.getInternalVersion() < 7)
 	    	   throw new ISMUnimplementedException();
 	   
 	   	BaseService bs;
 	   	bs = this.getService();
 	   
 	   	QName univsName = bs.getUniversalName();
 	   	if (univsName != null)
 	   	{
  	   		return univsName.getNamespace();
 	   	}
 	   	return null;
    }
    
    /**
     * Is the IS service stateless
     *
     * @return boolean
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public boolean IsStateless() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
       
    	return bs.isStateless();
    }
    
    /**
     * Get the Java method name
     *
     * @return String
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public String getJavaMethod() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
       
    	try
    	{
    		// A service that is not a JavaService makes the cast fail, and null is returned
    		// instead.
    		return ((JavaService)bs).getMethodName();
    	}
    	catch( Exception e )
    	{
    		return null;
    	}
    }

    /**
     * Get the Java class name
     *
     * @return String
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public String getJavaClass() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
       
    	try
    	{
    		return ((JavaService)bs).getClassName();
    	}
    	catch( Exception e )
    	{
    		return null;
    	}
    }

    /**
     * Get the ACL for the service
     *
     * @return String
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public String getACL() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
    	return bs.getAclGroup();
    }
    
   /**
    * Whether ACLs are checked internally for the service
    *
    * @return boolean
    * @exception ResourceAccessException
    * @exception InexistentServiceException
    */
    
    public boolean doesEnforceInternalACL() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
    	
    	return  bs.checkAclsInternally();
    	 
    }    

    /**
     * Get the output template file. 
     *
     * @return String The file path.
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public String getOutputTemplate() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
       
    	// Returns null if the service has no template file.
    	return bs.getTemplateFile() == null ? null : bs.getTemplateFile().getAbsolutePath();
   }
    
    /**
     * Get the output template type. 
     *
     * @return String The type (html, xml, xmlnode, text)
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public String getTemplateType() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
       
    	return bs.getTemplateType();
    }   
     
    /**
     * Is service caching enabled.
     *
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public boolean doesCaching() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
       
    	return bs.isCacheEnabled();    
    }
    
    /**
     * Is prefetch enabled.
     *
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public boolean doesCachingPrefetch() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
       
    	return bs.isPrefetchEnabled();	    		
    }

    /**
     * What is the current expiration period.
     *
     * @return int
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public int getCachingExpiration() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
       
    	return bs.getCacheTTL();
    }    		 
    		 
    /**
     * What is the current prefetch level.
     *
     * @return int
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public int getPrefetchActivate() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
       
    	return bs.getPrefetchLevel();
    }

    /**
     * What is the load error message.
     *
     * @return String
     * @exception ResourceAccessException
     * @exception InexistentServiceException
     */
    public String getLoadError() throws InexistentServiceException, ResourceAccessException
    {
    	BaseService bs;
    	bs = this.getService();
       
    	return bs.getLoadErr();
    }
    
    /*
     * Security check, make sure we allow access to the service
     */
    BaseService getService() throws InexistentServiceException, ResourceAccessException
    {
        if (!Util.permitInvoke(svc_svcInfo)) { throw new ResourceAccessException(svc_svcInfo.toString()); }
        Util.auditLog(svc_svcInfo);

        try
        {
        	// Every failure in this lookup, including the InexistentServiceException thrown just
        	// below, is caught by the catch clause. The caller therefore always sees an exception
        	// carrying gSystemName, not the message built here.
        	BaseService bs = Namespace.getService(gSvc);

        	if( bs == null )
        	{
        		// Report a missing service as InexistentServiceException.
        		throw new InexistentServiceException(gSvc.getFullName());
        	}

        	return bs;
        }
        catch( Throwable t )
        {
        	throw new InexistentServiceException(gSystemName);
        }
    }
    
    /**
     *  Returns a Last Service Execution
     */
    public Date getLastRan() throws ResourceAccessException
    {
       Values v = getSvcUsage();
       if (v == null)
          return null;
       
       try
       {
          String accessLast = v.getString("sAccessLast");
          // The statistics table uses "&nbsp;" for a service that has never run, so that value
          // counts as no run.
          if (accessLast == null || "&nbsp;".equalsIgnoreCase(accessLast.trim()))
             return null;
          
          // Any parse failure is logged and treated as null rather than thrown.
          return sdf.parse(accessLast);
       }
       catch( Exception e )
       {
          JournalLogger.logError(9999, 98, e);
       }

       return null;

    }
    
    /**
     *  Returns Currently Running Instances
     */
    public long getCurrentlyRunning() throws ResourceAccessException
    {
       Values v = getSvcUsage();
       if (v == null)
          return 0;
       
       try
       {
          // A missing or non-numeric value reads as 0 instead of an error.
          return Long.parseLong(v.getString("sRunning"));
       }
       catch( Exception e )
       {
          return 0;
       }
    }

    /**
     *  Returns Total Num Instances
     */
    public long getCount() throws ResourceAccessException
    {
       Values v = getSvcUsage();
       if (v == null)
          return 0;
       
       try
       {
          return Long.parseLong(v.getString("sAccessTotal"));
       }
       catch( Exception e )
       {
          return 0;
       }
    }
    
    /**
     *  Returns the Culmulative Run Time of a service in milliseconds.
     */
    public long getCulmulativeRunTime()
    {
       // A denied check gives 0, which looks the same as a service with no run time. Unlike
       // getSvcUsage, this path writes no audit entry.
       if (!Util.permitInvoke(svc_svcInfo)) 
    	  return 0;
       
       return Statistics.getCulmulativeRunTime(gSvc);
    }
    
    /**
     *  Returns the Culmulative Run Time of a service for the given protocol.
     */
    public long getPerProtocolCulmulativeRunTime(int protocolId)
    {
       if (!Util.permitInvoke(svc_svcInfo)) 
         return 0;
 	  
       return Statistics.getPerProtocolCulmulativeRunTime(gSvc, protocolId);
    }

    /**
     * Returns the number of invocations of the service made through
     * the given protocol.
     */
    public long getPerProtocolNumInvokes(int protocolId)
    {
       if (!Util.permitInvoke(svc_svcInfo)) 
         return 0;
 	  
       return Statistics.getPerProtocolNumInvokes(gSvc, protocolId);
    }

    /**
     *  Returns the retry count of particular service
     */
    public long getRetryCount()
    {	
       // No permission check is done on this or the two error counters below.
       return Statistics.getNumServiceRetries(gSvc);
    }
    
    /**
     *  Returns the transient error count of particular service
     */
    public long getTransientErrorCount()
    {	
       return Statistics.getNumTransientErrors(gSvc);
    }

    /**
     *  Returns the error count of particular service
     */
    public long getErrorCount()
    {
       return Statistics.getNumServiceErrors(gSvc);
    }
    
    /*
     * Security access
     */
    boolean permitGet()
    {
        if (!Util.permitInvoke(svc_svcInfo))
        {
            return false;
        }
        Util.auditLog(svc_svcInfo);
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

}

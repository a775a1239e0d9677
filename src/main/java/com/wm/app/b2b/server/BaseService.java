/*
 * Abstract base for namespace services. It holds each service's settings: stateless, caching,
 * prefetch, template, audit, retry and ACL groups. It converts them to and from a Values map keyed
 * by the string constants below, where setNodeValues reads the map and getNodeValues writes it
 * back with matching encodings. Calls go through ServiceManager, and subclasses supply the actual
 * work in baseInvoke. Cache, prefetch and ACL setters push changes to ServerCache or
 * ACLManager-backed holders and write security audit entries when that log is on. register and
 * unregister tie the service to UIDRegistry and to an optional URL alias.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.OStoreException;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.data.IData;
import com.wm.g11n.util.iContext;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.UIDRegistry;
import com.wm.util.Config;
import com.wm.util.IValue;
import com.wm.util.IntEnum;
import com.wm.util.JournalLogger;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;

/**
 * Subclasses only need the two baseInvoke overloads; every other setting here has a default or is
 * filled from the property map.
 */
public abstract class BaseService extends NSService 
{
	// exception components:
	public static final int SERVIC0003 = 3;
	public static final int SERVIC0004 = 4;

	//XML tag related constants
	public static final String _YES				  = "yes";
	public static final String _NO			 	  = "no";
	public static final String _DESCRIPTION		  = "description";
	public static final String _STATELESS 		  = "stateless";
	public static final String _CACHING	  		  = "caching";
	public static final String _CHECK_INTERNAL_ACLS = "check_internal_acls";
	public static final String _CACHETTL		  = "cache_ttl";
	public static final String _PREFETCH		  = "prefetch";
	public static final String _PREFETCHLVL		  = "prefetch_level";
	public static final String _BINDING			  = "binding";
	public static final String _TEMPLATE		  = "template";
	public static final String _TEMPTYPE		  = "template_type";
	public static final String _COMMENT 		  = "node_comment";
	public static final String _AUDIT_LEVEL		  = "audit_level";
	public static final String _UID	              = "UID";
	public static final String _SYSTEMSVC         = "system_service";
	public static final String _RETRYMAX          = "retry_max";
	public static final String _RETRYINTERVAL     = "retry_interval";
	public static final String _PARENT_WSD		  = "parentWsd";
	
	/**
	 * Keys for the service type, signature and validator settings; _V_DEFAULT and _V_NONE are the
	 * only two validator values written back.
	 */
	public static final String _TYPE              = "svc_type";
	public static final String _SUBTYPE           = "svc_subtype";
	public static final String _SIGTYPE           = "svc_sigtype";
	public static final String _SPECNODE          = "svc_spec";
	public static final String _SIGNATURE         = "svc_sig";
	public static final String _VALIDATE_IN       = "svc_in_validator_options";
	public static final String _VALIDATE_OUT      = "svc_out_validator_options";
	public static final String _V_NONE            = "none";
	public static final String _V_DEFAULT         = "default";
	private static final String SUCCESS			  = "SUCCESS";
	private static final String FAILURE			  = "FAILURE";
	/**
	 * Universal name of the service
	 */
	public static final String _UNIVERSAL_NAME = "svc_universal_name";
	public static final String _ICONTEXT_POLICY = "icontext_policy";
	public static final String _SVC_INVK_URL_ALIAS = "svcInvkURLAlias";
	
	/**
	 * Audit fields for document auditing
	 */
	public static final String _AUDIT_OPTION		= "auditoption";
	public static final String _AUDIT_SETTINGS		= "auditsettings";
	public static final String _AUDIT_FIELDS_INPUT	= "auditfields_input";
	public static final String _AUDIT_FIELDS_OUTPUT = "auditfields_output";
	
  /**   
   * A Pipeline switch (specific to each SERVICE) to set Pipeline to be 
   * turned ON or OFF for the SERVICE, and PIPELINE FILE for it
   */
  public static final String _PIPELINE_OPTION 		= "pipeline_option";
  public static final String _PIPELINE_FILENAME		= "pipeline_filename";
  
  
  public static final String _ORIGIN_URI = "originURI";
  public static final String _MODIFIABLE = "modifiable";
  
  // svc flag to decide whether the svc has public access in an interface
  public static final String _IS_PUBLIC = "is_public";
  
  /**
   * Numeric audit levels; auditEnum maps them to the names "off", "brief" and "verbose" used in
   * the property map.
   */
  public static final int _AUDIT_OFF 	  = 0;
  public static final int _AUDIT_BRIEF	  = 1;
  public static final int _AUDIT_VERBOSE  = 2;
  
  /**
   * Event type passed to every AuditLogManager.securityLog call in this class.
   */
  public static final String secEventType = "Services";
  public enum AclType {EXECUTE, BROWSE, READ, WRITE}
  /**
   * Shared name/number table for audit levels; each lookup here passes "off" or _AUDIT_OFF as the
   * fallback argument for values outside the table.
   */
  static final IntEnum auditEnum = new IntEnum(0);
  static {
	  auditEnum.addInt("off", BaseService._AUDIT_OFF);
	  auditEnum.addInt("brief", BaseService._AUDIT_BRIEF);
	  auditEnum.addInt("verbose", BaseService._AUDIT_VERBOSE);
  }
	
	/**
	 * Fallbacks used when the property map lacks a value or when enableCache/enablePrefetch find a
	 * stored value of zero or less.
	 */
	public static final int    DEFAULT_CACHE_EXPIRE   = 15;
	public static final int    DEFAULT_PREFETCH_LEVEL = 1;
	public static final int    DEFAULT_AUDIT_LEVEL	  = _AUDIT_OFF;
	static final String WATT_CHECK_ACLS_INTERNALLY = "watt.server.checkAclsInternally";
	private static final int   DEFAULT_RETRY_MAX      = 0;
     private static final int   DEFAULT_RETRY_INTERVAL = 0;
     /**
      * maxRetryPeriod is read once, when the class loads, from this server property with 15000 as
      * the fallback; it is shared by every instance and later property changes are not seen.
      */
     private static final String MAX_RETRY_PERIOD_PROPERTY = "watt.server.invoke.maxRetryPeriod";
     public  static final int DEFAULT_MAX_RETRY_PERIOD = 15000;
     private static final int  maxRetryPeriod          = Config.getPositiveIntProperty(
	                                                     DEFAULT_MAX_RETRY_PERIOD,
	                                                     MAX_RETRY_PERIOD_PROPERTY
													 );
     /**
      * Per-service settings loaded by setNodeValues and written back by getNodeValues; they are
      * package-private, so other server classes in this package can read them directly.
      */
     String   gDescription;
	boolean  gStateless;
	boolean  gCache;
	int      gCacheTTL;
	boolean  gPrefetch;
	int      gPrefetchLevel;
	

	String   gBinding;
	String   gTemplate;
	String   gTempType;
	int      gAuditLevel;
	/**
	 * Set from the "system_service" key and round-tripped as yes/no.
	 */
	boolean  gSystemService = false;
	
	/**
	 * Retry settings; setNodeValues reads both as ints through getValuesIntOption and the interval
	 * is widened to long.
	 */
	int  			gRetryMax;
	long 		 	gRetryInterval;

	String   gParentWSD;
	/**
	 * Holds the localized message of the last failure caught in register, or null.
	 */
	String   gLoadErr;
	
	String gPackageName;
	/**
	 * A new service starts available; only setAvailable changes this.
	 */
	boolean gAvailable = true;
	/**
	 * Per-service request to check ACLs; checkAclsInternally ORs it with the server-wide flag.
	 */
	boolean gCheckAclsInternallyRequired = false;
	/**
	 * One holder per AclType; each keeps either an explicit group (setValue) or an inherited one
	 * (inherit), and the getters pass ACLManager.defaultSystemACL as the fallback.
	 */
	protected IValue _aclExecute;
	protected IValue gAclRead;
	protected IValue gAclWrite;
	protected IValue gAclBrowse;
	
	/**
	 * Server-wide switch read once at class load from WATT_CHECK_ACLS_INTERNALLY, default false.
	 */
	static boolean check = Config.getBooleanProperty(false, WATT_CHECK_ACLS_INTERNALLY);
	
	/**
	 * Constructor for a service built in code: sets the TTL, prefetch and audit defaults and empty
	 * ACL holders, and records the package name only when a package is given; it does not call
	 * initAcl.
	 */
	protected BaseService(Package pkg, NSName n, NSServiceType t)
	{
		super(Namespace.current(), pkg, n, t);
		gCacheTTL     = DEFAULT_CACHE_EXPIRE;
		gPrefetchLevel= DEFAULT_PREFETCH_LEVEL;
		gAuditLevel	  = DEFAULT_AUDIT_LEVEL;
		
		if (pkg != null)
			gPackageName = pkg.getName();
		
		_aclExecute = new IValue();
		gAclRead = new IValue();
		gAclWrite = new IValue();
		gAclBrowse = new IValue();
	}
	
	/**
	 * Constructor for a service loaded from its property map; setNodeValues runs before the ACL
	 * holders are assigned, so it must not touch them. With null props setNodeValues returns at
	 * once, leaving TTL, prefetch level and audit level at 0 and the package name unset.
	 */
	protected BaseService(Values props)
	{
		super(Namespace.current(), props);
		setNodeValues(props);
		_aclExecute = new IValue();
		gAclRead = new IValue();
		gAclWrite = new IValue();
		gAclBrowse = new IValue();
	}
	
	/**
	 * Subclasses implement the service body here, for both the Values and IData forms of the
	 * pipeline.
	 */
	public abstract Values   baseInvoke(Values p) throws Exception;
	public abstract IData baseInvoke(IData p) throws Exception;
	
	/**
	 * Public entry points hand the service to ServiceManager instead of calling baseInvoke
	 * directly, for both overloads alike.
	 */
	@Override
	public Values invoke(Values p) throws Exception 
	{
		return ServiceManager.invoke(this, p, false);
	}

	public IData invoke(IData p) throws Exception 
	{
		return ServiceManager.invoke(this, p, false);
	}

	public boolean isAvailable()
	{
		return gAvailable;
	}
	
	public boolean isStateless()
	{
		return gStateless;
	}
	
	public boolean isCacheEnabled()
	{
		return gCache;
	}
	
	public int getCacheTTL()
	{
		return gCacheTTL;
	}

	public boolean isPrefetchEnabled()
	{
		return gPrefetch;
	}

	public int getPrefetchLevel()
	{
		return gPrefetchLevel;
	}
	
	public String getDescription()
	{
		return gDescription;
	}
	
	public String getBinding()
	{
		return gBinding;
	}
	
	public String getTemplate()
	{
		return gTemplate;
	}

	public String getTemplateType()
	{
		return gTempType;
	}
	
	public String getPackageName()
	{
		return gPackageName;
	}
	
	public String getLoadErr()
	{
		return gLoadErr;
	}

	public int getAuditLevel()
	{
		return gAuditLevel;
	}
	
	public boolean isSystemService() {
		return gSystemService;
	}
	
    public int getRetryMax() {
		return gRetryMax;
	}
	public long getRetryInterval() {
		return gRetryInterval;
	}

     /**
      * Returns the class-wide value read at load time, not a per-service setting.
      */
     public int getMaxRetryPeriod() {
         return maxRetryPeriod;
     }

	/**
	 * Always true here, and initializeService does nothing; both are public and not final, so a
	 * subclass can replace them.
	 */
	public boolean isInitialized() 
	{
		return true;
	}
        
    public void initializeService() 
    {}
    
	/**
	 * False when no template directory can be reached, since getTemplateFile then returns null.
	 */
	protected boolean hasTemplateFile(String t, String type)
	{
		File tf = getTemplateFile(t, type);
		return (tf == null) ? false : tf.exists();
	}

    /**
     * Returns the <code>java.io.File</code> object representing the template.
     */
    public File getTemplateFile()
	{
        return getTemplateFile(gTemplate, gTempType);
    }

	/**
	 * The parameters shadow the fields of the same name, so callers can test a candidate template
	 * before storing it. It returns null if the package, its store or its template directory is
	 * missing. With no type the extension is html, so template "foo" and type null give
	 * "<templateDir>/foo.html".
	 */
	protected File getTemplateFile(String gTemplate, String gTempType)
	{
		Package pkg = (Package)getPackage();
		PackageStore ps = (pkg == null) ? null : pkg.getStore();
		File tmplDir = (ps == null) ? null : ps.getTemplateDir();
		
		if (tmplDir == null)
			return null;
		
		String tmplType = gTempType;
		
		if (tmplType == null)
			tmplType = "html";

		File tmplFile = new File(tmplDir, gTemplate + "." + tmplType);
	
		// use the canonical file, so the name has the case found on disk
		if (tmplFile.exists())
			try
			{
				tmplFile = tmplFile.getCanonicalFile();
			}
			catch(IOException ioe)
			{}

		return tmplFile;
	}
	
	/**
	 * Returns "brief", "verbose" or "off", with "off" passed as the fallback for an unmapped
	 * level.
	 */
	public String getAuditLevelStr() {
		return auditEnum.getString(gAuditLevel, "off");
	}

	/**
	 * The encoding is keyed by package name plus the template file's name, such as "foo.html", so
	 * it depends on getTemplateFile resolving a file.
	 */
	public String getTemplateEncoding()
	{
		File file = getTemplateFile();
		return PackageManager.getTemplateEncoding(getPackageName(),file.getName());
	}
	
	
	public void setAvailable(boolean avail)
	{
		gAvailable = avail;
	}
	
	public void setStateless(boolean st)
	{
		gStateless = st;
	}
	
	public void setDescription(String desc)
	{
		gDescription = desc;
	}

	public void setBinding(String binding)
	{
		gBinding = binding;
	}

    public void setRetryMax(int n) {
		gRetryMax = n;
	}
	
	public void setRetryInterval(long in) {
		gRetryInterval = in;
	}

	/**
	 * Call setTemplateType first, because the file name is built from the current gTempType. When
	 * the file exists, the stored name becomes the on-disk name cut at its first dot, so "Foo.v2"
	 * with file "Foo.v2.html" is stored as "Foo". A name whose file is missing is stored as given,
	 * and null is replaced by the fabricated name.
	 */
	public void setTemplate(String name)
    {
		gTemplate = name;
		if (name != null)
		{
       		File tmplDir = ((Package)getPackage()).getStore().getTemplateDir();
			String filename = (gTempType != null) ? 
				gTemplate + "." + gTempType : 
				gTemplate + ".html" ;

			File tmplFile = new File(tmplDir, filename);
		
			if (tmplFile.exists())
				try
				{
					gTemplate = tmplFile.getCanonicalFile().getName();

					int ndx = gTemplate.indexOf(".");
				
					// ndx > 0 keeps a name that begins with a dot instead of reducing it to an
					// empty string.
					if (ndx > 0)
						gTemplate = gTemplate.substring(0, ndx);
				}
				catch(IOException ioe)
				{
					gTemplate = name;
				}
		}
		else
			gTemplate = fabricateTemplateName();
	}

	public void setTemplateType(String type)
	{
		gTempType = type;
	}
	
	public void setPackageName(String pkg)
	{
		this.gPackageName = pkg;
	}
	
	public void setLoadErr(String errMsg)
	{
		this.gLoadErr = errMsg;
	}
	
	/**
	 * Mutator method to set whether the service is a system service
	 */
	public void setSystemService(boolean systemService)
	{
		this.gSystemService = systemService;
	}

	/**
	 * A stored TTL of zero or less falls back to 15; the call into enableCache(int) writes its own
	 * security entry, so this path writes two.
	 */
	public void enableCache()
	{
		int ttl = getCacheTTL();

		if (ttl <= 0) {
		 	enableCache(DEFAULT_CACHE_EXPIRE);
		}  else  {
			enableCache(ttl);
		}
		if (AuditLogManager.isSecurityLogEnabled())  
		{
			AuditLogManager.securityLog(secEventType, "114", SUCCESS, new Object[] {getNSName()});
		}
		
		
	}

	/**
	 * gCache is set before setCacheTTL because setCacheTTL only pushes the TTL to ServerCache when
	 * caching is already enabled; in the other order the cache would not be turned on in
	 * ServerCache.
	 */
	public void enableCache(int ttl)
	{
		gCache = true;

		setCacheTTL(ttl);
		
		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "113", SUCCESS, new Object[] {getNSName(), ttl});
		}
		
	}

	/**
	 * The flag is cleared even when ServerCache fails; the failure is only recorded in the
	 * security log.
	 */
	public void disableCache()
	{
		gCache = false;

		try
    	{
           ServerCache.disableCache(getNSName());
    	   if (AuditLogManager.isSecurityLogEnabled()) 
    	   {
    		   AuditLogManager.securityLog(secEventType, "111", SUCCESS, new Object[] {getNSName()});
    	   }
    	} 
    	catch (OStoreException e)
    	{
    		if (AuditLogManager.isSecurityLogEnabled()) 
     	   {
     		   AuditLogManager.securityLog(secEventType, "112", FAILURE, new Object[] {getNSName(), e.getLocalizedMessage()});
     	   }
    	}
	}

	/**
	 * The TTL is always stored, but it reaches ServerCache only while caching is on; an
	 * OStoreException there is dropped without a log entry, leaving the stored TTL changed.
	 */
	public void setCacheTTL(int ttl)
	{
	  gCacheTTL = ttl;
	
	  if (isCacheEnabled())
	  {
         try
       	 {
             ServerCache.enableCache(getNSName(), ttl);
           
       	     if (AuditLogManager.isSecurityLogEnabled()) 
       	     {
       		   AuditLogManager.securityLog(secEventType, "112", SUCCESS, new Object[] {""+ttl, getNSName()});
       	     }
       	 }
         catch (OStoreException e)
         {}
	  }
	}

	/**
	 * Same fallback as enableCache: a stored level of zero or less becomes 1.
	 */
	public void enablePrefetch()
	{
		int pfl = getPrefetchLevel();

		if (pfl <= 0)
		 	enablePrefetch(DEFAULT_PREFETCH_LEVEL);
		else
			enablePrefetch(pfl);
	}

	/**
	 * gPrefetch must be true before setPrefetchLevel, which only calls ServerCache.enablePrefetch
	 * when prefetch is enabled.
	 */
	public void enablePrefetch(int lvl)
	{
		gPrefetch = true;
		
		setPrefetchLevel(lvl);
		
		if (AuditLogManager.isSecurityLogEnabled()) 
	   	{
	   		AuditLogManager.securityLog(secEventType, "114", SUCCESS, new Object[] {getNSName()});
	   	}
	}

	/**
	 * The flag is cleared whether or not ServerCache succeeds; success and failure are logged with
	 * different codes.
	 */
	public void disablePrefetch()
	{
		gPrefetch = false;
		
		try
        {
           ServerCache.disablePrefetch(getNSName());
           
           if (AuditLogManager.isSecurityLogEnabled()) 
           {
        	   AuditLogManager.securityLog(secEventType,"50",SUCCESS,new Object[] { getNSName() });
           }
        }
        catch (OStoreException e)
        {
        	if (AuditLogManager.isSecurityLogEnabled()) 
            {
         	   AuditLogManager.securityLog(secEventType,"51",FAILURE,new Object[] { getNSName() });
            }
            
        }
	}

	/**
	 * The level is always stored and is pushed to ServerCache only while prefetch is on; a failure
	 * is logged with the exception message.
	 */
	public void setPrefetchLevel(int lvl)
	{
	  gPrefetchLevel = lvl;
	
	  if (isPrefetchEnabled())
	  {
         try
       	 {
             ServerCache.enablePrefetch(getNSName(), lvl);
             if (AuditLogManager.isSecurityLogEnabled()) 
             {
         	   AuditLogManager.securityLog(secEventType,"52",SUCCESS,new Object[] { lvl, getNSName() });
             }
       	 }
         catch (OStoreException e)
         {
        	 if (AuditLogManager.isSecurityLogEnabled()) 
             {
          	   AuditLogManager.securityLog(secEventType,"53",FAILURE,new Object[] { getNSName(),e.getMessage() });
             }
         }
	   }
	}
	
	/**
	 * Delegates to ServerCache for this service's name and records the outcome in the security
	 * log; no field here changes.
	 */
	public void resetCache()
	{
	  try
      {
         ServerCache.resetCache(getNSName());
         
         if (AuditLogManager.isSecurityLogEnabled()) 
         {
      	   AuditLogManager.securityLog(secEventType,"54",SUCCESS,new Object[] { getNSName() });
         }
      }
      catch (OStoreException e)
      {
    	  if (AuditLogManager.isSecurityLogEnabled()) 
          {
       	   AuditLogManager.securityLog(secEventType,"55",FAILURE,new Object[] { getNSName(),e.getMessage() });
          }
      }
	}

	/**
	 * Stores the number as given, with no range check and no security log entry, unlike
	 * setAuditLevelStr.
	 */
	public void setAuditLevel(int lvl)
	{
		gAuditLevel = lvl;
	}
	/**
	 * The name is lowercased before lookup, so "Verbose" becomes 2; a null name stays null and is
	 * passed on, and the lowered name is what gets logged.
	 */
	public void setAuditLevelStr(String lvl)
	{
		if (lvl != null)
			lvl = lvl.toLowerCase();
		
		gAuditLevel = auditEnum.getInt(lvl, _AUDIT_OFF);
		if (AuditLogManager.isSecurityLogEnabled()) 
        {
     	   AuditLogManager.securityLog(secEventType,"115",SUCCESS,new Object[] { getNSName(), lvl });
        }
	}

	/**
	 * Uses the same package-name and file-name key as getTemplateEncoding, so it depends on
	 * getTemplateFile resolving a file.
	 */
	public void setTemplateEncoding(String encoding)
	{
		File file = getTemplateFile();
		PackageManager.setTemplateEncoding(getPackageName(),file.getName(), encoding);
	}

	public void removeTemplateEncoding()
	{
		File file = getTemplateFile();
		PackageManager.removeTemplateEncoding(getPackageName(),file.getName());
	}

	/**
	 * Builds the property map that setNodeValues reads back. Booleans become yes/no, numbers
	 * become decimal strings and the audit level becomes its name. _MODIFIABLE and _IS_PUBLIC are
	 * written as "true"/"false" because setNodeValues parses them with Boolean.parseBoolean.
	 */
	public Values getNodeValues()
	{
		Object[][] TABLE = { 
						{_TYPE,				getServiceType().getType()    	  },
						{_SUBTYPE, 			getServiceType().getSubtype() 	  },
						{_SIGTYPE,			getServiceSigtypeString()		  },
						{_SPECNODE,			getSpecification()                },
						{_SIGNATURE,		getSig()                          },
						{_DESCRIPTION,      gDescription                      },
						{_COMMENT, 			getComment()					  },
						{_STATELESS, 		gStateless?_YES:_NO          	  },
						{_CACHING,          gCache?_YES:_NO					  },
						{_PREFETCH,         gPrefetch?_YES:_NO				  },
						{_CACHETTL,         Integer.toString(gCacheTTL)		  },
						{_PREFETCHLVL,      Integer.toString(gPrefetchLevel)  },
						{_BINDING,          gBinding                          },
						{_TEMPLATE,         gTemplate                         },
						{_TEMPTYPE,         gTempType                         },
						{_AUDIT_LEVEL,      auditEnum.getString(gAuditLevel, "off")},
						{_CHECK_INTERNAL_ACLS,  gCheckAclsInternallyRequired?_YES:_NO},
						{_UNIVERSAL_NAME,	getUniversalName()                },
						{_ICONTEXT_POLICY,  getIContextPolicy().toString()	  },
						{_SVC_INVK_URL_ALIAS, getUrlInvokeAlias()},
						{_SYSTEMSVC,        gSystemService?_YES:_NO	          },
						{_RETRYMAX,         String.valueOf(getRetryMax())     },
						{_RETRYINTERVAL,    String.valueOf(getRetryInterval())},
						{_PARENT_WSD,		gParentWSD						  },
						{"node_hints", 		getHints()						  },
					};
		Values v = new Values(TABLE);
		
        // Add the validator options for input and output
        v.put(_VALIDATE_IN, (this.getInputValidatorOptions() == VALIDATE_DEFAULT)?_V_DEFAULT:_V_NONE);
        v.put(_VALIDATE_OUT,(this.getOutputValidatorOptions()== VALIDATE_DEFAULT)?_V_DEFAULT:_V_NONE);
        
        // audit fields
        v.put(_AUDIT_OPTION, 			getAuditOption());
        v.put(_AUDIT_FIELDS_INPUT, 		getInputAuditFields());
        v.put(_AUDIT_FIELDS_OUTPUT, 	getOutputAuditFields());
        AuditSettings auditset = getAuditSettings();
        // Audit settings are added only when present; when setNodeValues finds none, it rebuilds
        // them from the audit level.
        if (auditset != null) {
        	v.put(_AUDIT_SETTINGS, getAuditSettings().getAsData());
        }
        
        // pipeline option and file name
        v.put(_PIPELINE_OPTION, getPipelineOption());
        // The pipeline file name key is left out entirely when no name is set.
        if (hasPipelineFileName()) 
      	  v.put(_PIPELINE_FILENAME, getPipelineFileName());
        v.put(_ORIGIN_URI, getOriginURI());
        
        v.put(_MODIFIABLE, isModifiable()?"true":"false");
        v.put(_IS_PUBLIC, isPublic()?"true":"false");
        
		return v;
	}

	/**
	 * Reads the property map produced by getNodeValues; a null map changes nothing. Some steps
	 * depend on order: gTempType is read before the template check that uses it, and gAuditLevel
	 * is set before initAuditSettings may use it. Missing keys fall back to the defaults or leave
	 * fields as they were.
	 */
	public void setNodeValues(Values v)
	{
		if (v == null)
			return;
		
		// A non-numeric retry value makes Integer.valueOf throw NumberFormatException, which stops
		// loading the remaining keys.
		setRetryMax(getValuesIntOption(v, _RETRYMAX, DEFAULT_RETRY_MAX));
		setRetryInterval(getValuesIntOption(v, _RETRYINTERVAL, DEFAULT_RETRY_INTERVAL));

		gParentWSD = v.getString(_PARENT_WSD);
		
		setServiceType(NSServiceType.create(v.getString(_TYPE), v.getString(_SUBTYPE)));
		setServiceSigtype(v.getString(_SIGTYPE));
		setComment(v.getString(_COMMENT));

		String spec = v.getString(_SPECNODE);
		
		// A non-empty specification name takes priority; only without one is the signature built
		// from the _SIGNATURE values.
		if (spec != null && spec.length() > 0)
			setSpecification(com.wm.lang.ns.NSName.create(spec));
		else
			setSignature(NSSignature.create(getNamespace(), v.getValues(_SIGNATURE)));

		// Get the validator options for input and output
		setInputValidatorOptions(getValidatorOptionsValue(v, _VALIDATE_IN));
                setOutputValidatorOptions(getValidatorOptionsValue(v, _VALIDATE_OUT));
		
		// pipeline option and file name
		setPipelineOption(v.getInt(_PIPELINE_OPTION, 1));
	    setPipelineFileName(v.getString(_PIPELINE_FILENAME));
	    
		// A missing key means modifiable; a present one is true only for "true" in any case. A
		// missing _IS_PUBLIC reads as false.
		if(v.getString(_MODIFIABLE) != null)
			setModifiable(Boolean.parseBoolean(v.getString(_MODIFIABLE)));
        else
        	setModifiable(true);
		
		setOriginURI(v.getString(_ORIGIN_URI));
		setPublic(Boolean.parseBoolean(v.getString(_IS_PUBLIC)));
		gDescription  = v.getString(_DESCRIPTION);
		gBinding      = v.getString(_BINDING);
		// Absent flags read as false; present ones are true only for "yes".
		gStateless 	  = booleanValue(v, _STATELESS, false);
        gCache        = booleanValue(v, _CACHING, false);
		gCheckAclsInternallyRequired   = booleanValue(v, _CHECK_INTERNAL_ACLS, false);
        gPrefetch     = booleanValue(v, _PREFETCH, false);
        // TTL and prefetch level are read directly as ints, so a stored 0 is kept here and only
        // replaced later by enableCache or enablePrefetch.
        gCacheTTL     = v.getInt(_CACHETTL, DEFAULT_CACHE_EXPIRE);
        gPrefetchLevel= v.getInt(_PREFETCHLVL, DEFAULT_PREFETCH_LEVEL);
        gSystemService= booleanValue(v, _SYSTEMSVC, false);

		// The context policy and URL alias are replaced only when the key is present, so a missing
		// key keeps the current value.
		String icpol = v.getString(_ICONTEXT_POLICY);
		if ( icpol != null)
		  giContext = new iContext(icpol);

        String alias = v.getString(_SVC_INVK_URL_ALIAS);
        if (alias != null)
          setUrlInvokeAlias(alias);

       
        gTempType     = v.getString(_TEMPTYPE);
        String template	  = v.getString(_TEMPLATE);
        if (template != null && hasTemplateFile(template, gTempType)) // check if the template file name exists; the template name can be invalid
        	gTemplate = template;
        else if (getNSName() != null)
        	gTemplate = fabricateTemplateName();
       
        // An audit level name outside auditEnum falls back to DEFAULT_AUDIT_LEVEL.
        gAuditLevel   = auditEnum.getInt(v.getString(_AUDIT_LEVEL), BaseService.DEFAULT_AUDIT_LEVEL);
       

	    // set UniversalName if exists
		Values temp = v.getValues(_UNIVERSAL_NAME);
		if (temp != null) {
			setUniversalName(QName.create(temp));
		}
		
		// Add values for audit fields of input and output
		String aOption = v.getString(_AUDIT_OPTION);
		// A non-empty audit option must be an integer string, or Integer.parseInt throws
		// NumberFormatException.
		if (aOption != null && aOption.length() > 0) {
			auditOption = Integer.parseInt(aOption);
		}
		String[][] inFlds = v.getStringTable(_AUDIT_FIELDS_INPUT);
		// Empty or missing field tables leave the existing audit fields unchanged.
		if (inFlds != null && inFlds.length > 0) {
			inputAuditFields = inFlds;
		}
		String[][] outFlds = v.getStringTable(_AUDIT_FIELDS_OUTPUT);
		if (outFlds != null && outFlds.length > 0) {
			outputAuditFields = outFlds;
		}
		// Stored settings take priority; without them the settings are derived from gAuditLevel,
		// which was set above.
		IData as = (IData) v.get(_AUDIT_SETTINGS);
		if (as != null) {
			AuditSettings auditSet = getAuditSettings();
			auditSet.setFromData(as);
		} else 
			initAuditSettings(gAuditLevel);
		Values hints = v.getValues("node_hints");
		setHints(hints);
	}

	protected static int getValidatorOptionsValue(Values values, String keyString) {
		// Only the exact string "default" maps to VALIDATE_DEFAULT; anything else, null included, maps
		// to VALIDATE_NONE, and getNodeValues maps them back the same way.
		return _V_DEFAULT.equals(values.getString(keyString)) 
				? VALIDATE_DEFAULT 
				: VALIDATE_NONE;
	}

    /**
     * Missing or empty text gives the default, so "3" gives 3 and "" gives the default; other
     * non-numeric text throws NumberFormatException.
     */
    protected static int getValuesIntOption(Values values, String keyString, int defaultValue) {
    	String value = values.getString(keyString);
        return (value != null && value.length() > 0) 
        		? Integer.valueOf(value).intValue()
        		: defaultValue;
    }

    /**
     * Builds a template name from the full node name, with '.' and ':'
     * replaced by '_'.
     */
    private String fabricateTemplateName() {
    	// Requires a node name; for example "pub.foo:bar" becomes "pub_foo_bar".
    	String defaultTemplate = (getNSName().getFullName()).replace('.', '_');	   
    	defaultTemplate = defaultTemplate.replace(':', '_');
		return defaultTemplate;
	}

    
	/**
	 * The default applies only when the key is absent; an empty string reads as false.
	 */
	private boolean booleanValue(Values vals, String key, boolean defaultValue) {
		String val = vals.getString(key);
		return val == null ? defaultValue : val.equalsIgnoreCase(_YES);
	}

	/**
	 * Fills the four holders from ACLManager, one AclType each; neither constructor calls it, so
	 * callers must run it before relying on the ACL getters.
	 */
	protected void initAcl() {
		initAclType(AclType.EXECUTE, _aclExecute);
		initAclType(AclType.BROWSE, gAclBrowse);
		initAclType(AclType.READ, gAclRead);
		initAclType(AclType.WRITE, gAclWrite);
	}
	
	/**
	 * An explicit group is stored first and the nearest ancestor's group is then applied as
	 * inherited. Any exception is swallowed, leaving the holder as it was.
	 */
	private void initAclType(AclType aclType, IValue acl){
		try {
			String realAcl     = BaseService.getAuthAclGroupByType(aclType, getNSName().toString());
			String inhAcl      = BaseService.getInheritedAclByType(aclType, this);
			if (realAcl != null)
				acl.setValue(realAcl);
			if (inhAcl != null)
				acl.inherit  (inhAcl);
		} catch (Exception ex) {
		}
	}
	
	public static String getInhAcl(NSNode node) {
		return getInheritedAclByType(AclType.EXECUTE, node);
	}
	public static String getBrowseInhAcl(NSNode node) {
		return getInheritedAclByType(AclType.BROWSE, node);
	}
	public static String getReadInhAcl(NSNode node) {
		return getInheritedAclByType(AclType.READ, node);
	}
	public static String getWriteInhAcl(NSNode node) {
		return getInheritedAclByType(AclType.WRITE, node);
	}

	/**
	 * Walks up the namespace recursively and returns the first ancestor's group of this type, or
	 * null at the root. For a service whose parent has no group but whose grandparent has "Admin",
	 * the result is "Admin".
	 */
	public static String getInheritedAclByType(AclType aclType, NSNode node) {
		NSNode parent = Namespace.current().getParentNode(node);
		if (parent == null)
			return null;
		
		String inhAcl = BaseService.getAuthAclGroupByType(aclType, parent.getNSName().toString());
		if (inhAcl == null)
			inhAcl = getInheritedAclByType(aclType, parent);
		return inhAcl;
	}

	/**
	 * Each getter passes ACLManager.defaultSystemACL as the fallback for a holder with no value.
	 */
	public String getAclGroup() {
		return (String)_aclExecute.getValue(ACLManager.defaultSystemACL);
	}
	public String getBrowseAclGroup(){
		return (String)gAclBrowse.getValue(ACLManager.defaultSystemACL);
	}
	public String getReadAclGroup(){
		return (String)gAclRead.getValue(ACLManager.defaultSystemACL);
	}
	public String getWriteAclGroup(){
		return (String)gAclWrite.getValue(ACLManager.defaultSystemACL);
	}
	

	/**
	 * These report whether the holder's value was set through inherit rather than setValue.
	 */
	public boolean isInhAcl() {
		return _aclExecute.isInherited();
	}
	public boolean isBrowseInhAcl() {
		return gAclBrowse.isInherited();
	}
	public boolean isReadInhAcl() {
		return gAclRead.isInherited();
	}
	public boolean isWriteInhAcl() {
		return gAclWrite.isInherited();
	}

	/**
	 * Unlike the browse, read and write setters, the execute setter writes no security log entry.
	 */
	public void setAclGroup(String aclgroup, boolean inherited) {
		if (!inherited)
			_aclExecute.setValue(aclgroup);
		else 
			_aclExecute.inherit(aclgroup);
	}
	
	/**
	 * Shared by the browse, read and write setters, each of which passes its own security message
	 * code.
	 */
	protected void setAclGroup(IValue acl, String aclGroup, boolean inherited, String secMsgCode) {
		if(inherited)
			acl.inherit(aclGroup);
		else 
			acl.setValue(aclGroup);
		
		if (AuditLogManager.isSecurityLogEnabled()) 
        {
     	   AuditLogManager.securityLog(secEventType, secMsgCode,SUCCESS ,new Object[] {aclGroup, this.toString()});
        }
	}
	
	public void setBrowseAclGroup(String aclgroup, boolean inherited){
		setAclGroup(gAclBrowse, aclgroup, inherited, "47");
	}
	
	public void setReadAclGroup(String aclgroup, boolean inherited){
		setAclGroup(gAclRead, aclgroup, inherited, "48");
	}
	
	public void setWriteAclGroup(String aclgroup, boolean inherited){
		setAclGroup(gAclWrite, aclgroup, inherited, "46");
	}
	
	/**
	 * Routes to the per-type instance setter, so EXECUTE goes through the setter that does not
	 * log.
	 */
	public void setAclGroupByType(AclType aclType, String aclgroup, boolean inherited){
	
		switch(aclType){

			case EXECUTE: setAclGroup(aclgroup, inherited);
				break;
			case BROWSE: setBrowseAclGroup(aclgroup, inherited);
				break;
			case READ: setReadAclGroup(aclgroup, inherited);
				break;
			case WRITE: setWriteAclGroup(aclgroup, inherited);
				break;
		}
	}
	
	/**
	 * Maps each AclType to its ACLManager lookup by node name; the trailing null is returned only
	 * if no case matched.
	 */
	public static String getAuthAclGroupByType(AclType aclType, String name){
		switch(aclType){
			case EXECUTE: return ACLManager.getAuthAclGroup(name);
			case BROWSE: return ACLManager.getBrowseAuthAclGroup(name);
			case READ: return ACLManager.getReadAuthAclGroup(name);
			case WRITE: return ACLManager.getWriteAuthAclGroup(name);
		}
		return null;
	}

	/**
	 * Works on the node named by a string and returns silently if the name or node cannot be
	 * found. A service is updated directly. For an interface, only its children are changed:
	 * services get the group as inherited, and child interfaces with no explicit group get the
	 * same call recursively. Setting "Dev" on interface a thus reaches a's services and those of
	 * sub-interfaces without their own group.
	 */
	public static void setAclGroupByType(AclType aclType, String name, String aclgroup, boolean inherited) 
	{
		NSName nsn = NSName.create(name);
        
		if (nsn == null)
			return;

		NSNode node = Namespace.current().getNode(nsn);


		if (node == null)
			return;

		if (node.getNodeTypeObj().equals(NSService.TYPE) ) {
			
			if (node instanceof BaseService ) {
				BaseService bs = (BaseService) node;
				bs.setAclGroupByType(aclType, aclgroup, inherited);
			}

		} else if (node.getNodeTypeObj().equals(NSInterface.TYPE)) {
			String inhAclGroup = aclgroup;

			if (node instanceof Interface) {
				Interface ifc = (Interface) node;
				// Clearing an explicit group, with an empty name and inherited false, makes the
				// children inherit the nearest ancestor's group instead.
				if ((inhAclGroup == null || inhAclGroup.length() == 0) && !inherited) {

					inhAclGroup = getInheritedAclByType(aclType, node);

				}


				NSNode [] svcs = ifc.getNodesByType(new NSType[] {NSService.TYPE});
				for (int si = 0; si < svcs.length; si++) {
					NSNode svc = svcs[si];

					if (svc instanceof BaseService) {
						BaseService bs = (BaseService) svc;
						bs.setAclGroupByType(aclType, inhAclGroup, true);
					}
				}

				NSNode [] ifcs = ifc.getNodesByType(new NSType[] {NSInterface.TYPE});
				for (int ii = 0; ii < ifcs.length; ii++) {
					NSNode nodeIfc = ifcs[ii];
					String ifcName = nodeIfc.getNSName().toString();
					String inhAcl = BaseService.getAuthAclGroupByType(aclType, ifcName);
					// A sub-interface that has its own group stops the push, so its subtree keeps
					// that group.
					if (inhAcl == null)
						setAclGroupByType(aclType, ifcName, inhAclGroup, true);
				}
			}

		}
	}

	/**
	 * Static wrappers that fix the AclType and apply it by node name.
	 */
	public static void setAclGroup(String name, String aclgroup, boolean inherited) {
		setAclGroupByType(AclType.EXECUTE, name, aclgroup, inherited);
	}
	public static void setBrowseAclGroup(String name, String aclgroup, boolean inherited) {
		setAclGroupByType(AclType.BROWSE, name, aclgroup, inherited);
	}
	public static void setReadAclGroup(String name, String aclgroup, boolean inherited) {
		setAclGroupByType(AclType.READ, name, aclgroup, inherited);
	}
	public static void setWriteAclGroup(String name, String aclgroup, boolean inherited) {
		setAclGroupByType(AclType.WRITE, name, aclgroup, inherited);
	}

/**
 * True if the server-wide property was set at class load or this service requested it.
 */
public boolean checkAclsInternally(){
	return check || gCheckAclsInternallyRequired;
}
public void setCheckAclsInternally(boolean flag){
	gCheckAclsInternallyRequired = flag; 
	if (AuditLogManager.isSecurityLogEnabled()) 
    {
 	   AuditLogManager.securityLog(secEventType, "110",SUCCESS ,new Object[] {flag, this.toString()});
    }
}

/**
 * Builds "invoke/<interface name>/<node name>"; register and unregister compare alias targets
 * against this path.
 */
public String getURLInvokePath(){
    NSName nsName = getNSName();
    String url = "invoke"+"/"+nsName.getInterfaceName()+"/"+nsName.getNodeName();
    return url;
}

/**
 * The return value reflects only the UIDRegistry result. A failure there, or any alias problem,
 * becomes a package load warning plus gLoadErr instead of an exception. An alias already pointing
 * to a different path is logged and raised as ServiceSetupException, which the enclosing catch
 * turns into that warning.
 */
@Override
public boolean register()
{
	super.register();
	boolean ret = true;
	try{
		ret = UIDRegistry.register(getUniversalName(), getNSName());
	}catch (Exception e){
		Package pkg = (Package) Namespace.current().getPackage(getPackageName());
		if (pkg!=null)
			pkg.getState().setLoadedWithWarning(getNSName(), e.getLocalizedMessage());
		setLoadErr(e.getLocalizedMessage());
	}
	// now register url alias if present
	if (getUrlInvokeAlias() != null && !getUrlInvokeAlias().equals("")) {
		String url = getURLInvokePath();
		try{
			// first we see if is already registered for a different URL, if so
			// we throw an error
			if (URLAliasAdmin.isAlias(getUrlInvokeAlias())){
				String oldTgt = URLAliasAdmin.resolveUrlAlias(getUrlInvokeAlias());
				if(oldTgt != null && !oldTgt.equals(url)){
					String args[] = {getNSName().toString(), getUrlInvokeAlias(), oldTgt};
					JournalLogger.logWarning(17, 26, args);
					throw new ServiceSetupException(
							ServiceSetupExceptionBundle.class, 
							ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED, 
							"", 
							args);
				}
			}
				// Also reached when the alias is new or already points to this path, so
				// re-registering the same service adds the alias again.
				URLAliasAdmin.addUrlAlias(getUrlInvokeAlias(), url, getNSName().toString(), getPackageName());	
		}catch (Exception e){
			Package pkg = (Package) Namespace.current().getPackage(getPackageName());
			if (pkg!=null)
				pkg.getState().setLoadedWithWarning(getNSName(), e.getLocalizedMessage());
			setLoadErr(e.getLocalizedMessage());
		}
	}
	return ret;
}

/**
 * The alias is removed only if it still resolves to this service's path, so an alias now owned by
 * another service survives. The result comes from unregisterUniversalName alone.
 */
@Override
public boolean unregister()
{
	super.unregister();
	boolean returnVal = unregisterUniversalName();
	String alias = getUrlInvokeAlias();
	String url=getURLInvokePath();
	if (alias!=null){
		if(url.equals(URLAliasAdmin.resolveUrlAlias(alias)))
			URLAliasAdmin.removeUrlAlias(alias);
	}
	return returnVal;
}

/**
 * Returns true when there is no universal name or the registry has no entry for it. The entry is
 * removed only when it maps to this node; otherwise an error is logged and false is returned,
 * leaving the other node's entry in place.
 */
protected boolean unregisterUniversalName() {
	QName uid = getUniversalName();
	if (uid == null) 
		return true;
	
	NSName other = UIDRegistry.find(uid);
	if (other == null)
		return true;
		
	if (other.equals(getNSName()))
		return UIDRegistry.unregister(uid);
	else {
	   JournalLogger.logError(4, 81, 
	   		     new Object[]{uid.toString(), other.toString(), getNSName().toString()});
	   return false;
	}
}

	/**
	 * Initializes the audit option and audit settings from the given audit level.
	 */
	public void initAuditSettings(int auditlevel)
	{
		// Brief sets audit option 2 and enables start, complete and error audit with document
		// audit 0. Verbose sets option 1 with the same three enabled and document audit 2. Any
		// other level sets option 0 and leaves the settings object as it was.
		AuditSettings auditset = getAuditSettings();
		
		switch (auditlevel) {
			case BaseService._AUDIT_BRIEF: // Start and Complete and Error 
				setAuditOption(2);
				auditset.enableStartAudit(true);
				auditset.enableCompleteAudit(true);
				auditset.enableErrorAudit(true);
				auditset.enableDocumentAudit(0);
				break;
				
			case BaseService._AUDIT_VERBOSE:
				setAuditOption(1);
				auditset.enableStartAudit(true);
				auditset.enableCompleteAudit(true);
				auditset.enableErrorAudit(true);
				auditset.enableDocumentAudit(2);
				break;
				
			default:
				setAuditOption(0);
				break;
		}
  }
	
}

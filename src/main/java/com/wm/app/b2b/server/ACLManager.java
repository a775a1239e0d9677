/*
 * Keeps the server's access-control state in static fields and uses it to decide who may run,
 * list, read or change namespace nodes. There are two kinds of state: a table of named ACL groups,
 * each allowing and denying sets of user groups, and four maps from namespace names (folders, or
 * services written as folder:service) to ACL group names, one map each for execute, list, read and
 * write. init loads the four maps, merging built-in defaults into what is on disk and writing the
 * result back, and then loads the ACL groups, creating and saving a default set when their file is
 * absent. The lookup methods find a node's effective ACL group from its own setting, then an entry
 * for the node, then enclosing folders, and fall back to defaultSystemACL; allow then tests a user
 * against that group. As an invoke chain processor, process checks port access and then execute
 * access before handing the call to the next processor.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.PortAccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * All state is static, so every instance shares the same groups and maps; instances exist only so
 * the class can sit in an invoke processor chain.
 */
public class ACLManager implements Serializable, InvokeChainProcessor  {
    
    final static boolean debug = false;
    final static boolean debug1 = false;

    private final static String secEventType = "AUTHORIZATION";
    private final static String SUCCESS = "SUCCESS";
    private final static String FAILURE = "FAILURE";

	/**
	 * Set at the end of init and cleared by terminate; init returns at once while it is set, so
	 * later constructions do not reload the files.
	 */
	static boolean running = false;

    /**
     * Each of these file names is resolved against Server.getConfDir(); acls.cnf holds the ACL
     * groups, and the other four hold the execute, list, read and write name maps.
     */
    public final static String ACL_FILE = "acls.cnf";
    public final static String ACLMAP_FILE = "aclmap_sm.cnf";
    public final static String ACLBROWSE_FILE = "acllist.cnf";
    public final static String ACLREAD_FILE = "aclread.cnf";
    public final static String ACLWRITE_FILE = "aclwrite.cnf";

    /**
     * Assigned in init from the system property watt.server.defaultACL, with "Default" when the
     * property is unset. Every get*AclGroup method returns it, and marks it inherited, when
     * nothing more specific is found.
     */
    public static String defaultSystemACL = null;

    //read and write access
    public final static boolean ALLOW = true;
    public final static boolean DENY = false;
    /**
     * Built as a HashMap from the decoded Values in loadAclMap; setAclGroup locks on this object
     * while it changes an entry.
     */
    private static HashMap aclMap; //WS = group name
    private static Values aclBrowse; //WS = group name
    private static Values aclRead; //WS = group name
    private static Values aclWrite; //WS = group name
    /**
     * Select which map the folder walk in getAclGroup(int, NSNode) searches.
     */
    private static final int ACL_WRITE = 0;
    private static final int ACL_READ = 1;
    private static final int ACL_BROWSE = 2;
    /**
     * Maps a registered name to the NSName of a service that notifyChange invokes after every
     * successful save of the ACL group file.
     */
    private static Hashtable changeCallbacks = new Hashtable();
    
    
    /**
     * Result of allow when the ACL group or the user cannot be found, and also passed to
     * ACLGroup.allow. load sets it from the "defAccess" entry, or to false when it builds the
     * default groups.
     */
    static boolean defAccess;
    /**
     * Null until load or initOffline runs and again after terminate; addGroup and getAllGroups
     * lock on this map.
     */
    static HashMap groups; //group name = ACLGroup

    // group names reserved by the system
    public final static String INTERNAL_ACL = "Internal";
    public final static String WEBM_INTERNALDEV_ACL = "WmPrivate";
    public final static String WEBM_DEVELOPERS_ACL = "Developers";
    public final static String WEBM_ADMINISTRATORS_ACL = "Administrators";
    public final static String WEBM_CENTRALADMINISTRATORS_ACL = "CentralAdministrators";
    public final static String WEBM_CENTRALUSERS_ACL = "CentralUsers";
    public final static String WEBM_WMPARTNERS_ACL = "WmPartnersUsers";

    /**
     * Read resolution hands this group out for spec services, records and web service descriptors
     * that have no read entry of their own.
     */
    private static final String ANONYMOUS = "Anonymous";
    
    /**
     * Calls init, which does nothing once running is set, so building an instance for the invoke
     * chain does not reload configuration.
     */
    public ACLManager() {
        init();
    }
    
    public static void init() {
		init(false);
    }
    
    /**
     * The four name maps load before the ACL groups. Each load sits in its own try, so an
     * IOException from one file does not stop the rest from loading.
     */
    public static void init(boolean skipCDS) {
		// Without this guard a second call would reload every file and replace the maps that other
		// code is already reading.
		if (running) return;
        boolean tmp = false;
        // Each map loader merges its defaults into the file's entries and writes the merged map
        // back, so the file exists after the first start.
        try {
            tmp = loadAclMap(new File(Server.getConfDir(), ACLMAP_FILE));
        } catch (IOException e) {}            

        try {
            tmp = loadReadAcl(new File(Server.getConfDir(), ACLREAD_FILE));
        } catch (IOException e) {}            

        try {
            tmp = loadBrowseAcl(new File(Server.getConfDir(), ACLBROWSE_FILE));
        } catch (IOException e) {}            

        try {
            tmp = loadWriteAcl(new File(Server.getConfDir(), ACLWRITE_FILE));
        } catch (IOException e) {}            

        // When acls.cnf is missing, load builds the default ACL groups and writes the file.
        File file = new File(Server.getConfDir(), ACL_FILE);
        try {
            load(file); //default
        } catch (IOException e) {} //does nothing
        //set the default ACL of the system
        defaultSystemACL = System.getProperty("watt.server.defaultACL", "Default");
		JournalLogger.logInfo(21, 25);
		// Set before the CDS step, so a CDS auto-configuration that calls back into this class
		// finds it running and does not re-enter init.
		running = true;

		// If CDS is up (if we are running in a CDS domain) then set up the ACLs for cds
		if (!skipCDS && CDSUserManager.isRunning()) {
			// Skipped when the caller passes skipCDS or when CDSUserManager reports that it is not
			// running.
			CDSUserManager.autoConfigAcls();
		}


    }
    
    /**
     * Drops all five tables and clears running, so the next init reads every file again. Until
     * then, any lookup that touches these fields finds null.
     */
    public static void terminate() {
        groups = null;
        aclMap = null;
        aclBrowse = null;
        aclRead = null;
        aclWrite = null;
        running = false;
    }
    
    /**
     * Checks port-level access and then service-level access for the current
     * user, throwing a PortAccessException or AccessException when denied.
     * Otherwise passes the invocation on to the rest of the chain.
     */
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
		// Without an InvokeState, needAccessCheck stays true and listenerKey stays null. In that
		// case the port check is skipped and permitInvoke always decides. With a state, the
		// caller's check-access flag is saved and then switched off while the rest of the chain
		// runs.
		FlowState savedFlowState = null;
		boolean needAccessCheck = true;
		// Read before the state is consulted; it is the only way a service can force an ACL check
		// after an earlier stage has turned checking off.
		boolean checkInternalAcls = se.checkAclsInternally();
		boolean isServerThread = false;
        
		// Get the InvokeState if there is one
		InvokeState state = InvokeState.getCurrentState();

		// If state exists, then we are "on the server thread"
		if (state != null) {
			// Only when there is a state do the flow state and listener key exist to save and
			// read.
			isServerThread = true;
			// Kept so post-processing can get it back from ServiceStatus.
			savedFlowState = state.getFlowState();

			// Save any value set by an earlier stage during the check-
			// authorization stage
			needAccessCheck = state.needAccessCheck();

			// Turn access checking off while this stage runs
			state.setCheckAccess(false);
		}
       
		//Before checking for service level access, check for port level access.
		NSName svcName = se.getNSName();
		
		// Stays null off the server thread, which turns off the port check below.
		String listenerKey = null;
		
		if (isServerThread) {
			listenerKey = state.getListenerKey();
		}

		// Port access is checked first and only when checking is wanted. The saved flag is
		// restored before the throw so the InvokeState is not left with checking off after a
		// denial.
		if (needAccessCheck && listenerKey != null && !PortManager.hasAccess(listenerKey, svcName)) { 
			if (state != null)
				state.setCheckAccess(needAccessCheck);
		
			// The security log gets the service name and listener key.
			if (AuditLogManager.isSecurityLogEnabled()) {
				AuditLogManager.securityLog(secEventType, "231", FAILURE, new Object[] { se.getNSName(), listenerKey});
			}      
			JournalLogger.log(2, 7, 4, se.getNSName(), listenerKey);
			throw new PortAccessException(PortAccessExceptionBundle.class,
					PortAccessExceptionBundle.ACCESS_DENY,
				 	"",
					"");
		}

		//Check for service level access
        if (!checkInternalAcls && !needAccessCheck || permitInvoke(InvokeState.getCurrentUser(), se)) {
			// This will be read during post-processing. During post-processing,
			// the input "need-access-check" parameter is moot; the value used is
			// the output value
            status.setSavedFlowState(savedFlowState);
            status.setNeedAccessCheck(needAccessCheck);

			//Check if Expect: 100-Continue header is part of the request 
			if (state != null) {
				// The 100 Continue reply is only considered when there is a state to supply
				// protocol details and the socket.
				ProtocolInfoIf pii = state.getProtocolInfoIf();
				if (pii != null) {
					Object expectContinue = null;
					try {
						// A NullPointerException from the lookup is treated the same as no Expect
						// header.
						expectContinue = pii.getProtocolProperty("Expect_Continue");
					} catch (NullPointerException npe) {
						// ignored; treated as no Expect header
					}
					// The property is cast to Boolean, and only the value true triggers the
					// interim reply.
					if (expectContinue != null && ((Boolean)expectContinue).booleanValue()) {
						Socket socket =  state.getSocket();
						if (socket != null) {
							try {
								// The interim status line is written straight to the socket and
								// flushed before the chain runs, so a client waiting on Expect:
								// 100-continue goes on to send its body.
								BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
								os.write("HTTP/1.1 100 Continue\n\n".getBytes()); //Send 100-Continue response
								os.flush();  
							} catch (IOException ioe) {
								// The IOException is rethrown as a ServerException that keeps the
								// original stack trace, and the rest of the chain does not run.
								ServerException serverEx = new ServerException(ioe.getLocalizedMessage());
								serverEx.setStackTrace(ioe.getStackTrace());
								throw serverEx;
							}
						}
					}
				}
			}
			
			// The finally restores the flag even when a later processor throws.
			try {
				//Access checks are turned off for the remainder of the chain
				if (chain.hasNext())
					((InvokeChainProcessor)chain.next()).process(chain, se, pipeline, status);
			} finally {
				// Restores status.getNeedAccessCheck() instead of the local copy, so a value that
				// a later stage set in the status is what the caller sees.
				if (state != null)
					state.setCheckAccess(status.getNeedAccessCheck());
			}
            return;
        }

		// On denial the saved flag goes back before the audit log entry and the exception.
		if (state != null)
			state.setCheckAccess(needAccessCheck);

		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(secEventType, "229", FAILURE, 
										new Object[] { InvokeState.getCurrentUser(), se.getNSName() });
		}      
		// With no current user, the log names the source name of the "Default" user.
		String username = (InvokeState.getCurrentUser() != null ? InvokeState.getCurrentUser().getSourceName() : 
                                 UserManager.getUser("Default").getSourceName());
		JournalLogger.log(3, 7, 7, username, se.getNSName());
        throw new AccessException(AccessExceptionBundle.class,
								  AccessExceptionBundle.ACCESS_DENY,
								  "");
	}
    
    //Accessor methods    
    public static Enumeration groupKeys() {
        // Wraps the live key set of groups, so the enumeration reflects the map as it is being
        // read.
        return Collections.enumeration(groups.keySet());
    }
    public static boolean getDefault() {
        return defAccess;
    }
    public static void setDefault(boolean def) {
        defAccess = def;
    }
    /**
     * Replaces any ACL group with the same name and writes a security-log entry. Nothing is
     * written to acls.cnf until save is called.
     */
    public static ACLGroup addGroup(ACLGroup entry) {
        //store in hashmap
        synchronized (groups) {
            groups.put(entry.getName(), entry);
        }
        if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(secEventType, "21", SUCCESS, new Object[] { entry.getName() });
        }
        return entry;
    }
    /**
     * Same replace-by-name as the other overload, but with no security-log entry. load uses it to
     * build the default groups, where deny may be null.
     */
    public static ACLGroup addGroup(String group, Group[] allow, Group[] deny) {
        //create entry
        ACLGroup e = new ACLGroup(group, allow, deny);
        //store in hashmap
        synchronized (groups) {
            groups.put(group, e);
        }
        return e;
    }
    /**
     * A null name means "Default", so callers with no ACL setting are checked against that group.
     * An unknown name returns null, and allow then falls back to defAccess.
     */
    public static ACLGroup getGroup(String groupName) {
        if (groupName == null) groupName = "Default";
        ACLGroup group = (ACLGroup) groups.get(groupName);
        return group;
    }
    /**
     * The six reserved group names return without any change. Any other name is removed from the
     * ACL groups, and every execute-map entry that pointed at it is removed too. The read, write
     * and browse maps and acls.cnf are not touched here.
     */
    public static void deleteGroup(String group) throws IOException {
		//can't delete certain groups
        if (group.equals("Administrators") ||
            group.equals("Replicators") ||
            group.equals("Developers") ||
            group.equals("Default") ||
            group.equals("Anonymous") ||
            group.equals(INTERNAL_ACL)) return;
        synchronized (groups) {
            groups.remove(group);
        }
        // Saves aclmap_sm.cnf after each matching entry is cleared.
        deleteAclFromMap(group);
        if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(secEventType, "25", SUCCESS, new Object[] { group });
        }
    }

    /**
     *  get all allowed or denied groups in all acls
     */
    public static HashSet getAllGroups() {
        // Returns null before load has run, and an empty set when no groups exist.
        if (groups == null) return null;
        HashSet ret = new HashSet();
        synchronized (groups) {
            Iterator i = groups.values().iterator();
            while(i.hasNext()) {
                ACLGroup ag = (ACLGroup) i.next();
                // Allow and deny lists are merged into one set, so a user group that is allowed in
                // one ACL and denied in another appears once.
                ret.addAll(ag.allow);
                ret.addAll(ag.deny);
            }
        }

        return ret;
    }

    /**
     * Resolves the name through getGroup, so null means the "Default" ACL group and an unknown
     * name becomes a null entry.
     */
    public static boolean allow(String group, User user) {
        ACLGroup entry = getGroup(group);
        if (group != null && entry == null && !defAccess) {
        }
        
        boolean ret = allow(entry, user);

        return ret;
    }
    /**
     * Checks the user against the ACL group and logs a journal entry for both grant and denial.
     */
    public static boolean allow(ACLGroup entry, User user) {
        //fall to default if unique interface with no acl
        if (user == null) user = UserManager.getUser("Default");
        else {
            // The user is looked up again by name, so the check uses UserManager's current record
            // for that name and not the object passed in.
            user = UserManager.getUser(user.getName());
        }
        // A missing ACL group, or a user lookup that yields null, gives defAccess with no journal
        // entry.
        if (entry == null || user == null) {
            return defAccess;
        }
        // ACLGroup.allow makes the decision; defAccess is passed as the answer for when the group
        // does not settle it.
        boolean ret = entry.allow(user, defAccess);
        if (!ret) {
            JournalLogger.log(3, 7, 7, user.getSourceName(), entry.getName());
        } else {
            JournalLogger.log(4, 7, 9, user.getSourceName(), entry.getName());
        }
        return ret;
    }

    /**
     * Reads acls.cnf from the config directory; see load(File).
     */
    public static boolean load() throws IOException {
        File file = new File(Server.getConfDir(), ACL_FILE);
        return load(file);
    }
    /**
     * When the file is missing, builds six default ACL groups, sets defAccess to false and saves
     * them, which also runs the change callbacks. When the file exists, decodes it and replaces
     * defAccess and groups with no merge.
     */
    protected static boolean load(File file) throws IOException {
        if (!file.exists()) {

		    //configure default data

		    //deny access by default
		    defAccess = false;

		    // A fresh map is assigned before any addGroup call, because addGroup locks on groups.
		    groups = new HashMap();

		    //default
		    Group[] default_allow = {UserManager.getGroup("Everybody")};
		    Group[] default_deny = {UserManager.getGroup("Anonymous")};
		    // Default allows the Everybody user group but denies Anonymous, so anonymous callers
		    // fail any node that resolves to "Default".
		    addGroup("Default", default_allow, default_deny);
		    
		    //administrators
		    Group[] administrators_allow = {UserManager.getGroup("Administrators")};
		    addGroup("Administrators", administrators_allow, null);

		    //replicators
		    Group[] replicators_allow = {UserManager.getGroup("Administrators"),
		    							 UserManager.getGroup("Replicators")};
		    addGroup("Replicators", replicators_allow, null);
		    
		    //developers
		    Group[] developers_allow = {UserManager.getGroup("Administrators"),
										UserManager.getGroup("Developers")};
		    addGroup("Developers", developers_allow, null);

		    //anonymous
		    Group[] anonymous_allow = {UserManager.getGroup("Everybody")};
		    addGroup("Anonymous", anonymous_allow, null);
		    
		    //internal
		    Group[] internal_acl_allow = {UserManager.getGroup("Administrators"), 
										  UserManager.getGroup("Developers")};
		    addGroup(INTERNAL_ACL, internal_acl_allow, null);

		    //write file
		    return save(file);
        } else {
		    try {
			    XMLCoder coder = new XMLCoder(true);
		    	Values v = coder.readFromFile(file);
				// Boolean(String) is true only for "true" in any letter case, so a missing or
				// other value loads as false.
				defAccess = new Boolean((String) v.get("defAccess")).booleanValue();
				Values vGroups = (Values)v.get("groups");
				// The decoded groups replace the whole map at once.
				groups = ValuesUtil.getHashMap(vGroups);
		    	return true;
		    } catch (IOException e) {
				Object o[] = { e.toString(), file.toString() };
		    	JournalLogger.logDebug(17, 14,
		    				 o);
				throw e;
		    }
        }            
    }
    
	public static boolean isRunning() {
		return running;
	}

    /**
     * Decodes an ACL group file in the same way as load, but creates no defaults, loads none of
     * the name maps and leaves running unset.
     */
    public static void initOffline(File file) throws IOException {
	    try {
		    XMLCoder coder = new XMLCoder(true);
	    	Values v = coder.readFromFile(file);
			defAccess = new Boolean((String) v.get("defAccess")).booleanValue();
			Values vGroups = (Values)v.get("groups");
			groups = ValuesUtil.getHashMap(vGroups);
	    } catch (IOException e) {
			Object o[] = { e.toString(), file.toString() };
	    	JournalLogger.logDebug(17, 14,
	    				 o);
			throw e;
	    }
    }

    /**
     * Writes to acls.cnf in the config directory; see save(File).
     */
    public static boolean save() throws IOException {
        File file = new File(Server.getConfDir(), ACL_FILE);
        return save(file);
    }
    /**
     * defAccess is stored as a string, matching how load parses it back. The callbacks run only
     * after the write succeeds; on IOException the error is logged and rethrown and no callback
     * runs.
     */
    protected static boolean save(File file) throws IOException {
	    try {
			Object[][] o =
		    	{
		    		{ "defAccess", new Boolean(defAccess).toString() },
		    		{ "groups", ValuesUtil.getValues(groups) },
		    	};
	    	XMLCoder coder = new XMLCoder(true);
	    	coder.writeToFile(file, new Values(o));
	    	// Runs synchronously, so save returns only after every registered callback service has
	    	// been invoked.
	    	notifyChange();
	    	return true;
	    } catch (IOException e) {
			Object o[] =
		    	{
		    		e.toString(),
		    		file.toString()
		    	};
	    	JournalLogger.logDebug(17, 14,
	    			o);
		    throw e;
        }
    }

	/**
	 * Removes a deleted user group from every ACL group and logs the total removed. The groups
	 * file is not saved here.
	 */
	public static void groupDeleted(Group userGroup) {

		String userGroupName = userGroup.getSourceName();
		int count = 0;

		// Enumerates the live key set and changes only the ACLGroup values, so no keys are added
		// or removed during the walk.
		Enumeration allKeys = Collections.enumeration(groups.keySet());
		while (allKeys.hasMoreElements()) {
			String groupName = (String)allKeys.nextElement();
			ACLGroup group = (ACLGroup)groups.get(groupName);
			// Adds the count that each ACLGroup.remove returns. For example, a user group listed
			// in two ACLs gives a total of 2 when each remove reports one.
			count += group.remove(userGroupName);
		}

		// Nothing is logged when the user group was in no ACL.
		if (count > 0) {
			JournalLogger.logDebugPlus(2, 2, 18,
					   new Object[]{userGroup, new Integer(count)});
		}
	}

	/**
	 * Returns null only when the node does not exist, and in that case result is left unfilled.
	 * Otherwise it returns the effective execute ACL group and, when result is given, fills "acl",
	 * "inhAcl" and "check_internal_acls".
	 */
	public static String getAclGroup(String name, Values result) {
		NSNode node = Namespace.current().getNode(name);
		if (node == null) return null;

		boolean inh = false;
		boolean checkInternalAcls = false;

		// The resolution depends on the node's class: a service carries its own setting, while a
		// folder or web service descriptor is looked up in the execute map and then inherits.
		String aclGrp = null;
		// If the node is a service and the service has
		// its own access control, this is the aclGroup for the
		// service.
		if(node instanceof BaseService) {
			// A service's own group and inherited flag come from BaseService and are not looked up
			// again in aclMap.
			aclGrp = ((BaseService)node).getAclGroup();
			inh = ((BaseService)node).isInhAcl();
			checkInternalAcls = ((BaseService)node).checkAclsInternally();
		} else if (node instanceof Interface) {
			// An explicit execute-map entry for the folder wins; otherwise BaseService supplies
			// the inherited group.
			aclGrp = getAuthAclGroup(name);
			if (aclGrp == null) {
				aclGrp = BaseService.getInhAcl( node );
				if (aclGrp != null && aclGrp.length() > 0) {
					inh = true;
				}
				// A folder asks for internal checks only when its group is inherited and
				// non-empty; an explicit entry leaves this false.
				checkInternalAcls = inh;
			}
		} else if (node instanceof NSWSDescriptor) {
			// WS Providers always check access internally
			checkInternalAcls = true;
			// For a descriptor, inh is set true even when the parent walk finds nothing; the
			// fallback below sets it true anyway.
			aclGrp = getAuthAclGroup(name);
			if (aclGrp == null) {
				// Walks parent nodes in the execute map. For example, with no entry for the
				// descriptor or its parent but "a" mapped to Developers two levels up, the result
				// is Developers.
				aclGrp = getInhAcl(node);
				inh = true;
			}
		} else { // Folder or WSConsumer
			// if we are here it means that it is not a service or an interface
			// but a folder or WSConsumer.. check if access is defined
			// for it explicitly..
			aclGrp = getAuthAclGroup(name);
		}

		// if the acl group is still null then use the default
		// system acl group
		if(aclGrp == null) {
			// The default is reported as inherited, so a caller storing the result can tell it was
			// not set on the node.
			aclGrp = defaultSystemACL;
			inh = true;
		} 

		// The Boolean objects stored here are what executeAcl reads back through getBoolean.
		if (result != null) {
			result.put("acl", aclGrp);
			result.put("inhAcl", new Boolean(inh) );
	    	result.put("check_internal_acls", new Boolean(checkInternalAcls));
		}


		return aclGrp;
	}

	/**
	 * Returns only an explicit entry, with no inheritance. Returns null when name is null or the
	 * map has not been loaded.
	 */
	public static  String getAuthAclGroup(String name){
		if (name == null || aclMap == null) return null;
		return (String) aclMap.get(name);
	}
	
	public static String getAclGroup(String name) {
		return getAclGroup(name, null);
	}
    /**
     * A null group removes the entry and a non-null one adds or replaces it. The new value is
     * pushed into the running service, but aclmap_sm.cnf is not written, so saveAclMap must follow
     * for the change to survive a restart.
     */
    public static String setAclGroup(String name, String aclgroup) {
        
		if (name == null || aclMap == null) return null;
        // Only the map update is done under the lock; the BaseService update runs after it.
        synchronized(aclMap) {
			if (aclgroup == null) {
				aclMap.remove(name);
			} else {
				aclMap.put(name, aclgroup);
			}
        }
        // set the current new acl group in the service..
        BaseService.setAclGroup(name, aclgroup, false);
        // Returns null both for a removal and when name is null or the map is not loaded.
        return aclgroup;
    }

    //get all acls that belong to an acl Group..
    public static boolean aclInUse(String aclGroup){
	// Looks only in the execute map; see the two-argument form.
	return aclInUse(aclGroup, false);

    }
    /**
     * Returns true on the first execute-map value equal to aclGroup. When checkAll is set, it also
     * checks the read, write and browse maps, and through aclBrowseInUse the browse ACL of every
     * package manifest.
     */
    public static boolean aclInUse(String aclGroup, boolean checkAll) {
		if (aclGroup == null)
	    return false;
	//check here in the acl map
        Iterator it = aclMap.values().iterator();
        while(it.hasNext()) {
			Object mapacl = it.next();
			if (aclGroup.equals(mapacl)) {
				  it = null;
				  return true;
			}               
        }
        it = null;
        // The extra checks short-circuit left to right, so the read map is searched first.
        if (checkAll) {
	    if (aclReadInUse(aclGroup) || aclWriteInUse(aclGroup) || aclBrowseInUse(aclGroup))
		return true;
	}
	return false; 
    }
    
    /**
     * Clears every execute-map entry that names aclGroup, both in aclMap and in the running
     * services.
     */
    public static void deleteAclFromMap(String aclGroup) throws IOException {
		if (aclGroup == null)
	    	return;
		// The cursor runs over a Values made from aclMap by ValuesUtil.getValues, while
		// setAclGroup removes entries from aclMap itself.
		IDataCursor ic = ValuesUtil.getValues(aclMap).getCursor();
		while (ic.next()) {
	    	Object mapacl = ic.getValue();
	    	if (aclGroup.equals(mapacl)) {
				String name = ic.getKey();
				if (name != null) {
					setAclGroup(name, null);
				}
		    	// The map file is written once per matching entry and not once at the end.
		    	saveAclMap(new File(Server.getConfDir(), ACLMAP_FILE));
			}
		}
		ic.destroy();
    }

    /**
     * Reads the file when it exists, or starts empty, and then adds each default whose key is
     * missing. A value already in the file is never replaced by a default. For example, a file
     * with "pub" mapped to Default keeps Default, and an absent "sample" gains Developers.
     */
    private static Values loadGenericAclMap( File file, String defaults[][] ) throws IOException {
		
        Values vals = null;

		// A read failure is logged and rethrown, so no defaults are applied and the caller's map
		// keeps its old value.
		if (file.exists() ) {
	    	try {
				XMLCoder coder = new XMLCoder(true);
				vals = coder.readFromFile(file);
			} catch (IOException e) {
				Object[] o =
					 {
					  e.toString(),
					  file.toString()
					 };
				JournalLogger.logDebug(17, 14,
						   o);
				throw e;
			}
        }
		// Covers a missing file, and a coder that returns null.
		if( vals == null ) vals = new Values();

		for( int i = 0; i < defaults.length; i++ ) {
    	
			// Only absent keys are added, so when a key appears twice in defaults the first value
			// is the one kept.
			if( vals.get(defaults[i][0]) == null ) {

				vals.put(defaults[i][0], defaults[i][1]);

			}

		}
		
		return vals;

	}

	// Loads the execute ACL map, adding any missing default entries
	public static boolean loadAclMap(File file) throws IOException {

		// Keys are either folder names such as "wm.server.cache", which apply to that folder, or
		// single services such as "wm.server.cache:resetCache", which take a different group than
		// their folder.
		String defaults[][] = {
			{"wm",   INTERNAL_ACL},
			{"pub",  INTERNAL_ACL},
			{"wm.server.admin",	    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.cache",	    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.cache:resetCache",	    WEBM_DEVELOPERS_ACL},
			{"wm.server.cluster",	    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.jdbcpool",	    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.dispatcher.adminui",    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.ns.adminui",    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.query",	    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.query:getFeatures",    WEBM_DEVELOPERS_ACL},
			{"wm.server.query:getSettings",    WEBM_DEVELOPERS_ACL},
			{"wm.server.query:getSetting",    WEBM_DEVELOPERS_ACL},
			{"wm.server.packages",	    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.packages:packageCreate",	    WEBM_DEVELOPERS_ACL},
			{"wm.server.packages:packageDelete",	    WEBM_DEVELOPERS_ACL},
			{"wm.server.packages:packageReload",	    WEBM_DEVELOPERS_ACL},
			{"wm.server.packages:packageActivate",	    WEBM_DEVELOPERS_ACL},
			{"wm.server.packages:packageInfo",	    WEBM_DEVELOPERS_ACL},
			{"wm.server.packages:getDependenciesList",  WEBM_DEVELOPERS_ACL},
			{"wm.server.packages:packageSettings",	    WEBM_DEVELOPERS_ACL},
			{"wm.server.packages:setPackageInfo",	    WEBM_DEVELOPERS_ACL},
			{"wm.server.services",	    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.access",	    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.portAccess",    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.ldap",	    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.net.listeners", WEBM_ADMINISTRATORS_ACL},
			{"wm.server.net.listeners:getPrimaryListener", WEBM_DEVELOPERS_ACL},
			{"wm.server.net.ftp",       WEBM_ADMINISTRATORS_ACL},
			{"wm.server.net.http",      WEBM_ADMINISTRATORS_ACL},
			{"wm.server.net.https",     WEBM_ADMINISTRATORS_ACL},
			{"wm.server.security",      WEBM_ADMINISTRATORS_ACL},
			{"wm.server.internalOutboundPasswords", WEBM_ADMINISTRATORS_ACL},
			{"wm.server.net:changeIPAccessType",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.net:ipRuleAdd",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.net:ipRuleDelete",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.net:ipRuleList",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.auditing",    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.xarecovery",    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.triggers",      WEBM_ADMINISTRATORS_ACL},
			{"wm.server.mimetypes",	    WEBM_ADMINISTRATORS_ACL},
			{"wm.server.proxy",         WEBM_ADMINISTRATORS_ACL},
			{"wm.server.httpUrlAlias",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.httpUrlAlias:validate",  WEBM_DEVELOPERS_ACL},
			{"wm.server.services:serviceInfo", WEBM_DEVELOPERS_ACL},
			{"wm.server.services:serviceInfoSet", WEBM_DEVELOPERS_ACL},
			{"wm.server.access.adminui",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.cache.adminui",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.packages.adminui",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.query.adminui",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.replicator.adminui",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.services.adminui",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.xidl.adminui",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.ports:listListeners",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.services:getTemplateEncoding",  WEBM_DEVELOPERS_ACL},
			{"wm.server.services:loadTemplate",  WEBM_DEVELOPERS_ACL},
			{"wm.server.services:saveTemplate",  WEBM_DEVELOPERS_ACL},
			{"wm.server.access:aclList",  WEBM_DEVELOPERS_ACL},
            		{"wm.server.access:userAclList",  WEBM_DEVELOPERS_ACL},
			{"wm.server.ns", WEBM_DEVELOPERS_ACL},
			{"wm.server.nsimpl", WEBM_DEVELOPERS_ACL},
			{"wm.dev.xservermanager", "Replicators"},
			{"wm.server.codegen", WEBM_DEVELOPERS_ACL},
			{"wm.server.flow", WEBM_DEVELOPERS_ACL},
			{"wm.server.util", "Internal"},
			{"wm.server.util:remoteInvoke", "Default"},
			{"wm.server.util:getPackageFile", "Replicators"},
			{"wm.server.util:putPackageFile", "Replicators"},
			{"wm.server.replicator", WEBM_ADMINISTRATORS_ACL},
			{"wm.server.replicator:subscriptionAdd", "Replicators"},
			{"wm.server.replicator:subscriptionCancel", "Replicators"},
			{"wm.server.replicator:queryPublisherForPackageInfo", "Replicators"},
			{"wm.server.replicator:getReleasedPkgInfo", "Replicators"},
			{"wm.server.replicator:queryPublisherForPackages", "Replicators"},
			{"wm.server.replicator:queryAvailablePackages", "Replicators"},
			{"wm.server.replicator:subscriberAdd", "Replicators"},
			{"wm.server.replicator:subscriberCancel", "Replicators"},
			{"wm.server.replicator:packageSendZip", "Replicators"},
			{"wm.server.replicator:register", "Replicators"},
			{"wm.server.replicator:unregister", "Replicators"},
			{"wm.server.replicator:pullPackage", "Replicators"},
			{"wm.server.remote", "Administrators"},
			{"wm.server.remote:connectAndStartTx", "Default"},
			{"wm.server.remote:invoke", "Default"},
			{"wm.server.remote:invokeGD", "Default"},
			{"wm.server.remote:retrieve", "Default"},
			{"wm.dev.util", WEBM_DEVELOPERS_ACL},
			{"wm.dev.recording", WEBM_DEVELOPERS_ACL},
			{"wm.server.query:getSystemAttributes", WEBM_DEVELOPERS_ACL},
			{"wm.server.schema", WEBM_DEVELOPERS_ACL},
			{"wm.server.jndi", WEBM_ADMINISTRATORS_ACL},
			{"wm.server.event", WEBM_DEVELOPERS_ACL},
			{"wm.server.flowGen", WEBM_DEVELOPERS_ACL},
			{"wm.server.record", WEBM_DEVELOPERS_ACL},
			{"wm.server:reflect", WEBM_DEVELOPERS_ACL},
			{"wm.server.schema", WEBM_DEVELOPERS_ACL},
			{"wm.server.schedule",  WEBM_ADMINISTRATORS_ACL},
			{"wm.server.ui", "Administrators"},

			{"wm.server.tx:init", WEBM_ADMINISTRATORS_ACL},
			{"wm.server.tx:resetOutbound", WEBM_ADMINISTRATORS_ACL},
			{"wm.server.tx:sendTxErrorMail", WEBM_ADMINISTRATORS_ACL},
			{"wm.server.tx:shutdown", WEBM_ADMINISTRATORS_ACL},
			{"wm.server.tx:start", "Anonymous"},
			{"wm.server.tx:restart", "Anonymous"},
			{"wm.server.tx:execute", "Anonymous"},
			{"wm.server.tx:end", "Anonymous"},

			{"wm.server.web", "Developers"},
			{"wm.server.web:DocCacheClear", "Default"},
			{"wm.server.xidl", "Developers"},
			{"wm.server:connect",   ANONYMOUS},
			{"wm.server:disconnect", ANONYMOUS},
			{"wm.server:noop", ANONYMOUS},
			{"wm.server:ping", ANONYMOUS},
			{"wm.server:getServerNodes", ANONYMOUS},
			{"wm.server:getClusterNodes", "Anonymous"}, 
			{"wm.server.universalName", "Developers"},
			{"wm.server.wsdl", WEBM_DEVELOPERS_ACL},
			{"wm.server.wsdl:getWSDL", ANONYMOUS},
			{"wm.server.publish", WEBM_DEVELOPERS_ACL},
            {"wm.server.ed", WEBM_DEVELOPERS_ACL},
            {"wm.server.dispatcher", WEBM_DEVELOPERS_ACL},
            {"wm.server.dispatcher.adminui", WEBM_ADMINISTRATORS_ACL},
            {"wm.broker.sync", WEBM_DEVELOPERS_ACL},
            {"wm.broker.util", WEBM_DEVELOPERS_ACL},

			{"pub.storage:listLocks" , WEBM_ADMINISTRATORS_ACL},
			{"pub.storage:releaseLocks" , WEBM_ADMINISTRATORS_ACL},

			{"wm.server.db", WEBM_ADMINISTRATORS_ACL},
			{"wm.server.db:dataSourceGet", "Internal"},
			{"wm.server.db:validatePassword", "Internal"},

			{"wm.PartnerMgr.gateway.admin", WEBM_ADMINISTRATORS_ACL},
			{"wm.PartnerMgr.xtn.admin", WEBM_ADMINISTRATORS_ACL},
			{"wm.PartnerMgr.xtn:listAll", WEBM_ADMINISTRATORS_ACL},
			{"wm.PartnerMgr.xtn:get", WEBM_ADMINISTRATORS_ACL},
			{"wm.PartnerMgr.xtn:getAuditLog", WEBM_ADMINISTRATORS_ACL},
			{"wm.PartnerMgr.xtn:delete", WEBM_ADMINISTRATORS_ACL},
			{"wm.PartnerMgr.xtn:deleteAll", WEBM_ADMINISTRATORS_ACL},
			{"sample", WEBM_DEVELOPERS_ACL},
			{"tutorial", WEBM_DEVELOPERS_ACL},
			{"win32", "Internal"},
			{"win32.COM", WEBM_DEVELOPERS_ACL},
			{"win32.ntlm", WEBM_ADMINISTRATORS_ACL},

			// XSLT
			{"wm.xslt", WEBM_ADMINISTRATORS_ACL},
			{"wm.xslt.File:read", WEBM_DEVELOPERS_ACL},
			{"wm.xslt.File:save", WEBM_DEVELOPERS_ACL},
			{"wm.xslt.Service:create", WEBM_DEVELOPERS_ACL},

			// SOAP
			{"wm.server.soap:envelope", "Anonymous"},
			{"wm.server.soap:rpc", "Anonymous"},
             {"wm.server.soap:list", "Developers"},

			// Central Admin and Central User
			{"wm.administrator.admin", WEBM_CENTRALADMINISTRATORS_ACL},
			{"wm.administrator.user", WEBM_CENTRALUSERS_ACL},
			{"wm.administrator.repo", INTERNAL_ACL},
			{"wm.administrator.docTypes", INTERNAL_ACL},
			{"wm.administrator.util", INTERNAL_ACL},
			{"wm.administrator.admin:initialize", INTERNAL_ACL},
			{"wm.administrator.admin:removeUser", WEBM_ADMINISTRATORS_ACL},
			{"wm.administrator.admin:removeUsers", WEBM_ADMINISTRATORS_ACL},
			{"wm.administrator.admin:addAllUsers", WEBM_ADMINISTRATORS_ACL},
			{"wm.administrator.util:getCurrentUser", WEBM_CENTRALUSERS_ACL},

			{"wm.administratorResource.admin", WEBM_CENTRALADMINISTRATORS_ACL},
			{"wm.administratorResource.user", WEBM_CENTRALUSERS_ACL},
			{"wm.administratorResource.docTypes", INTERNAL_ACL},
			{"wm.administratorResource.admin:initialize", INTERNAL_ACL},

			{"wm.art", WEBM_DEVELOPERS_ACL},
			{"wm.art.adapter", "Internal"},
			{"wm.art.error", "Internal"},

            //mainframe
            {"wm.Mainframe", "Developers"},
            {"MainframeSampleServices", "Developers"},

			// parlay
			{"wm.prt", "Developers"},
			{"pub.prt", "Internal"},

			// public key infrastructure
			{"wm.server.pki", "Administrators"},

			// OMI
			{"omi", "Administrators"},
			// ISM DM
			{"wm.ism", "Administrators"},
			{"wm.server.VCS:isEnabled", "Developers"},
		 	{"wm.tomcat", "Administrators"},
		 	{"wm.server.deployer.spi", "Internal"},
		};

		// Merges the file's entries with these defaults as described in loadGenericAclMap.
		Values vals = loadGenericAclMap( file, defaults );
		// convert to hashmap
		aclMap = ValuesUtil.getHashMap(vals);
		// Writing the merged map back means defaults added on this start are stored in the file
		// from now on.
		return saveAclMap(file);
	}
    
    /**
     * Writes the whole execute map as it stands, replacing the file's contents; errors are logged
     * and rethrown.
     */
    public static boolean saveAclMap(File file) throws IOException {
        
	    try {
			XMLCoder coder = new XMLCoder(true);
			Values vals = ValuesUtil.getValues(aclMap);		
			coder.writeToFile(file, vals);		    
			return true;
	    } catch (IOException e) {
			Object o[] =
		    	{
		    		e.toString(),
		    		file.toString()
		    	};
	    	JournalLogger.logDebug(17, 14,
	    			o);
		    throw e;
	    }
    }
    
    /**
     * Browse defaults use the same folder or folder:service keys. Unlike the execute map, the
     * result is kept as a Values and not converted to a HashMap.
     */
    public static boolean loadBrowseAcl(File file) throws IOException {

		String	defaults[][] = {

			{"pub", WEBM_DEVELOPERS_ACL},
			{"pub.cluster", WEBM_INTERNALDEV_ACL},
			{"pub.date:currentDate", WEBM_INTERNALDEV_ACL},
			{"pub.list:appendToRecordList", WEBM_INTERNALDEV_ACL},
			{"pub.list:appendToRecordListItem", WEBM_INTERNALDEV_ACL},
			{"pub.list:copyListItem", WEBM_INTERNALDEV_ACL},
			{"pub.list:getListItem", WEBM_INTERNALDEV_ACL},
			{"pub.list:getRecordListItem", WEBM_INTERNALDEV_ACL},
			{"pub.list:getStringListItem", WEBM_INTERNALDEV_ACL},
			{"pub.list:setListItem", WEBM_INTERNALDEV_ACL},
			{"pub.list:setRecordListItem", WEBM_INTERNALDEV_ACL},
			{"pub.list:setStringListItem", WEBM_INTERNALDEV_ACL},
			{"pub.list:stringListToRecordList", WEBM_INTERNALDEV_ACL},
			{"pub.record", WEBM_INTERNALDEV_ACL},
			{"pub.table", WEBM_INTERNALDEV_ACL},
			{"pub.web", WEBM_INTERNALDEV_ACL},
			{"pub.smime:getContentType", WEBM_INTERNALDEV_ACL},
			{"pub.smime:createSignedData", WEBM_INTERNALDEV_ACL},
			{"pub.smime:createSignedAndEncryptedData", WEBM_INTERNALDEV_ACL},
			{"pub.smime:processEncryptedData", WEBM_INTERNALDEV_ACL},

			{"pub.security:setKeyAndChain", WEBM_INTERNALDEV_ACL},
			{"pub.security.pkcs7:sign", WEBM_INTERNALDEV_ACL},
			{"pub.storage:startup", WEBM_INTERNALDEV_ACL},
			{"pub.storage:shutdown", WEBM_INTERNALDEV_ACL},

			{"sample", WEBM_DEVELOPERS_ACL},
			{"tutorial", WEBM_DEVELOPERS_ACL},
			{"win32", WEBM_DEVELOPERS_ACL},

			{"wm.PartnerMgr", WEBM_DEVELOPERS_ACL},
			{"wm.server", WEBM_ADMINISTRATORS_ACL},
			{"wm.server.outboundPasswords", WEBM_INTERNALDEV_ACL},
			{"wm.dev", WEBM_ADMINISTRATORS_ACL},
			{"wm.broker", WEBM_ADMINISTRATORS_ACL},
			{"wm.xslt", WEBM_ADMINISTRATORS_ACL},

			{"pub.event.audit", WEBM_INTERNALDEV_ACL},
			{"pub.event.exception", WEBM_INTERNALDEV_ACL},
			{"pub.event.sessionEnd", WEBM_INTERNALDEV_ACL},
			{"pub.event.sessionExpire", WEBM_INTERNALDEV_ACL},
			{"pub.event.sessionStart", WEBM_INTERNALDEV_ACL},
			{"pub.event.stats", WEBM_INTERNALDEV_ACL},

			// Central Admin and Central User
			{"wm.administrator", WEBM_ADMINISTRATORS_ACL},

			{"wm.administratorResource", WEBM_ADMINISTRATORS_ACL},

			{"wm.art", WEBM_ADMINISTRATORS_ACL},

            // mainframe
            {"wm.Mainframe", WEBM_DEVELOPERS_ACL},
            {"MainframeSampleServices", WEBM_DEVELOPERS_ACL},

			{"pub.security.reverseInvoke", WEBM_INTERNALDEV_ACL},

			// parlay
			{"wm.prt", WEBM_ADMINISTRATORS_ACL},
			{"pub.prt", WEBM_DEVELOPERS_ACL},

			// uddi
			{"pub.uddi", WEBM_DEVELOPERS_ACL},
			{"pub.uddi.client.util", WEBM_INTERNALDEV_ACL},

			// OMI
			{"omi", WEBM_ADMINISTRATORS_ACL},
			// ISM
			{"wm.ism", WEBM_ADMINISTRATORS_ACL},

			//wm.soap
			{"pub.soap.handler:addHeaderElement", WEBM_INTERNALDEV_ACL},
			{"pub.soap.handler:getHeaderElement", WEBM_INTERNALDEV_ACL},
			{"pub.soap.handler:removeHeaderElement", WEBM_INTERNALDEV_ACL},
			{"pub.soap.handler:registerConsumer", WEBM_INTERNALDEV_ACL},
			{"pub.soap.handler:registerProvider", WEBM_INTERNALDEV_ACL},
			{"pub.soap.processor",  WEBM_INTERNALDEV_ACL},
			{"pub.client:soapRPC", WEBM_INTERNALDEV_ACL},
			{"pub.client:soapHTTP", WEBM_INTERNALDEV_ACL},

			//BPEL
			{"wm.bpel", WEBM_INTERNALDEV_ACL},
			{"pub.string:documentArrayToStringTable", WEBM_INTERNALDEV_ACL },
			{"pub.string:stringTableToDocumentArray", WEBM_INTERNALDEV_ACL },
			{"pub.utils:toObjectArray", WEBM_INTERNALDEV_ACL },
			//stAX
			{"pub.stax", WEBM_INTERNALDEV_ACL },

			// WS-A
			{"pub.soap.wsa", INTERNAL_ACL},
			{"pub.soap.wsa:epr", WEBM_INTERNALDEV_ACL},
			{"pub.soap.wsa:faultTo",  WEBM_INTERNALDEV_ACL},
			{"pub.soap.wsa:from", WEBM_INTERNALDEV_ACL},
			{"pub.soap.wsa:metadata", WEBM_INTERNALDEV_ACL},
			{"pub.soap.wsa:problemAction", WEBM_INTERNALDEV_ACL},
			{"pub.soap.wsa:problemHeaderQName", WEBM_INTERNALDEV_ACL},
			{"pub.soap.wsa:problemIRI", WEBM_INTERNALDEV_ACL},
			{"pub.soap.wsa:referenceParameters", WEBM_INTERNALDEV_ACL},
			{"pub.soap.wsa:replyTo", WEBM_INTERNALDEV_ACL},
			{"pub.soap.wsa:retryAfter", WEBM_INTERNALDEV_ACL},

			{"wm.server.deployer:export", WEBM_INTERNALDEV_ACL},
			
		};

		// Replaces the whole browse map and then writes it back, so merged defaults persist.
		aclBrowse = loadGenericAclMap( file, defaults );
		return saveBrowseAcl(file);
    }
    
    /**
     * Writes aclBrowse in full; an IOException is logged and rethrown.
     */
    public static boolean saveBrowseAcl(File file) throws IOException {
        
	    try {
			XMLCoder coder = new XMLCoder();
			coder.writeToFile( file, aclBrowse );
			return true;
	    } catch (IOException e) {
			Object o[] =
		    	{
		    		e.toString(),
		    		file.toString()
		    	};
	    	JournalLogger.logDebug(17, 14,
	    			o);
		    throw e;
	    }
    }

	/**
	 * Returns null when the node is missing. Otherwise resolves in order: a service's own browse
	 * setting, a folder's explicit entry or its BaseService-inherited group, and for any other
	 * node type an explicit entry or the nearest enclosing folder's entry. The answer falls back
	 * to defaultSystemACL.
	 */
	public static String getBrowseAclGroup(String name, Values result) {
		NSNode node = Namespace.current().getNode(name);
		if (node == null) return null;

		boolean inh = false;

		String aclGrp = null;

		// If the node is a service and the service has
		// its own access control, this is the aclGroup for the
		// service.
		if( node instanceof BaseService) {
			// As with execute access, a service's browse group comes from the service object, not
			// from aclBrowse.
			aclGrp = ((BaseService)node).getBrowseAclGroup();
			inh = ((BaseService)node).isBrowseInhAcl();

		} else if( node instanceof Interface ) {

			 aclGrp = getBrowseAuthAclGroup(name);

		    if( aclGrp == null ) {

			    // Otherwise, the aclGroup for the inclosing
			    // package becomes the aclGroup for the interface
			    // and the inherited flag set

			    aclGrp = BaseService.getBrowseInhAcl( node );

			    if( aclGrp != null && aclGrp.length() > 0 ) inh = true;

		    }
            
		} else {
			// The Values built by getBrowseAuthAclGroup(NSNode) always has both keys, and the flag
			// is a Boolean, so the cast is sound.
			Values res = getBrowseAuthAclGroup (node);
			aclGrp = res.getString ("browseaclgroup");
			inh = ((Boolean) res.get ("inhbrowseAcl")).booleanValue ();
		}

		// See comment in getAclGroup...
		if(aclGrp == null) {
			// Reached when no explicit or folder entry exists at any level.
			aclGrp = defaultSystemACL;
			inh = true;
		} 

		if (result != null) {
			result.put("browseaclgroup", aclGrp);
			result.put("inhbrowseAcl", new Boolean(inh));
		}
		return aclGrp;
	}

	/**
	 * Returns only an explicit browse entry, with no inheritance; null when name is null or the
	 * map is not loaded.
	 */
	public static  String getBrowseAuthAclGroup(String name){
		if (name == null || aclBrowse == null) return null;
		return (String) aclBrowse.get(name);
	}
	
	// Walks up the enclosing folders looking for an explicit ACL of the given type
	private static String getAclGroup (int aclType, NSNode node) {
		// Returns the first entry found while walking outward, or null when none of the enclosing
		// folders has one in the chosen map. An unknown aclType finds nothing and so also returns
		// null.
		String aclGrp = null;
		while (node != null) {
			// Each round looks up the node's interface name, its enclosing folder, so the node's
			// own full name is never checked here.
			Name parent = node.getNSName().getInterfaceName();
			if (parent == null) 
				break;
			String folder = parent.toString();
			switch (aclType) {
				case (ACL_WRITE): aclGrp = getWriteAuthAclGroup (folder); break;
				case (ACL_READ): aclGrp = getReadAuthAclGroup (folder); break;
				case (ACL_BROWSE): aclGrp = getBrowseAuthAclGroup (folder); break;
				default: break;
			}
			if (aclGrp != null)
				break;
			// Moves to the parent node; the walk ends at a name with no parent or when Namespace
			// has no node for the parent name.
			NSName parentName = node.getNSName().getParent();
			if (parentName == null)
				break;
			node = Namespace.current().getNode(parentName);
		}
		return aclGrp;
	
	}
	
	/**
	 * An explicit entry under the node's full name wins and is not marked inherited. Only a group
	 * found by the folder walk sets the inherited flag. The group in the result may be null.
	 */
	private static Values getBrowseAuthAclGroup(NSNode node) {
		boolean inh = false;
		String aclGrp = getBrowseAuthAclGroup(node.getNSName().toString());
		if (aclGrp == null) {
			aclGrp = getAclGroup(ACL_BROWSE, node);
			if (aclGrp != null)
				inh = true;
		}
		Object[][] o = {
			{ "browseaclgroup", aclGrp },
			{ "inhbrowseAcl", new Boolean(inh)}
		};
		return new Values (o);
	}
	
	public static String getBrowseAclGroup(String name) {
		return getBrowseAclGroup(name, null);
	}
    
    /**
     * A null group removes the entry. Unlike the execute map there is no lock here, and nothing is
     * written to acllist.cnf until saveBrowseAcl is called.
     */
    public static String setBrowseAclGroup(String name, String aclgroup) {
        
		if (name == null || aclBrowse == null) return null;

		if (aclgroup == null) {
			aclBrowse.remove(name);
		} else {
			aclBrowse.put(name, aclgroup);
		}

        // set the current new acl group in the service..
        BaseService.setBrowseAclGroup(name, aclgroup, false);
        return aclgroup;
    }
    
    /**
     * Unlike the read and write checks, this one also counts the browse ACL of every package
     * manifest as a use.
     */
    public static boolean aclBrowseInUse(String aclGroup) {
		if (aclGroup == null)
	    	return false;
		//check here in the acl map
		IDataCursor ic = aclBrowse.getCursor();
		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				ic.destroy();
				return true;
			}               
		}

		ic.destroy();

    // For example, a group named by no map entry but set as one package's browse ACL still returns
    // true.
    Package[] pkgList = PackageManager.getAllPackages();
    Package currentPackage = null;
    for (int i=0;i<pkgList.length;i++) {
      currentPackage = pkgList[i];
      if (aclGroup.equals(currentPackage.getManifest().getBrowseAcl())) {
        return true;
      }
    }
    
		return false;
    }
    
    /**
     * Clears each browse entry that names aclGroup, in the map and in the running services.
     */
    public static void deleteBrowseAclFromMap(String aclGroup) throws IOException {
		if (aclGroup == null)
	    	return;

		IDataCursor ic = aclBrowse.getCursor();
		while (ic.next()) {
	    	Object mapacl = ic.getValue();
	    	if (aclGroup.equals(mapacl)) {
				String name = ic.getKey();
				if (name != null) {
					setBrowseAclGroup(name, null);
				}
		    	// The browse file is written after each match, even when the key was null.
		    	saveBrowseAcl(new File(Server.getConfDir(), ACLBROWSE_FILE));
			}
		}
		ic.destroy();
    }

	/**
	 * Read defaults cover the pub folders one by one; the repeated "pub.list" key keeps its first
	 * value, as loadGenericAclMap adds only missing keys.
	 */
	public static boolean loadReadAcl(File file) throws IOException {

		String defaults[][] = {
			{"pub",  WEBM_DEVELOPERS_ACL},
			{"pub.broker", WEBM_INTERNALDEV_ACL},
			{"pub.client", WEBM_INTERNALDEV_ACL},
			{"pub.cluster", WEBM_INTERNALDEV_ACL},
			{"pub.date", WEBM_INTERNALDEV_ACL},
			{"pub.db", WEBM_INTERNALDEV_ACL},
			{"pub.document", WEBM_INTERNALDEV_ACL},
			{"pub.event", WEBM_INTERNALDEV_ACL},
			{"pub.file", WEBM_INTERNALDEV_ACL},
			{"pub.flow", WEBM_INTERNALDEV_ACL},
			{"pub.io", WEBM_INTERNALDEV_ACL},
			{"pub.list", WEBM_INTERNALDEV_ACL},
			{"pub.math", WEBM_INTERNALDEV_ACL},
			{"pub.mime", WEBM_INTERNALDEV_ACL},
			{"pub.list", WEBM_INTERNALDEV_ACL},
			{"pub.packages", WEBM_INTERNALDEV_ACL},
			{"pub.pki", WEBM_INTERNALDEV_ACL},
			{"pub.publish", WEBM_INTERNALDEV_ACL},
			{"pub.record", WEBM_INTERNALDEV_ACL},
			{"pub.hashtable", WEBM_INTERNALDEV_ACL},
			{"pub.remote", WEBM_INTERNALDEV_ACL},
			{"pub.replicator", WEBM_INTERNALDEV_ACL},
			{"pub.report",  WEBM_INTERNALDEV_ACL},
			{"pub.scheduler", WEBM_INTERNALDEV_ACL},
			{"pub.schema", WEBM_INTERNALDEV_ACL},
			{"pub.security", WEBM_INTERNALDEV_ACL},
			{"pub.smime", WEBM_INTERNALDEV_ACL},
			{"pub.soap", WEBM_INTERNALDEV_ACL},
			{"pub.storage", WEBM_INTERNALDEV_ACL},
			{"pub.string", WEBM_INTERNALDEV_ACL},
			{"pub.sync", WEBM_INTERNALDEV_ACL},
			{"pub.synchronization", WEBM_INTERNALDEV_ACL},
			{"pub.table", WEBM_INTERNALDEV_ACL},
			{"pub.universalName", WEBM_INTERNALDEV_ACL},
			{"pub.web", WEBM_INTERNALDEV_ACL},
			{"pub.xml", WEBM_INTERNALDEV_ACL},
			{"pub.xslt", WEBM_INTERNALDEV_ACL},

			{"sample", WEBM_DEVELOPERS_ACL},
			{"tutorial", WEBM_DEVELOPERS_ACL},
			{"win32", WEBM_INTERNALDEV_ACL},

			{"wm.dev", WEBM_INTERNALDEV_ACL},
			{"wm.PartnerMgr", WEBM_WMPARTNERS_ACL},
			{"wm.PartnerMgr.gateway", WEBM_INTERNALDEV_ACL},
			{"wm.PartnerMgr.xtn", WEBM_INTERNALDEV_ACL},
			{"wm.server", WEBM_INTERNALDEV_ACL},
			{"wm.broker", WEBM_INTERNALDEV_ACL},
			{"wm.xslt",	 WEBM_INTERNALDEV_ACL},

			// Central Admin and Central User
			{"wm.administrator", WEBM_INTERNALDEV_ACL},

			{"wm.administratorResource", WEBM_INTERNALDEV_ACL},

			{"pub.art", WEBM_INTERNALDEV_ACL},
			{"wm.art", WEBM_INTERNALDEV_ACL},
            
            //mainframe
            {"wm.Mainframe", "Developers"},
            {"MainframeSampleServices", "Developers"},


			// parlay
			{"wm.prt", WEBM_INTERNALDEV_ACL},
			{"pub.prt", WEBM_INTERNALDEV_ACL},

			// uddi
			{"pub.uddi", WEBM_INTERNALDEV_ACL},

			// OMI
			{"omi", WEBM_INTERNALDEV_ACL},
			// ISM
			{"wm.ism", WEBM_INTERNALDEV_ACL},

			{"pub.bpel", WEBM_INTERNALDEV_ACL},
						
			{"wm.server.deployer.spi", WEBM_INTERNALDEV_ACL},

		};

		// Replaces aclRead with the merged map and writes it back.
		aclRead = loadGenericAclMap( file, defaults );
		return saveReadAcl(file);
	}

	/**
	 * Writes aclRead in full; an IOException is logged and rethrown.
	 */
	public static boolean saveReadAcl(File file) throws IOException {
        
	    try {
			XMLCoder coder = new XMLCoder();
			coder.writeToFile( file, aclRead );
			return true;
	    } catch (IOException e) {
			Object o[] =
		    	{
		    		e.toString(),
		    		file.toString()
		    	};
	    	JournalLogger.logDebug(17, 14,
	    			o);
		    throw e;
	    }
	}

	/**
	 * Returns null for a missing node. Otherwise chooses by node type: spec services and records
	 * give Anonymous, not inherited; other services use their own read setting; folders use an
	 * explicit entry or inherit through BaseService; descriptors with no explicit entry give
	 * Anonymous; every other type uses an explicit entry or the nearest folder entry, with
	 * defaultSystemACL as the last fallback.
	 */
	public static String getReadAclGroup(String name, Values result) {
		NSNode node = Namespace.current().getNode(name);
		if (node == null) return null;

        NSType nodeType = node.getNodeTypeObj();

		boolean inh = false;
		String aclGrp = null;

		// The type is tested through the NSType object, so the cast to BaseService below relies on
		// every node of service type being a BaseService.
		if( nodeType.equals( NSService.TYPE ) ) {
			BaseService srv = (BaseService)node;
			NSServiceType stype = srv.getServiceType();
			
			// Spec services are readable by anyone, so they skip the service's own read setting
			// entirely.
			if( stype.isSpecService() ) { // spec services are readable by anyone
				aclGrp = ANONYMOUS;
				inh = false;
			} else {
				aclGrp = srv.getReadAclGroup();
				inh = srv.isReadInhAcl();
			}
		
		// else if its an Interface, then its a 'folder'.
		// look up its acl group using the folder name
		// as the key.  if its not explictly set, then look
		// up the inherited flag.
		} else if( nodeType.equals( NSInterface.TYPE ) ) {
			// An explicit read entry for the folder comes first.
			aclGrp = getReadAuthAclGroup(name);

			if (aclGrp == null) {
			   aclGrp = BaseService.getReadInhAcl( node );
			   if( aclGrp != null && aclGrp.length() > 0)
			 	 inh = true;
            }

		// else if its a record, then it has no acl of its own.
		// it is marked with 'Anonymous'.
		} else if( nodeType.equals( NSRecord.TYPE ) ) {
			// A record has no read setting of its own, so Anonymous is returned and never
			// inherited.
			aclGrp = ANONYMOUS;
			inh = false;

		} else if( nodeType.equals( NSWSDescriptor.TYPE ) ) {
			// A descriptor without an explicit read entry is treated like a record, not looked up
			// in its folders.
			aclGrp = getReadAuthAclGroup( node.getNSName().toString() );
			if( aclGrp == null ) {
				aclGrp = ANONYMOUS;
				inh = false;
			}
			else {
				// With an explicit entry, getReadAuthAclGroup(NSNode) finds that same entry first,
				// so the result is not marked inherited.
				Values res = getReadAuthAclGroup (node);
				aclGrp = res.getString ("readaclgroup");
				inh = res.getBoolean ("inhreadAcl");
			}
		
		// Otherwise, look up the enclosing folders to find its aclGrp..
		} else {
			// The same explicit-then-folder lookup used for browse and write.
			Values res = getReadAuthAclGroup (node);
			aclGrp = res.getString ("readaclgroup");
			inh = res.getBoolean ("inhreadAcl");
		}

		// See comment in getAclGroup...
		if(aclGrp == null) {
			aclGrp = defaultSystemACL;
			inh = true;
		} 

		if (result != null) {
			result.put("readaclgroup", aclGrp);
			result.put("inhreadAcl", new Boolean(inh));
		}
		return aclGrp;
	}

	/**
	 * Gives the node's explicit read entry, not inherited, or else the nearest folder entry,
	 * marked inherited. The group value may be null.
	 */
	private static Values getReadAuthAclGroup (NSNode node) {
		boolean inh = false;
		String aclGrp = getReadAuthAclGroup(node.getNSName().toString());
		if (aclGrp == null) {
			aclGrp = getAclGroup(ACL_READ, node);
			if (aclGrp != null)
				inh = true;
		}
		Object[][] o = {
			{ "readaclgroup", aclGrp },
			{ "inhreadAcl", new Boolean(inh)}
		};
		return new Values (o);
	}

	/**
	 * Returns only an explicit read entry; null when name is null or the map has not been loaded.
	 */
	public static  String getReadAuthAclGroup(String name){
		if (name == null || aclRead == null) return null;
		String acl = (String) aclRead.get(name);
		return acl;
	}
	
	public static String getReadAclGroup(String name) {
		return getReadAclGroup(name, null);
	}
    
    /**
     * A null group removes the entry. The change is pushed to the running service but not saved to
     * aclread.cnf here.
     */
    public static String setReadAclGroup(String name, String aclgroup) {
        
		if (name == null || aclRead == null) return null;

		if (aclgroup == null) {
			aclRead.remove(name);
		} else {
			aclRead.put(name, aclgroup);
		}
        // set the current new acl group in the service..
        BaseService.setReadAclGroup(name, aclgroup, false);
        return aclgroup;
    }
    
    /**
     * Checks only the read map; package manifests are not consulted.
     */
    public static boolean aclReadInUse(String aclGroup) {
		if (aclGroup == null)
	    	return false;
		//check here in the acl map
		IDataCursor ic = aclRead.getCursor();
		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				ic.destroy();
				return true;
			}               
		}
		ic.destroy();
		return false;
    }
    
    /**
     * Clears every read entry that names aclGroup.
     */
    public static void deleteReadAclFromMap(String aclGroup) throws IOException {
		if (aclGroup == null)
	    	return;

		IDataCursor ic = aclRead.getCursor();
		while (ic.next()) {
	    	Object mapacl = ic.getValue();
	    	if (aclGroup.equals(mapacl)) {
				String name = ic.getKey();
				if (name != null) {
					setReadAclGroup(name, null);
		    		// Unlike the execute, browse and write versions, the file is saved only when
		    		// the key is non-null, once per cleared entry.
		    		saveReadAcl(new File(Server.getConfDir(), ACLREAD_FILE));
				}
			}
		}
		ic.destroy();
    }


	/**
	 * Write defaults use the same key form as the other maps; "wm.administrator" maps to
	 * Administrators where the read map uses WmPrivate.
	 */
	public static boolean loadWriteAcl(File file) throws IOException {
		String defaults[][] = {
			{"pub",  WEBM_DEVELOPERS_ACL},
			{"pub.broker", WEBM_INTERNALDEV_ACL},
			{"pub.client", WEBM_INTERNALDEV_ACL},
			{"pub.cluster", WEBM_INTERNALDEV_ACL},
			{"pub.date", WEBM_INTERNALDEV_ACL},
			{"pub.db", WEBM_INTERNALDEV_ACL},
			{"pub.document", WEBM_INTERNALDEV_ACL},
			{"pub.event", WEBM_INTERNALDEV_ACL},
			{"pub.file", WEBM_INTERNALDEV_ACL},
			{"pub.flow", WEBM_INTERNALDEV_ACL},
			{"pub.io", WEBM_INTERNALDEV_ACL},
			{"pub.list", WEBM_INTERNALDEV_ACL},
			{"pub.math", WEBM_INTERNALDEV_ACL},
			{"pub.mime", WEBM_INTERNALDEV_ACL},
			{"pub.packages", WEBM_INTERNALDEV_ACL},
			{"pub.pki", WEBM_INTERNALDEV_ACL},
			{"pub.publish", WEBM_INTERNALDEV_ACL},
			{"pub.record", WEBM_INTERNALDEV_ACL},
			{"pub.hashtable",  WEBM_INTERNALDEV_ACL},
			{"pub.remote",  WEBM_INTERNALDEV_ACL},
			{"pub.replicator",  WEBM_INTERNALDEV_ACL},
			{"pub.report",  WEBM_INTERNALDEV_ACL},
			{"pub.scheduler",  WEBM_INTERNALDEV_ACL},
			{"pub.schema",  WEBM_INTERNALDEV_ACL},
			{"pub.security",  WEBM_INTERNALDEV_ACL},
			{"pub.smime",  WEBM_INTERNALDEV_ACL},
			{"pub.soap",  WEBM_INTERNALDEV_ACL},
			{"pub.storage", WEBM_INTERNALDEV_ACL},
			{"pub.string", WEBM_INTERNALDEV_ACL},
            {"pub.sync", WEBM_INTERNALDEV_ACL},
			{"pub.synchronization",  WEBM_INTERNALDEV_ACL},
			{"pub.table",  WEBM_INTERNALDEV_ACL},
			{"pub.universalName",  WEBM_INTERNALDEV_ACL},
			{"pub.web",  WEBM_INTERNALDEV_ACL},
			{"pub.xml",  WEBM_INTERNALDEV_ACL},
			{"pub.xslt",  WEBM_INTERNALDEV_ACL},

			{"sample", WEBM_DEVELOPERS_ACL},
			{"tutorial", WEBM_DEVELOPERS_ACL},
			{"win32", WEBM_INTERNALDEV_ACL},

			{"wm.PartnerMgr", WEBM_WMPARTNERS_ACL},
			{"wm.PartnerMgr.gateway", WEBM_INTERNALDEV_ACL},
			{"wm.PartnerMgr.xtn", WEBM_INTERNALDEV_ACL},
			{"wm.server", WEBM_INTERNALDEV_ACL},
			{"wm.dev", WEBM_INTERNALDEV_ACL},
			{"wm.broker", WEBM_INTERNALDEV_ACL},
			{"wm.xslt",	 WEBM_INTERNALDEV_ACL},
            
            {"wm.administrator", WEBM_ADMINISTRATORS_ACL},
			{"wm.administratorResource", WEBM_INTERNALDEV_ACL},

			{"pub.art",	 WEBM_INTERNALDEV_ACL},
			{"wm.art",   WEBM_INTERNALDEV_ACL},

            // mainframe
            {"wm.Mainframe", "Developers"},
            {"MainframeSampleServices", "Developers"},

			// parlay
			{"wm.prt", WEBM_INTERNALDEV_ACL},
			{"pub.prt", WEBM_INTERNALDEV_ACL},

			// uddi
			{"pub.uddi", WEBM_INTERNALDEV_ACL},

			// OMI
			{"omi", WEBM_INTERNALDEV_ACL},
			// ISM
			{"wm.ism", WEBM_INTERNALDEV_ACL},
			{"wm.server.deployer.spi", WEBM_INTERNALDEV_ACL},
			

		};

		// Replaces aclWrite with the merged map and writes it back.
		aclWrite = loadGenericAclMap( file, defaults );
		return saveWriteAcl(file);
	}

	/**
	 * Writes aclWrite in full; an IOException is logged and rethrown.
	 */
	public static boolean saveWriteAcl(File file) throws IOException {
        
	    try {
			XMLCoder coder = new XMLCoder();
			coder.writeToFile( file, aclWrite );
			return true;
	    } catch (IOException e) {
			Object o[] =
		    	{
		    		e.toString(),
		    		file.toString()
		    	};
	    	JournalLogger.logDebug(17, 14,
	    			o);
		    throw e;
	    }
	}

	/**
	 * Returns null only for a missing node. Otherwise the resolution matches browse: a service's
	 * own write setting, a folder's explicit or inherited group, or for other types an explicit
	 * entry or the nearest folder entry, and then defaultSystemACL.
	 */
	public static String getWriteAclGroup(String name, Values result) {
		NSNode node = Namespace.current().getNode(name);
		if (node == null) return null;

		boolean inh = false;
		String aclGrp = null;

		if( node instanceof BaseService) {
			aclGrp = ((BaseService)node).getWriteAclGroup();
			inh = ((BaseService)node).isWriteInhAcl();

		} else if( node instanceof Interface ) {
			aclGrp = getWriteAuthAclGroup(name);
			if (aclGrp == null) {
			   aclGrp = BaseService.getWriteInhAcl( node );

			    if( aclGrp != null && aclGrp.length() > 0 ) inh = true;
            }        

		} else {
			// The Boolean cast is sound because getWriteAuthAclGroup(NSNode) always stores a
			// Boolean under that key.
			Values res = getWriteAuthAclGroup (node);
			aclGrp = res.getString ("writeaclgroup");
			inh = ((Boolean) res.get ("inhwriteAcl")).booleanValue ();
		}

		// See comment in getAclGroup...
		if(aclGrp == null) {
			aclGrp = defaultSystemACL;
			inh = true;
		} 

		if (result != null) {
			result.put("writeaclgroup", aclGrp);
			result.put("inhwriteAcl", new Boolean(inh));
		}
		return aclGrp;
	}
	
	/**
	 * Gives the node's explicit write entry, not inherited, or else the nearest folder entry,
	 * marked inherited.
	 */
	private static Values getWriteAuthAclGroup (NSNode node) {
		boolean inh = false;
		String aclGrp = getWriteAuthAclGroup(node.getNSName().toString());
		if (aclGrp == null) {
			aclGrp = getAclGroup(ACL_WRITE, node);
			if (aclGrp != null)
				inh = true;
		}
		Object[][] o = {
			{ "writeaclgroup", aclGrp },
			{ "inhwriteAcl", new Boolean(inh)}
		};
		return new Values (o);
	}
	
	/**
	 * Returns only an explicit write entry; null when name is null or the map is not loaded.
	 */
	public static  String getWriteAuthAclGroup(String name){
		if (name == null || aclWrite == null) return null;
		return (String) aclWrite.get(name);
	}

	public static String getWriteAclGroup(String name) {
		return getWriteAclGroup(name, null);
	}
    
    /**
     * A null group removes the entry. It is pushed to the running service but not written to
     * aclwrite.cnf here.
     */
    public static String setWriteAclGroup(String name, String aclgroup) {
        
		if (name == null || aclWrite == null) return null;
		if (aclgroup == null) {
			aclWrite.remove(name);
		} else {
			aclWrite.put(name, aclgroup);
		}
        // set the current new acl group in the service..
        BaseService.setWriteAclGroup(name, aclgroup, false);
        return aclgroup;
    }
    
    /**
     * Checks only the write map.
     */
    public static boolean aclWriteInUse(String aclGroup) {
		if (aclGroup == null)
	    	return false;
		//check here in the acl map
		IDataCursor ic = aclWrite.getCursor();
		while (ic.next()) {
			Object mapacl = ic.getValue();
			if (aclGroup.equals(mapacl)) {
				ic.destroy();
				return true;
			}               
		}
		ic.destroy();
		return false;
    }
    
    /**
     * Clears every write entry that names aclGroup.
     */
    public static void deleteWriteAclFromMap(String aclGroup) throws IOException {
		if (aclGroup == null)
	    	return;

		IDataCursor ic = aclWrite.getCursor();
		while (ic.next()) {
	    	Object writeacl = ic.getValue();
	    	if (aclGroup.equals(writeacl)) {
				String name = ic.getKey();
				if (name != null) {
					setWriteAclGroup(name, null);
				}
		    	// The literal file name is the same as ACLWRITE_FILE; the file is written once per
		    	// match.
		    	saveWriteAcl(new File(Server.getConfDir(), "aclwrite.cnf"));
			}
		}
		ic.destroy();
    }

	/**
	 * Only a BaseService carries an execute ACL group name. For a null service or any other
	 * NSService, aclGroup stays null.
	 */
	public static boolean permitInvoke(User user, NSService se) {
		String aclGroup = null;
		if (se != null) {
			if (se instanceof BaseService) {
				aclGroup = ((BaseService)se).getAclGroup();
			}
		}
		// A null group name becomes "Default" in getGroup, so services without an ACL group are
		// checked against the Default ACL.
		return allow(aclGroup, user);
	}

	/**
	 * Returns true without any user check unless the node asks for internal ACL checks. A missing
	 * node leaves acls unfilled.
	 */
	public static boolean executeAcl(String nodeName) {
		boolean ret = true;
		Values acls = new Values();
		String acl = getAclGroup(nodeName, acls);

		// See if the node specifies that we should check acls internally
		if( acls.getBoolean("check_internal_acls") ) {
			// Execute access here is decided by the same allow path that process reaches through
			// permitInvoke.
			ACLGroup executeAclGroup = getGroup(acl);
			InvokeState ist = InvokeState.getCurrentState();
			User user = InvokeState.getCurrentUser();

			ret = allow(executeAclGroup, user);
		}
		return ret;
	}

	/**
	 * Resolves the node's browse group and tests the current user. A missing node gives a null
	 * name, which getGroup turns into "Default".
	 */
	public static boolean browseAcl(String nodeName) {
		InvokeState ist = InvokeState.getCurrentState();
		User user = InvokeState.getCurrentUser();
		String bAcl = getBrowseAclGroup(nodeName);
		ACLGroup browseAclGroup = getGroup(bAcl);
		boolean ret = allow(browseAclGroup, user);
		return ret;
	}

	/**
	 * Returns true when the package is not found. Otherwise the manifest's browse ACL is checked,
	 * and a null ACL means "Default".
	 */
	public static boolean browsePackageAcl(String packageName) {
		boolean ret = true;
		Package pkgobj = PackageManager.getPackage (packageName);
		// The package-level browse ACL lives in the manifest, not in aclBrowse.
		if (pkgobj != null) {
			String aclname   = pkgobj.getManifest().getBrowseAcl();
			ACLGroup browseAclGroup = getGroup(aclname);
			InvokeState ist = InvokeState.getCurrentState();
			User user = InvokeState.getCurrentUser();
			ret = allow(browseAclGroup, user);
		}
		return ret;
	}

	/**
	 * Same pattern as browseAcl, but with the read group.
	 */
	public static boolean readAcl(String nodeName) {
		InvokeState ist = InvokeState.getCurrentState();
		User user = InvokeState.getCurrentUser();
		String bAcl = getReadAclGroup(nodeName);
		ACLGroup readAclGroup = getGroup(bAcl);
		boolean ret = allow(readAclGroup, user);
		return ret;
	}

	/**
	 * Same pattern as browseAcl, but with the write group.
	 */
	public static boolean writeAcl(String nodeName) {
		InvokeState ist = InvokeState.getCurrentState();
		User user = InvokeState.getCurrentUser();
		String bAcl = getWriteAclGroup(nodeName);
		ACLGroup writeAclGroup = getGroup(bAcl);
		boolean ret = allow(writeAclGroup, user);
		return ret;
	}

	// Check writeAcl, but currently, for folders we can only specify
	// an ACL group for those parent nodes that already exist.
	public static boolean writeAclExtendedCheck(NSName ifcName) {
		// Once init has set defaultSystemACL, getWriteAclGroup returns null only for a missing
		// node. So this climbs to the nearest existing ancestor and checks write access there. For
		// example, creating "a.b.new" under an existing "a.b" checks the write ACL of "a.b"; with
		// no existing ancestor the result is false.
		if (ifcName == null)
			return false;
		// getWriteAclGroup is called again inside writeAcl, so the lookup runs twice for the node
		// that exists.
		if (getWriteAclGroup(ifcName.toString()) != null)
			return writeAcl(ifcName.toString());
		else
			return writeAclExtendedCheck(ifcName.getParent());
	}
	
	/**
	 * Registering the same name again replaces the stored service name.
	 */
	public static void registerChangeCallback(String name) {
		changeCallbacks.put(name, NSName.create(name));
	}
	
	public static void unregisterChangeCallback(String name) {
		changeCallbacks.remove(name);
	}

	/**
	 * Invokes each registered service in turn with an empty IData. Any exception is logged and
	 * dropped, so one failing callback does not stop the rest or fail the save.
	 */
	protected static void notifyChange() {
		Enumeration c = changeCallbacks.elements();
		while (c.hasMoreElements()) {
			NSName service = (NSName) c.nextElement();
			try {
				// Each callback receives a new, empty input document.
				ServiceManager.invoke(service, IDataFactory.create(), false);
			} catch (Exception e) {
				Object[] o = { service.getValue(), e.toString() };
				JournalLogger.logDebug(21, 14, o);
			}
		}
	}

	/**
	 * Walks parent nodes through the execute map only. It returns the first explicit entry of the
	 * nearest ancestor, or null when the walk reaches a node without a parent.
	 */
	public static String getInhAcl( NSNode node ) {
		NSNode  psn = Namespace.current().getParentNode( node );

		if( psn == null ) return null;

		// Only explicit entries count, so a service-level entry for a sibling never affects the
		// result.
		String inhAcl = getAuthAclGroup( psn.getNSName().toString() );

		// Recurses one level per ancestor. For example, if the parent has no entry but the
		// grandparent maps to Developers, the result is Developers.
		if( inhAcl == null ) inhAcl = getInhAcl( psn );
		return inhAcl;
	}


}

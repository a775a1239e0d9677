/*
 * Connects the server to a central user directory. initialize builds the directory session from a
 * JDBC pool configuration, and user, group and role lookups, authentication, membership checks and
 * searches then run against that one session. The directory system, session and instance are
 * static and shared by all callers, and checkState treats the manager as running only while all
 * three are set. A semaphore that starts with no permits makes getInstance and getSession wait
 * until initialize has run once. shutdown holds the permit while tearing the session down and
 * clearing the statics.
 */
package com.wm.app.b2b.server.cds;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.DirectorySearchQuery;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryPagingCookie;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.mws.MWSLibrary;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.JNDIManagerIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.naming.directory.DirContext;

public class CDSUserManager implements JNDIManagerIf
{
    static IDirectorySystem ds = null;
    static IDirectorySession session = null;
    static CDSUserManager _instance = null;
    public static final String CDS_UM = "com.wm.app.b2b.server.cds.CDSUserManager";
    public static final String CDS_JDBC_FNALIAS = "CentralUsers";

    // no permits until initialize() has run
    private static Semaphore available = new Semaphore(0);

    /**
     * Blocks until a permit exists and then returns it at once, so this only waits for initialize
     * or a running shutdown and never keeps the permit. Because the method is synchronized,
     * waiting callers queue behind one another. If the wait is interrupted, the error is logged
     * and the current instance, possibly null, is returned.
     */
    public static synchronized CDSUserManager getInstance() {
        try {
            available.acquire();

        } catch (Exception e) {
            JournalLogger.logError(3, 24, e.getMessage());
        } finally {
            available.release();
        }
        
        return _instance;
    }
    
    /**
     * The role lookup runs first, so a name that exists as both a role and a group resolves to the
     * role; null means neither was found.
     */
    public Group getGroup(String name)
    {
        IDirectoryPrincipal principal = null;

        // check if this is a role
        principal = getSession().lookupPrincipalByName(name, 2);
        if(principal!=null) {
            String dirid = null;
            String dirname = null;
            IDirectoryService dir = principal.getDirectoryService();
            // A principal with no directory service gets a null directory ID here, and CDSGroup
            // then names its directory "system".
            if(dir!=null) {
                dirid = dir.getID();
                dirname = dir.getName();
            }
            CDSGroup role = new CDSGroup(principal.getName(), principal.getID(), CDSGroup.TYPE_ROLE, dirid, dirname);
            
            return role;
        }

        // check if this is a group
        principal = getSession().lookupPrincipalByName(name, 1);
        if(principal!=null) {
            String dirid = null;
            String dirname = null;
            IDirectoryService dir = principal.getDirectoryService();
            if(dir!=null) {
                dirid = dir.getID();
                dirname = dir.getName();
            }
            CDSGroup group = new CDSGroup(principal.getName(), principal.getID(), CDSGroup.TYPE_GROUP, dirid, dirname);
            
            return group;
        }
        
        return null;
    }

    /**
     * Looks only for a role, unlike getGroup, which also tries groups.
     */
    public Group getRole(String name)
    {
        IDirectoryPrincipal principal = getSession().lookupPrincipalByName(name, 2);
        if(principal==null) return null;
        
        IDirectoryService dir = principal.getDirectoryService();
        
        CDSGroup role = new CDSGroup(principal.getName(), principal.getID(), CDSGroup.TYPE_ROLE, dir.getID(), dir.getName());

        return role;
    }

    public User getUser(String name)
    {
        if(name==null) return null;
        
        // A name such as "cn=admin,ou=people" contains '=' and is looked up as a distinguished
        // name; "admin" is looked up by plain name.
        IDirectoryPrincipal principal = null;
        
        // names containing '=' are treated as distinguished names
        if(name.indexOf("=")>=0)
            principal = getSession().lookupPrincipalByDN(name, 0);
        else
            principal = getSession().lookupPrincipalByName(name, 0);
        
        if(principal==null) return null;
        
        IDirectoryService dir = principal.getDirectoryService();
        
        CDSUser user = new CDSUser(principal.getName(), principal.getID(), dir.getID(), dir.getName());

        return user;
    }

    public boolean initialize()
    {
        // A second call after a successful one returns false here, before the try block, so it
        // releases no permit.
        if(_instance!=null) return false;
        
        IJDBCConnPoolAdmin admin = null;
        IJDBCConnPoolConfig pc = null;
        IJDBCDriverConfig dc = null;
        IJDBCFunctionConfig fc = null;
        String jdbcpool = null;

        try {
            // check config
            admin = JDBCConnectionManager.getConnPoolAdmin();
            // The directory database is found indirectly: the function alias CentralUsers names a
            // connection pool, and that pool names a driver. A missing link at any step returns
            // false.
            fc = admin.getFunctionConfig(CDS_JDBC_FNALIAS);
            if(fc==null || fc.getConnPoolAlias()==null) return false;

            jdbcpool = fc.getConnPoolAlias();
            pc = admin.getConnPoolConfig(jdbcpool);
            
            if(pc==null) {
                JournalLogger.logError(7, 24, jdbcpool);
                return false;
            }

            dc = admin.getDriverConfig(pc.getDriverAlias());
            if(dc==null) return false;
            
            // connection settings
            System.setProperty("com.talrero.sc.mws.db.driver", dc.getDriverClass());
            // The pool settings are copied into JVM-wide system properties before the directory
            // library is initialized; min, max and idle timeout are stored as decimal strings.
            System.setProperty("com.talrero.sc.mws.db.url", pc.getURL());
            System.setProperty("com.talrero.sc.mws.db.user", pc.getUserid());
            System.setProperty("com.talrero.sc.mws.db.password", pc.getPassword());
            System.setProperty("com.talrero.sc.mws.db.connections.min", Integer.toString(pc.getMinConn()));
            System.setProperty("com.talrero.sc.mws.db.connections.max", Integer.toString(pc.getMaxConn()));
            System.setProperty("com.talrero.sc.mws.db.idle.timeout", Integer.toString(pc.getIdleTimeout()));

            // The server class loader is installed as this thread's context loader before the
            // library starts, and it stays in place for the calling thread after initialize
            // returns.
            Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
            MWSLibrary.init();
            
            ds = DirectorySystemFactory.getDirectorySystem();
            session = ds.createSession();
            
            // The instance is published only after the session exists, so checkState never sees an
            // instance without a session.
            _instance = this;

            JournalLogger.logInfo(12, 24);
                
        } catch (Throwable t) {
            JournalLogger.logCritical(10, 24, t.getLocalizedMessage());

            Server.logError(t);

            // Any Throwable, including Errors from the library, is caught, logged and reported as
            // false.
            _instance = null;

            return false;
        } finally {
            // Runs on success, on failure and on the early returns inside the try, so threads
            // blocked in getInstance or getSession are let through however initialize ends.
            available.release();
        }

        return true;
    }
        
    public void shutdown()
    {
        boolean acquired = false;
        try {
            // Takes a permit for the teardown, so getInstance() or getSession() waits until the
            // teardown is done; the permit is released afterwards.
            available.acquire();
            acquired = true;

        } catch (Exception e) {
            JournalLogger.logError(3, 24, e.getMessage());
        }
        
        // Teardown happens only when both the system and the session are set; if the wait for a
        // permit was interrupted, teardown still goes ahead.
        if(session!=null && ds!=null) {
            ds.destroySession(session);
            
            MWSLibrary.shutdown();

            _instance = null;
            session = null;
            ds = null;
        }

        // The permit is returned only if it was actually taken.
        if(acquired) available.release();
    }
    
    /**
     * Returns the name the directory reports for the authenticated user. A failed login, a
     * DirectoryException or a manager that isn't running all give null.
     */
    public String authenticateUser(String user, String password) {
        if(!checkState()) return null;
        
        String username = null;
        
        try {
            IDirectoryUser diruser = getSession().authenticateUser(user, password);
            
            if(diruser==null) {
                username = null;
            } else {
                username = diruser.getName();
            }
                
        } catch (DirectoryException de) {
            username = null;
        }

        return username;
    }
    
    /**
     * Returns null rather than an empty enumeration, as listUsers does.
     */
    public Enumeration listGroups()
    {
        // not supported
        return null;
    }

    public Enumeration listUsers()
    {
        // not supported
        return null;
    }

    public DirContext getDirContext()
    {
        return null;
    }
    
    /**
     * Scans roles and then groups, comparing names exactly and case-sensitively. Every role and
     * group read is also added to the user, so this also fills the user's cached membership. Both
     * loops run to the end after a match, so all entries are cached. A matching role returns
     * before groups are fetched, so in that case only roles are cached.
     */
    public boolean hasMember(CDSUser user, CDSGroup groupMember)
    {
        if(user==null || groupMember==null) return false;
        
        boolean isMem = false;
        
        // role membership
        List<IDirectoryRole> roles = getSession().getRoleMembership(user.getID());
        
        if(roles!=null) {
            Iterator<IDirectoryRole> i = roles.iterator();
            while(i.hasNext()) {
                IDirectoryRole role = i.next();
                
                if(role==null) continue;
                
                if(groupMember.getName().equals(role.getName())) {
                    isMem = true;
                }
                
                user.add(CDSGroup.createFromRole(role));
            }
        }
        
        if(isMem) {
            return isMem;
        }
        
        // group membership
        List<IDirectoryGroup> groups = getSession().getGroupMembership(user.getID());
        
        if(groups!=null) {
            Iterator<IDirectoryGroup> i = groups.iterator();
            while(i.hasNext()) {
                IDirectoryGroup group = i.next();
                
                if(group==null) continue;
                
                if(groupMember.getName().equals(group.getName())) {
                    isMem = true;
                }
                
                user.add(CDSGroup.createFromGroup(group));
            }
        }
        
        return isMem;
        
    }
    
    public Values getConfiguration()
    {
        // we don't have configs so far
        return null;
    }
    
    /**
     * Searches the roles of the 'system' directory and the groups of every directory
     * for names that match the search string.
     * 
     * @param searchString text to match; null, empty or "*" matches everything.
     * @return list of matching items (IData records)
     */
    public Vector<IData> searchGroups(String searchString)
    {
        if(!checkState()) return null;
        
        // An all-matching search passes a null query. A named search is filtered by the directory
        // for groups, and filtered below by case-insensitive substring for roles, so "dev" matches
        // "Developers".
        if(searchString == null || searchString.length() == 0 || searchString.equals("*"))
        {
            searchString = null;
        }
        
        String dirID = null;
        String dirName = null;
        IDirectoryPagingCookie pgCookie = null;
        DirectorySearchQuery query = new DirectorySearchQuery(searchString, 200, null);
        List<IDirectoryService> dirServices = getSession().listDirectoryServices();
        
        // keyed by name, so duplicates are dropped and results are sorted
        TreeMap<String, IData> results = new TreeMap<String, IData>();
        
        // Results are keyed by name, so an entry sharing its name with an earlier one, from this
        // or another directory, replaces it.
        for (IDirectoryService service : dirServices)
        {
            // cache it
            dirID = service.getID();
            dirName = service.getName();
            
            // roles are listed from the 'system' directory
            if (dirName.equalsIgnoreCase("system"))
            {
                // The role listing ignores the query, hence the manual filter for named searches.
                List<IDirectoryRole> roles = getSession().listRoles();
                
                for ( int i = 0; i < roles.size(); i++) {
                    IDirectoryRole role = roles.get(i);
                    // first this is an 'all' query
                    if (searchString == null) { 
                        results.put(role.getName(), UserManager.makeIData(dirID, dirName, UserManager.getMessage(UserManager.Role), role.getName()));
                    } else {
                        // now filter the short list manually
                        if (role.getName().toUpperCase().indexOf(searchString.toUpperCase()) >= 0) 
                                results.put(role.getName(), UserManager.makeIData(dirID, dirName, UserManager.getMessage(UserManager.Role), role.getName()));
                    }
                }
            }
            
            // page through the groups of this directory
            pgCookie = getSession().createPagingCookie(service.getID());
            // Paging starts at 1 and advances the start by a full page, and a page shorter than 10
            // ends the loop. For 25 matches the starts are 1, 11 and 21, and the third page,
            // holding 5, stops the loop.
            final int PAGE_SIZE = 10;
            pgCookie.setStart(1);
            pgCookie.setPageSize(PAGE_SIZE);
            
            boolean continueFetch = true;
            
            while(continueFetch)
            {
                List<IDirectoryPrincipal> list = session.searchDirectory(service.getID(), 1, query, pgCookie);
                
                for (IDirectoryPrincipal principal : list)
                {
                    results.put(principal.getName(), UserManager.makeIData(dirID, dirName, UserManager.getMessage(UserManager.Group), principal.getName()));
                }

                int szList = list.size();
                
                if (szList < PAGE_SIZE)
                {
                    continueFetch = false;
                }
                else
                {
                    continueFetch = true;
                    pgCookie.setStart(PAGE_SIZE + pgCookie.getStart());
                }
            }
            
            getSession().destroyPagingCookie(pgCookie);
        }
        
        // Values come out in name order from the TreeMap.
        Vector<IData> results2 = new Vector<IData>();
        results2.addAll(results.values());
        
        return results2;
    }
    
    public static String[] getRoles()
    {
        if(!checkState()) return null;
        
        User theUser = InvokeState.getCurrentUser();
        // A current user who is not a directory user, including no user at all, gets an empty
        // array; null is returned only when the manager isn't running.
        if( !(theUser instanceof CDSUser) ) return new String[0];
        List<IDirectoryRole> rolesList = getSession().getRoleMembership(((CDSUser)theUser).getID());
        
        // Role names keep the order the directory returns.
        String[] roles = new String[ rolesList.size() ];
        
        for (int i=0; i<rolesList.size(); i++) {
            IDirectoryRole role = rolesList.get(i);
            roles[i] = role.getName();
        }
        
        return roles;
    }
    
    public static boolean isRunning() {
        return checkState();
    }
    
    private static boolean checkState()
    {
        // Running means initialize completed and shutdown has not yet cleared the statics.
        if(_instance==null || ds==null || session==null) return false;
        return true;
    }

    public static IDirectorySession getSession() {
    	try {
            available.acquire();

        } catch (Exception e) {
            JournalLogger.logError(3, 24, e.getMessage());
        } finally {
            available.release();
        }
    	
        return session;
    }

	public static void autoConfigAcls() {
		
		 // runs only while watt.server.auth.cds.init is not set to true
		boolean init = Config.getBooleanProperty(false,"watt.server.auth.cds.init");
		  
		 // The anonymous and default ACLs get the users role, and the administrative ACLs get the
		 // administrators role. Setting the property afterwards makes later calls skip this block.
		 if (!init) { 

			 final String ROLE_MWS_ADMINISTRATORS = "My webMethods Administrators"; 
			 final String ROLE_MWS_USERS   = "My webMethods Users"; 
			 
			 // first set up user roles
			 UserManager.addGroupToISAcl("Anonymous", ROLE_MWS_USERS); 
			 UserManager.addGroupToISAcl("Default", ROLE_MWS_USERS); 
			 
			 // then set up admin roles
			 UserManager.addGroupToISAcl("Administrators", ROLE_MWS_ADMINISTRATORS); 
			 UserManager.addGroupToISAcl("Internal", ROLE_MWS_ADMINISTRATORS); 
			 UserManager.addGroupToISAcl("Developers", ROLE_MWS_ADMINISTRATORS); 
			 UserManager.addGroupToISAcl("Replicators", ROLE_MWS_ADMINISTRATORS); 
			 
			 // and finally, do this only once
			 Config.setProperty("watt.server.auth.cds.init", "true");
		 }
	}

	/**
	 * Searches every directory for principals whose names match the search string.
	 * 
	 * @param searchString text to match; null, empty or "*" matches everything.
	 * @return sorted list of matching names, or null if none match
	 */
	public static String[] searchUsers(String searchString) {
        
        if(!checkState()) return null;
        
        if(searchString == null || searchString.length() == 0 || searchString.equals("*"))
        {
            searchString = null;
        }
        
        IDirectoryPagingCookie pgCookie = null;
        DirectorySearchQuery query = new DirectorySearchQuery(searchString, 500, null);
        List<IDirectoryService> dirServices = getSession().listDirectoryServices();
         
        // The set drops names found in several directories and keeps the rest sorted.
        TreeSet<String> results = new TreeSet<String>();
        
        for (IDirectoryService service : dirServices)
        {
            // only the first page of each directory is fetched
            pgCookie = getSession().createPagingCookie(service.getID());
            pgCookie.setPageSize(500);
            List<IDirectoryPrincipal> list = getSession().searchDirectory(service.getID(), 0, query, pgCookie);
            
            for (IDirectoryPrincipal principal : list)
            {
                results.add(principal.getName());
            }
            
            getSession().destroyPagingCookie(pgCookie);
        }
        
        String[] list = null;
        // When no names match, null is returned instead of an empty array, the same value as when
        // the manager isn't running.
        if(results != null && results.size() > 0)
        {
            list = new String[results.size()];
            int i = 0;
            for(String result : results)
            {
                list[i++] = result;
            }
        }
        
        return list;
    }
}

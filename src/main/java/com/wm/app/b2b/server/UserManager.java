/*
 * Keeps the server's users and groups in two static maps keyed by name, loads them from an XML
 * users file and saves them back, and consults an optional directory manager (gJNDIManager) when a
 * name is not found locally or when listing and searching. init() must run before use: it sets the
 * file, calls load(), which either builds the built-in accounts or decodes the saved ones, and
 * then starts authentication and the directory manager. Adds, lookups and deletes all go through
 * the add/get/delete helpers on those maps. A directory-manager error is logged and normally calls
 * jndiShutdown(), which drops the manager unless a system property turns that off.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Class UserManager .
 */

public class UserManager
{
	public static final String NOT_LOADED_GROUP = "@--@";
    public static final int USRMGR0004 = 4;
    /**
     * Passed as the event type to every securityLog call in this class.
     */
    private static final String secEventType = "AUTHENTICATION";
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";
	
    /**
     * Message codes resolved through getMessage; Group labels each local result that searchGroups
     * returns.
     */
    public static String Group = "50"; 
    public static String Role = "51"; 
    
    /**
     * Set to true by both init() and initOffline() through setUseHash.
     */
    protected static boolean useHash = false;
    
    /** value is {@value} */
    static final String uname = "com.wm.app.b2b.server.User";

    /** value is {@value} */
    static final String gname = "com.wm.app.b2b.server.Group";

    /**
     * Maps the trimmed user name to its User; load() replaces the whole map rather than clearing
     * it.
     */
    static HashMap users;

    /**
     * Maps the group name to its Group; like users, it is reassigned by load().
     */
    static HashMap groups;

    /**
     * Set only when load() builds the default accounts; save() does not write it under its own
     * key, so a load from an existing file leaves it as it was.
     */
    static User repUser;

    /**
     * Built-in account that deleteUser refuses; like repUser, it is assigned only on the
     * default-build path of load().
     */
    static User devUser;

    /**
     * Returned for a null name and as the fallback of the credential lookup; stored in the file
     * under "defUser".
     */
    static User defUser;

    static User adminUser;

    /**
     * Built on first run, and resolved by name through getGroup("Administrators") when loading an
     * existing file.
     */
    static Group adminGroup;

    static Group replicateGroup;

    /**
     * The "Everybody" group that addUser puts every new user into; deleteGroup never removes it.
     */
    static Group allusers;

    /**
     * The users file that both load() and save() use; set by init(), initOffline() and load(File).
     */
    static File file;

    protected static void setUseHash( boolean b )
    {
        useHash = b;
    }

    /**
     * The optional directory manager; null means lookups stay local; cleared on failed
     * initialization and by jndiShutdown().
     */
    static JNDIManagerIf gJNDIManager = null;

    /** value is {@value} */
    static final String gJNDIMgrName = "com.wm.app.b2b.server.JNDIManagerIf";

    /**
     * Default filter for the listUsers overloads that take no flag; init() replaces it from
     * WMONLY_PROP when that property is non-blank.
     */
    static boolean listUsersWmOnly = true;

    /** value is {@value} */
    static final String WMONLY_PROP = "watt.server.users.listWmOnly";
	
    /**
     * Becomes true only at the end of init() or initOffline(), after load() has returned.
     */
    static boolean initialized = false;    

    /*
     * 1. Creates the named user and adds it to the Everybody group
     */
    public static User addUser( String name ) throws Exception
    {
        User u = null;
        User user = null;
        try
        {
            // add trims the name, throws for non-ASCII text and keeps only the text before the
            // first space, so " jo smith" creates user "jo"; blank or duplicate names give null.
            u = ( User )add( name, users, uname );
            // The value returned to the caller is what the Everybody group's add returns, not u
            // itself.
            user = allusers.add( u );
            if( AuditLogManager.isSecurityLogEnabled() )
            {
                AuditLogManager.securityLog( secEventType, "4", SUCCESS, new Object[]
                    {
                        name
                    } );
            }
            return user;
        }
        catch( Exception e )
        {
            if( AuditLogManager.isSecurityLogEnabled() )
            {
                AuditLogManager.securityLog( secEventType, "30", FAILURE, new Object[]
                    {
                        name, e.getLocalizedMessage()
                    } );
            }
            // Any failure, such as the non-ASCII check, is security-logged when logging is on and
            // then rethrown wrapped in a new Exception.
            throw new Exception( e );
        }
    }

    /*
     * 1. returns null if cannot obtain User
     */
    public static User getUser( String name )
    {
        if( name == null )
        {
            // A null name means an unauthenticated caller, so the default user is returned instead
            // of null.
            return defUser;
        }
        User u = ( User )get( name, users );
        // The local map is checked first; the directory is asked only when no local entry exists
        // and a manager is set.
        if( ( u == null ) && ( gJNDIManager != null ) )
        {
            try
            {
                u = gJNDIManager.getUser( name );
            }
            catch( Throwable t )
            {
            	JournalLogger.logError(4, 24);
                Server.logError(t);
                jndiShutdown();
                // Clears the field even when jndiShutdown() returned early because the
                // shutdown-on-error property is "false".
                gJNDIManager = null;	// make sure
                u = null;
            }
        }

        return u;
    }

    private static String getErrorMessage( Throwable t )
    {
        // Falls back to the class name, so log entries always carry some text.
        if( t.getMessage() == null )
            return t.getClass().getName();
        return t.getMessage();
    }

    public static User getUser( String name, String pass )
    {
        // The password is checked first; a null id, meaning an unknown user or a failed check,
        // yields null. For a SAML artifact, the id that is looked up is the resolved login name.
        String id = authenticateUser( name, pass );
        User u = null;
        if( id != null )
            u = getUser( id );
        return u;
    }

    /*
     * 1. returns defUser if cannot get user, OR cannot check credential
     */
    public static User getUser( String name, Credential cred )
    {
        // Unlike the one-argument lookup, a missing user or a failed credential check gives the
        // default user rather than null.
        User u = getUser( name );

        if( u == null )
        {
            return defUser;
        }

        return ( u.check( cred ) ? u : defUser );
    }

    /*
     * 1. returns null if cannot get user, OR if user is in predefined roles
     */
    public static User deleteUser( String name )
    {
        User u = getUser( name );

        // Built-in accounts are matched by object identity with the static fields, so only those
        // exact instances are protected.
        if( ( u == null ) || ( u == defUser ) || ( u == adminUser ) || ( u == devUser ) || ( u == repUser ) )
        {
            if( AuditLogManager.isSecurityLogEnabled() )
            {
                AuditLogManager.securityLog( secEventType, "35", SUCCESS, new Object[]
                    {
                        name
                    } );
            }
            return null;
        }

        // Removes the entry from the users map by the untrimmed name and detaches the returned
        // user from Everybody.
        allusers.remove( ( User )delete( name, users ) );

        if( u != null )
        {
            // Each group the user belongs to is resolved by name through getGroup and removed from
            // the user's membership.
            Enumeration e = u.membership();
            while( e.hasMoreElements() )
            {
                String gname = ( String )e.nextElement();
                u.remove( getGroup( gname ) );
            }
        }
        if( AuditLogManager.isSecurityLogEnabled() )
        {
            AuditLogManager.securityLog( secEventType, "34", SUCCESS, new Object[]
                {
                    name
                } );
        }
        return u;
    }

    public static TreeSet listUsers(Map map, boolean wmonly) {
        TreeSet set = null;
        if( wmonly )
        {
            // With wmonly, keeps only the keys whose user cannot be resolved or has source 1; for
            // example, keys "a" (source 1) and "b" (source 4) give just "a".
            Iterator i = map.keySet().iterator();
            set = new TreeSet();
            while( i.hasNext() )
            {
                String key = ( String )i.next();
                User u = getUser( key );
                // source 1 is a locally defined user
                if( u == null || u.getSource() == 1 )
                {
                    set.add( key );
                }
            }
        }
        else
        {
            // Otherwise every key is copied; the TreeSet returns the names sorted.
            set = new TreeSet( map.keySet() );
        }
        return set;
    }

    public static Set listUsers(Map map) {
        return listUsers( map, listUsersWmOnly );
    }

    public static Enumeration listUsers(boolean wmonly)
    {
        
        // Names from the local map come first; directory names are merged in only when wmonly is
        // false and a manager is set.
        TreeSet set = listUsers( users, wmonly );

        // now call JNDI
        if( ( !wmonly ) && ( gJNDIManager != null ) )
        {
            try
            {
                Enumeration e = gJNDIManager.listUsers();
                if( e != null )
                {
                    while( e.hasMoreElements() )
                    {
                        set.add( ( ( User )e.nextElement() ).getName() );
                    }
                }
            }
            catch( Throwable t )
            {
            	JournalLogger.logError(4, 24);
                Server.logError(t);
                JournalLogger.logError(20, 24, getErrorMessage(t));
                // On a directory failure the local names gathered so far are still returned, and
                // the manager is shut down.
                jndiShutdown();
            }
        }
        
        return Collections.enumeration( set );
    }

    /*
     * 1. returns an enumeration of string names of All Users
     */
    public static Enumeration listUsers()
    {
       return listUsers( listUsersWmOnly );
    }

    public static final Group getAdminGroup()
    {
        return ( adminGroup );
    }

    public static final Group getReplicatorGroup()
    {
        return ( replicateGroup );
    }

    public static final User getDefaultUser()
    {
        return ( defUser );
    }

    /*
     * 1. returns null if cannot obtains or create group
     */
    public static Group addGroup( String name ) throws Exception
    {
        Group group = null;
        try
        {
            // Uses the same name rules as addUser; blank or duplicate names return null, and only
            // a non-ASCII name raises an exception.
            group = ( Group )add( name, groups, gname );
            if( AuditLogManager.isSecurityLogEnabled() )
            {
                AuditLogManager.securityLog( secEventType, "38", SUCCESS, new Object[]
                    {
                        name
                    } );
            }
            return group;
        }
        catch( Exception e )
        {
            if( AuditLogManager.isSecurityLogEnabled() )
            {
                AuditLogManager.securityLog( secEventType, "23", FAILURE, new Object[]
                    {
                        name, e.getLocalizedMessage()
                    } );
            }
            throw ( new Exception( e ) );
        }
    }

    /*
     * 1. return null if cannot get a group
     */
    public static Group getGroup( String name )
    {
        if( name == null )
            return null;
        String name1 = name;
        // A slash after the first character cuts the name to the text after the first slash, so
        // "dir/admins" becomes "admins"; a slash at index 0 is left in place.
        if( name.indexOf( '/' ) > 0 )
            name1 = name.substring( name.indexOf( '/' ) + 1 );
        Group g = ( Group )get( name1, groups );
        // The shortened name is used for both the local and the directory lookup. On failure the
        // field is not nulled here, so it stays set when the shutdown-on-error property is
        // "false".
        if( ( g == null ) && ( gJNDIManager != null ) )
        {
            try
            {
                g = gJNDIManager.getGroup( name1 );
            }
            catch( Throwable t )
            {
            	JournalLogger.logError(4, 24);
                Server.logError(t);
                JournalLogger.logError(21, 24, name1, getErrorMessage(t));
                jndiShutdown();
                g = null;
            }
        }
        return g;
    }

    /**
     * 
     * @param name
     * @param mapGroup boolean 
     * if mapGroup=true and the directory manager is an LDAPUserManagerV2,
     * the group is looked up through its mapped group lookup,
     * otherwise the plain group lookup is used
     * @return the group, or null if it cannot be found
     */
    public static Group getGroup( String name,boolean mapGroup )
    {
        if( name == null )
            return( null );
        String name1 = name;
        if( name.indexOf( '/' ) > 0 )
            name1 = name.substring( name.indexOf( '/' ) + 1 );
        Group g = ( Group )get( name1, groups );
        if( ( g == null ) && ( gJNDIManager != null ) )
        {
            try
            {
		// The mapped lookup applies only to an LDAPUserManagerV2 with mapGroup set; every other
		// manager uses its plain getGroup.
		if( (gJNDIManager instanceof LDAPUserManagerV2) && mapGroup )
		{
		    g=( (LDAPUserManagerV2)gJNDIManager ).getGroup(name1,mapGroup);
		}
                else
		{
		    g = gJNDIManager.getGroup( name1 );
		}
            }
            catch( Throwable t )
            {
            	JournalLogger.logError(4, 24);
                Server.logError(t);
                JournalLogger.logError(21, 24, name1, getErrorMessage(t));
                jndiShutdown();
                g = null;
            }
        }
	return( g );
    }


    /*
     * 
     * 1. Removes all users from the group. 2. Does not
     * work on pre-defined groups
     */
    public static Group deleteGroup( String name )
    {
        // The built-in names are compared exactly and case-sensitively before anything is removed.
        if( name.equals( "Administrators" ) || name.equals( "Replicators" ) || name.equals( "Developers" ) || name.equals( "Anonymous" )
                || name.equals( "Everybody" ) )
        {
            if( AuditLogManager.isSecurityLogEnabled() )
            {
                AuditLogManager.securityLog( secEventType, "37", FAILURE, new Object[]
                    {
                        name
                    } );
            }
            return ( null );
        }

        // cannot delete allusers group
        if( getGroup( name ) == allusers )
        {
            return ( null );
        }

        // Removes by the name as given, without the trimming or slash-cutting that getGroup
        // applies.
        Group g = ( Group )delete( name, groups );
        if( g != null )
        {
            // Each member name is resolved through getUser, which can reach the directory, and
            // that user is detached from the group.
            Enumeration e = g.membership();
            while( e.hasMoreElements() )
            {
                String uname = ( String )e.nextElement();
                g.remove( getUser( uname ) );
            }
        }
        if( AuditLogManager.isSecurityLogEnabled() )
        {
            AuditLogManager.securityLog( secEventType, "14", SUCCESS, new Object[]
                {
                    name
                } );
        }
        return ( g );
    }

    /*
     * 1. returns String enumeration of group names
     */
    public static Enumeration listGroups()
    {
        return ( listGroups( false ) );
    }

    /*
     * 1. returns String enumeration of group names
     */
    public static Enumeration listGroups( boolean wmOnly )
    {
        // Builds a name-keyed view of the local groups; its sorted keys are returned unchanged
        // when wmOnly is set or no manager exists.
        Values groupVals = ValuesUtil.getValues( groups );
        // create sorted Enumeration of locally defined groups
        Enumeration eGroups =  groupVals.sortedKeys();
        
        if( wmOnly || gJNDIManager == null )
        {
            return eGroups;
        }
        // now call JNDI
        try
        {
            Enumeration e = gJNDIManager.listGroups();                
            if( e != null )
            {
            	while( e.hasMoreElements() )
            	{
                	Group g = (Group)e.nextElement();
                	// Directory groups are put into the same name-keyed view, so a directory group
                	// that shares a local name appears only once.
                	groupVals.put( g.getName(), g ); 
            	}
            }
            //get the sorted list again
            eGroups =  groupVals.sortedKeys();
        }
        catch( Throwable t )
        {
        	JournalLogger.logError(4, 24);
            Server.logError(t);
            JournalLogger.logError(22, 24, getErrorMessage(t));
            jndiShutdown();
            //get the sorted list again
            eGroups =  groupVals.sortedKeys();
        }
        
        return eGroups;
    }

    /*
     * 1. not generic because uses User or Group specific information
     */
    static Object add( String name, HashMap target, String className ) throws Exception
    {
        if( name == null )
        {
            return null;
        }

        // Trims before every check, so " admins " and "admins" are the same key.
        name = name.trim();

        if( name.length() == 0 )
        {
            return null;
        }

        if( !EncUtil.isAscii( name ) )
        {
            throw new Exception( name + " is not ascii!" );
        }

        // Text after the first space is dropped: " ann lee " is trimmed to "ann lee" and then
        // stored as "ann".
        int index = name.indexOf( " " );
        if( index != -1 )
        {
            name = name.substring( 0, index );
        }

        Object o = target.get( name );

        // An existing entry is never replaced; the caller gets null instead.
        if( o != null )
        {
            return null;
        }

        try
        {
            Class[] c = new Class[]
                {
                    Class.forName( "java.lang.String" )
                };

            Object[] no = new Object[]
                {
                    new String( name )
                };

            // Creates the User or Group reflectively through the server class loader, using its
            // single-String constructor.
            o = ServerClassLoader.getCurrent().forName( className ).getConstructor(c).newInstance(no) ;
        }
        catch( Exception e )
        {
            // A construction failure is reported on standard error and returns null rather than
            // throwing.
            System.err.println( "unable to create class: " + e );
            return null;
        }

        target.put( name, o );
        return o;
    }

    /*
     * 1. generic
     */
    static Object get( String name, HashMap target )
    {
        if( name == null )
        {
            return null;
        }

        // The key is trimmed here, matching how add stored it.
        name = name.trim();

        if( name.length() == 0 )
        {
            return null;
        }
        return ( target.get( name ) );
    }

    /*
     * 1. Generic
     */
    static Object delete( String name, HashMap target )
    {
        if( name == null )
        {
            return null;
        }

        // Unlike get, the name is not trimmed, so it must match the stored key exactly.
        Object o = target.remove( name );

        return o;
    }

 /*
  * Returns the string message for specified msg code from bundle.
  */
	public static String getMessage( String code )
	{
		// Message codes such as Group are looked up in the LDAP resource bundle.
		ResourceBundle bundle = BundleUtil.getBundle( "com.wm.app.b2b.server.ldap.resources.LDAPBundle" );
		String message = BundleUtil.getString( bundle, code );
		return message;
	}

    /*
     * 1. Loads users and groups from users.cnf and starts the directory manager
     */
    public static void init() throws Exception
    {
       
        // The order matters: the users file must be set before load(), and the directory manager
        // starts only after authentication has been initialized.
        file = new File( Server.getConfDir(), "users.cnf" );
        UserManager.setUseHash(true); 
        load();
        AuthenticationManager.init();
        jndiInit();
        String luwo = Config.getProperty( WMONLY_PROP );
        // A blank property leaves the default; otherwise Boolean.valueOf gives true only for
        // "true", ignoring case.
        if( luwo != null && luwo.trim().length() != 0 )
        {
            listUsersWmOnly = Boolean.valueOf( luwo ).booleanValue();
        }
        initialized = true;
    }

    public static void initOffline( File configFile ) throws Exception
    {
        // Unlike init(), this skips authentication and directory setup, so every lookup stays
        // local.
        file = configFile;

        UserManager.setUseHash(true); 

        load();

        initialized = true;
    }

    public static boolean isInit()
    {
        return initialized;
    }

    public static boolean isJndiInitialized()
    {
        return gJNDIManager != null;
    }

    /**
     * 1. picks the configured directory manager class and initializes it;
     * the manager is dropped if it cannot be initialized
     */
    public static void jndiInit()
    {
        if( gJNDIManager == null )
        {
            String s = Config.getProperty( "watt.server.jndi.provider" );
            boolean cds = false;
            try
            {
                // A configured CentralUsers connection pool forces the CDS provider and writes it
                // back to the configuration.
                if( JDBCConnectionManager.getConnPool( "CentralUsers" ) != null )
                {
                    cds = true;
                    if( !( "com.wm.app.b2b.server.cds.CDSUserManager".equals( s ) ) )
                    {
                        s = "com.wm.app.b2b.server.cds.CDSUserManager";
                        Config.setProperty( "watt.server.jndi.provider", s );
                    }
                }
            }
            catch( Exception e )
            {
                // An error while looking up the pool is treated as having no CDS pool.
                cds = false;
            }
            // The CDS provider named without a pool is cleared, both locally and in the
            // configuration.
            if( !cds && ( "com.wm.app.b2b.server.cds.CDSUserManager".equals( s ) ) )
            {
                s = null;
                Config.setProperty( "watt.server.jndi.provider", "" );
            }
            
            // Handle old config switching over to the new
            if( "com.wm.app.b2b.server.LDAPUserManager".equals( s ) )
            {
            	// The older LDAP manager class name is mapped to LDAPUserManagerV2 before loading.
            	s = "com.wm.app.b2b.server.ldap.LDAPUserManagerV2";
            }
            
            if( s != null && s.length() != 0 )
            {
                setJNDIManager( s );
            }
        }
        // Also runs when a manager was already set, so a repeat call initializes it again.
        if( gJNDIManager != null )
        {
            try
            {
                // A false return is logged and drops the manager; an exception also calls
                // jndiShutdown().
                if( !gJNDIManager.initialize() )
                {
                	JournalLogger.logError(1, 24);
                    gJNDIManager = null;
                }
            }
            catch( Throwable t )
            {
            	JournalLogger.logError(4, 24);
                Server.logError(t);
                jndiShutdown();
                gJNDIManager = null;
            }
        }
    }

    public static boolean jndiShutdown()
    {
        // Read from JVM system properties, not from Config; only the exact value "false" disables
        // shutdown.
        String value = System.getProperty( "watt.server.centralusers.shutdownOnError", "true" );
        if( "false".equals( value ) )
        {
            return false;
        }
        if( gJNDIManager != null )
        {
            try
            {
                gJNDIManager.shutdown();
            }
            catch( Throwable t )
            {
                Server.logError( t );
            }
            finally
            {
                // Clears the field even when shutdown() throws.
                gJNDIManager = null;
            }
        }
        return true;
    }

    /*
     * 1. If the users file cannot be read or saved, false is returned. If the
     * file is missing or empty, the default structure is created
     */
    public static boolean load() throws Exception
    {
        return ( load( file ) );
    }

    public static boolean load( File lfile ) throws Exception
    {
        file = lfile;
        // A missing or zero-length file builds the default groups and accounts and then writes
        // them out.
        if( !file.exists() || ( file.length() == 0 ) )
        {
            users = new HashMap();
            groups = new HashMap();

            // Everybody must exist before any addUser call, since addUser adds each new user to
            // allusers.
            allusers = addGroup("Everybody");
            
            replicateGroup = addGroup( "Replicators" );
            Group anonymousGroup = addGroup("Anonymous");
                       
            defUser = addUser( "Default" );
            defUser.add(anonymousGroup);
            defUser.setEnabled( true );
            
            adminGroup = addGroup( "Administrators" );
            adminUser = addUser( "Administrator" );
            // Each built-in account gets a fixed password, its groups, and is enabled.
            adminUser.setPassword( "manage" );
            adminUser.add( adminGroup );
            adminUser.add( replicateGroup );
            adminUser.setEnabled( true );

            repUser = addUser( "Replicator" );
            repUser.setPassword( "iscopy" );
            repUser.add( replicateGroup );
            repUser.setEnabled( true );

            Group developersGroup = addGroup( "Developers" );
            devUser = addUser( "Developer" );
            devUser.setPassword( "isdev" );
            devUser.add( developersGroup );
            devUser.setEnabled( true );

            
            // The result of writing the new file becomes the result of load().
            return( save() );
        }
        try
        {
            // Uses the same coder settings as save(), so the file decodes into the structure that
            // save() wrote.
            XMLCoder coder = new XMLCoder( true );
            coder.setUseOIDs( true );
            Values v = coder.readFromFile( file );

            users = ValuesUtil.getHashMap( v.getValues( "users" ) );
            groups = ValuesUtil.getHashMap( v.getValues( "groups" ) );
            // Only allusers, defUser and adminUser have their own keys; the two built-in groups
            // are found by name in the decoded groups map.
            allusers = ( Group )v.get( "allusers" );
            
            defUser = ( User )v.get( "defUser" );

            adminUser = ( User )v.get( "adminUser" );
            adminGroup = getGroup( "Administrators" );
            replicateGroup = getGroup( "Replicators" );
           // add the Anonymous group to the default user if the file lacks it
            if( !groups.containsKey("Anonymous"))
            {
                Group anonymousGroup = addGroup("Anonymous");
                defUser.add(anonymousGroup);  
            }
            
            // The result of save() is ignored here; a successful decode always returns true.
            save();
            return( true );
        }
        catch( Exception e )
        {
            // A decode error returns false; if reading itself failed, the maps keep their earlier
            // contents.
            Server.logError(e);
            JournalLogger.logCritical(5, 24);
            return( false );
        }
    }

    /**
     * 1. when class does not implement JNDIManagerIf
     * no manager is set
     */
    @SuppressWarnings("unchecked")
	public static void setJNDIManager( String className )
    {
        ClassLoader contextLoader = null;
        try
        {
            // The provider class and the manager interface are both resolved through the server
            // class loader.
            Class c = ServerClassLoader.getCurrent().forName( className );
            Class dirMgr = ServerClassLoader.getCurrent().forName( gJNDIMgrName );
            contextLoader = Thread.currentThread().getContextClassLoader();
            // The thread's context loader is swapped to the server loader while the instance is
            // created and put back in the finally block.
            Thread.currentThread().setContextClassLoader( ServerClassLoader.getCurrent() );
            if( dirMgr.isAssignableFrom( c ) )
            {
                // Requires a public no-argument constructor; a class not assignable to the
                // interface leaves the field as it was.
                gJNDIManager = ( JNDIManagerIf )c.newInstance();
            }
        }
        catch( ClassNotFoundException e )
        {
            JournalLogger.logError(2, 24, className);
            return;
        }
        catch( InstantiationException e )
        {
        	JournalLogger.logError(3, 24, e.getMessage());
            return;
        }
        catch( IllegalAccessException e )
        {
        	JournalLogger.logError(3, 24, e.getMessage());
            return;
        }
        finally
        {
            if( contextLoader != null )
            {
                Thread.currentThread().setContextClassLoader( contextLoader );
            }
        }
    }

    public static Object getAlternateDirectory()
    {
        // Returns null when no directory manager is set.
        return ( gJNDIManager == null ? null : gJNDIManager.getDirContext() );
    }

    /**
     * Returns a Values object containing context environment properties used to connect to central directory.
     * @return Values map containing context environment properties
     */
    public static Values getConfiguration() {
        // Returns an empty Values when no directory manager is set.
        return ( gJNDIManager == null ? new Values() : gJNDIManager.getConfiguration() );
    }

    /**
     * Writes users and groups back to the users file.
     */
    public static boolean save()
    {
        try
        {
            XMLCoder coder = new XMLCoder( true );
            coder.setUseOIDs( true );
            // Writes five entries: the users and groups maps, the Everybody group, and the admin
            // and default users, which load() reads back by the same keys.
            Object[][] o = new Object[][] { { "users", ValuesUtil.getValues( users ) }, { "groups", ValuesUtil.getValues( groups ) },
                    { "allusers", allusers }, { "adminUser", adminUser }, { "defUser", defUser }, };
            coder.writeToFile( file, new Values( o ) );
            return true;
        }
        catch( Exception e )
        {
        	Server.logError(e);
            JournalLogger.logCritical(6, 24);
            return false;
        }
    }
    
    /**
     * Searches local and provider groups that get passed.  If Provider is passed
     * as NULL only local groups are searched.
     * @param   provider  ["local"], name of provider or a NULL
     * @param   searchString  string to search for.  Assumes "*"
     * @return Vector of groups.
     */
    public static Vector<IData> searchGroups(String provider, String searchString) 
    {
        Vector<IData> results = new Vector();

        // if provider is local or not given just search the local groups
        if( provider == null || "local".equals(provider) || provider.length() == 0) // local groups
        {
            // Compiled once before the loop; the result is a Pattern, or the trimmed string when
            // compiling fails.
            Object searchStr = getPattern(searchString);

            String name;
            // listGroups() also merges directory groups when a manager is set, so those names are
            // matched here too and labelled "local".
            Enumeration grps = UserManager.listGroups( );
            while( grps.hasMoreElements() )
            {
        		name = (String)grps.nextElement();
        		// A blank search string adds every group without matching.
        		if( searchString == null || searchString.trim().length() == 0)
        		{
        			results.add(makeIData("local", "local", 
            			UserManager.getMessage(UserManager.Group), name));
        		} 
        		else 
        		{
            		if( match(searchStr, name))
                		results.add(makeIData("local", "local", 
                        	UserManager.getMessage(UserManager.Group), name));
        		}
            }
        }
        else  // use the named provider for group names
        {
            // if search string wasn't passed ensure one isn't used
            if( searchString == null || searchString.length() == 0 || searchString.equals("*") )
                searchString = null;
            
            if( gJNDIManager != null )
            {
                // add "*" to the end of search string if it doesn't contain a wild card.
                if( ( gJNDIManager instanceof LDAPUserManagerV2 ) && searchString != null && searchString.indexOf('*') < 0 )
                    searchString += "*";
                
                // The provider's result is returned directly; without a manager, the empty vector
                // is returned.
                return gJNDIManager.searchGroups(searchString);
            }
        }
        
        return results;
    }
	private static Object getPattern(String searchString) 
    {
        // A null or blank string is returned as is; searchGroups lists every group in that case.
        if( searchString == null || searchString.trim().length() == 0 )
            return searchString;

        PatternCompiler compiler = new Perl5Compiler();
        
        try
        {
        	return compiler.compile(searchString.trim());
        }
        catch (Throwable t) 
        {
            // A string that is not a valid Perl5 regular expression, such as "[", is kept as plain
            // text for a prefix match.
            return searchString.trim();
        }
		
	}

	private static boolean match(Object searchString, String name) 
    {
    	// A compiled pattern may match anywhere in the name, so "adm" matches "sysadmins"; plain
    	// text must match at the start.
    	if (searchString instanceof Pattern)
    	{
        	Perl5Matcher matcher = new Perl5Matcher();
			return matcher.contains(name, (Pattern)searchString);
    	}
        else
        {
        	return (name.startsWith((String)searchString));
        }
	}

	
	public static IData makeIData(String dirId, String dirName, String type, String name)
	{
		// Builds the record that searchGroups returns, with keys dirId, dirName, type and name.
		IData data = IDataFactory.create();
		ValuesEmulator.put(data, "dirId", dirId);
		ValuesEmulator.put(data, "dirName", dirName);
		ValuesEmulator.put(data, "type", type);
		ValuesEmulator.put(data, "name", name);
		return data;
	}
	
	public static String[] getRoles() {
		String[] roles = null;
		// Stays null unless the CDS user manager is running.
		if(CDSUserManager.isRunning()) roles = CDSUserManager.getRoles();
		return roles;
	}
    
	/**
	 * Authenticates the user.
	 * 
	 * @param username user name.
	 * @param password password
	 * @return null if authentication failed 
	 * 		.user not known
	 * 		.invalid password
	 * Otherwise returns the    
	 * 		.authenticated user id.	
	 */
	public static String authenticateUser(String username, String password) {

		String id = null;

		// For a SAML artifact the password field holds the artifact, and the id comes from
		// resolving it; the log entries mask the artifact.
		if(SamlUtils.SAMLART_STRING.equals(username)) {
			if(password == null || password.length() == 0) return null;
			try {
				id = SamlUtils.getLoginName(password);
				JournalLogger.log(10, 12, 6, "********", id);
			} catch (Exception e) {
				// A failed resolution is logged as a warning and leaves id null.
				JournalLogger.logWarning(11, 12, "********", e.getLocalizedMessage());
			}
		} else {
			User user = getUser(username);
			// Unknown users fail at once; the branch below is chosen by the user's source.
			if(user == null) return null;
			// A source-1 user whose password check fails falls through to the final branch and is
			// tried against credential 1.
			if(user.getSource() == 1 && user.checkPassword(password)) {
				id = username;    // Local User
			} else if(user.getSource() == 4) {
				// A non-null result from the CDS manager counts as success.
				if(CDSUserManager.getInstance().authenticateUser(username, password) != null)
					id = username;  // CDS User
			} else {
				// Credential 1 is checked when present; a missing credential means failure.
				Credential cred = user.getCredentials().get(1);
				if(cred != null && cred.check(password)) id = username;// Ldap/AD
			}
		}
		return id;
	}
 
    /**
     * Adds the specified group to the specified IS ACL.
     * @param aclName the ACL name (example: "Administrators")
     * @param groupName the name of the group (example: "singleCertFieldGroup" )
     * @return boolean true if successful, false otherwise.
     */
    public static boolean addGroupToISAcl(String aclName, String groupName)
    {
    	boolean rtnFlag = false;
        // Blank arguments are logged and return false before any lookup.
        if ( aclName == null || aclName.length() == 0 )
        {
        	JournalLogger.logError(13,24,"aclName");
        	return rtnFlag;
        }
        if ( groupName == null || groupName.length() == 0 )
        {
        	JournalLogger.logError(13,24,"groupName");
        	return rtnFlag;
        }
        
        try
        {
        	
        	// A missing ACL or group is logged and returns false without changing anything.
        	ACLGroup aclgroup = ACLManager.getGroup(aclName);
        	if (aclgroup == null )
        	{
        		// ACL doesn't exist
        		JournalLogger.logError(14,24,groupName,aclName);
        		return rtnFlag;
        	}
        	// Resolved through getGroup, so slash-cutting and the directory fallback apply.
        	Group group = getGroup(groupName);
        	if ( group == null )
        	{
        		// Group doesn't exist
        		JournalLogger.logError(15,24,groupName,aclName);
        		return rtnFlag;
        	}
        	
        	
        	// check to see if the ACL already allows the specified group   	
        	if ( aclgroup.allows(group) )
        	{
        		JournalLogger.log(16,24,6,groupName,aclName);
        		rtnFlag = true;
        	}
        	else
        	{
        		aclgroup.addAllow(group);
        		// The ACL change is persisted at once, after the group is added.
        		ACLManager.save();
        		JournalLogger.logInfo(17,24,groupName,aclName);
        		rtnFlag = true;
        	}
         
        }
        catch ( Throwable t )
        {
        	// Any error, including one from saving, is logged and returns false.
        	JournalLogger.logError(18,24,new Object[] { groupName,aclName,t.getLocalizedMessage() });
        	Server.logError(t);
        	rtnFlag = false;
        }
    
    	return rtnFlag;
    }
}

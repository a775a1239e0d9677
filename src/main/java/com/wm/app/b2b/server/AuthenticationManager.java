package com.wm.app.b2b.server;

import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.wm.app.b2b.server.auth.BasicToken;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.UserNotFoundException;
import com.wm.app.b2b.server.auth.X509Token;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.security.auth.Module;
import com.wm.security.auth.ModuleFactory;
import com.wm.security.auth.Token;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Holds the static registry of authentication mechanisms and chooses between JAAS login and the
 * built-in user and certificate checks.
 */
public class AuthenticationManager {


	/**
	 * 
	 * We use this to keep track of different authentication mechanisms
	 * (e.g., "BASIC", "WSB-AUSH", etc)
	 * 
	 * This is just a single table that maps a mechanism to a factory for that mechanism.
	 */

	private static Hashtable<String, ModuleFactory> Factories;

    private static final String PRIMARY_FACTORY_NULL_MSG =  "Primary factory cannot be null";
    private static final String  SECONDARY_FACTORY_NULL_MSG =  "Secondary factory cannot be null";


	/**
	 * utility class to compose two mechanisms.  I.e., try primary authentication and fall back to secondary
	 * if primary authentication fails.
	 */

	static class GlueFactory implements ModuleFactory {

		ModuleFactory primary;
		ModuleFactory secondary;

		Module module;

		/**
		 * 
		 * @param primary Factory to try first
		 * @param secondary  Factory to fall back to
		 */

		public GlueFactory( ModuleFactory primary, ModuleFactory secondary ){
			this.primary = primary;
			this.secondary = secondary;
			init();
		}

		public ModuleFactory getPrimary(){
			return primary;
		}

		public void setPrimary( ModuleFactory fac ){
			primary = fac;
			init();
		}  
            
		public void setSecondary( ModuleFactory fac ){
			secondary = fac;
			init();
		}

		/**
		 * Runs on construction and on every setter so the shared module always reflects the
		 * current primary and secondary.
		 */
		protected void init(){
			// A nested glue primary is replaced by its own primary, so its secondary is dropped
			// and chains stay one level deep.
			if( primary instanceof GlueFactory ){
				primary = ((GlueFactory)primary).getPrimary();
			}
			// Primary must be non-null here because its module is asked for the mechanism before
			// GlueModule checks it. The glued module reports the primary's mechanism.
			module = new GlueModule( primary, secondary, primary.getInstance().getMechanism() );
		}

		public Module getInstance(){
			return module;
		}

	}


	/**
	 * The glue code
	 */

	static class GlueModule implements Module {

		ModuleFactory primary;
		ModuleFactory secondary;
		String  mechanism;

		public GlueModule( ModuleFactory primary, ModuleFactory secondary,
						 String mechanism ){
			if( primary == null ){
				throw new IllegalArgumentException(PRIMARY_FACTORY_NULL_MSG);
			}

			if( secondary == null ){
				throw new IllegalArgumentException(SECONDARY_FACTORY_NULL_MSG);
			}

			this.primary = primary;
			this.secondary = secondary;
			this.mechanism = mechanism;
		}

		public String getMechanism(){
			return mechanism;
		}

		/**
		 * A null id from the primary means failure and triggers the secondary. The secondary's
		 * result is returned as it is, null included. Exceptions from the primary propagate and do
		 * not fall back.
		 */
		public String processToken(Token token) {
			Module  mod;
			String  id;

			mod = primary.getInstance();
			id = mod.processToken(token);

			if( id == null ){
        // Try the secondary authentication scheme
				mod = secondary.getInstance();
				id = mod.processToken(token);
			}
			return id;
		}   
	}

	public static void init(){
		// A fresh table is created, so calling init() again discards every registered mechanism.
		Factories = new Hashtable<String, ModuleFactory>();
		useJAAS = Config.getBooleanProperty(USE_JAAS_DEFAULT, USE_JAAS_PROPERTY);
		if ( useJAAS ){
			// JAAS reads its login configuration from is_jaas.cnf in the server config directory.
			System.setProperty ("java.security.auth.login.config", Server.getConfDir().getAbsolutePath() + File.separator + "is_jaas.cnf");
			// Read from a JVM system property, not from the server Config.
			refreshJAASConfig = Boolean.getBoolean("watt.server.auth.jaas.refreshConfig");
		}
	}

	//APIs used to authenticate with username/password or X509 certificate
	public static User authenticate(ISCredentials userCreds, Session session, ProtocolState state) throws AccessException {
	  if(useJAAS) {
	    return authenticate_JAAS(userCreds, session, state);
	  }
	  Token token = null;
    // A certificate chain wins over a user name when both are present. With neither, null is
    // returned and no exception is thrown.
    if(userCreds.getX509CertChain() != null) {
      token = new X509Token( userCreds.getX509CertChain() );
    } else if(userCreds.getUserName() != null) {
      token = new BasicToken( userCreds.getUserName(), new String(userCreds.getPassword()) );
    }
    if(token != null) {
      return processToken_native(token);
    }
    return null;   
	}
	
	public static boolean refreshConfig(){
	  if(refreshJAASConfig) {
	    Configuration.getConfiguration().refresh();
	    return true;
	  }
	  return false;
	}
	 
	
	/**
	 * Throws INVALID_CREDENTIALS when login yields no user. Throws UserNotFoundException for an
	 * unknown user and ACCESS_DENY for a disabled one.
	 */
	private static User authenticate_JAAS(ISCredentials credentials, Session session, ProtocolState s) throws AccessException {

		String userId = null;
		ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
    // The server class loader is in effect only while the LoginContext is built. The finally block
    // restores the caller's loader before login() runs, unless that loader was null.
    Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());

    SagCallbackHandler handler = new SagCallbackHandler(credentials);
		Subject subject = new Subject();		
		LoginContext lc = null;
		try {
		  // Refreshing first lets an edited is_jaas.cnf apply to this login when the refresh flag
		  // is on.
		  refreshConfig();
      lc = new LoginContext(AuthenticationManager.getCurrentContext(), subject, handler);
    }catch(Throwable t){
      JournalLogger.logError(14, 12, t.getLocalizedMessage());
      Server.logError(t);
      throw new AccessException(t);
    }finally {
      //restore the earlier class loader
      if(currentLoader != null)
        Thread.currentThread().setContextClassLoader(currentLoader);
    }
			try{
				lc.login();
				subject = lc.getSubject();
				// The subject goes on the caller's session, or on the current invoke session when
				// none was passed.
				if(session == null) {
					session = InvokeState.getCurrentSession();
				}
				if (session != null) {
						session.setJaasSubject(subject);
				}
				// The user id is read before logout.
				userId = getUserFromSubject(subject);
				lc.logout();
			}catch(LoginException le){
				if(credentials != null && credentials.getUserName() != null) {
					JournalLogger.log (12, 12, 6, credentials.getUserName(), le.getLocalizedMessage());
					userId = null;
				}
			}catch(Throwable t){
				JournalLogger.log (12, 12, 6, credentials.getUserName(), t.getLocalizedMessage());
				if(JournalLogger.isLogEnabled(12, 9)){
				    Server.logError(t);
				}
				userId = null;
			}

		if(userId == null) {
		      //Access exception resource bundle
		      throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
		}
		
		User u = UserManager.getUser(userId);
    if (u != null && u.isEnabled()) {
			JournalLogger.log (9, 12, 6, u.getSourceName());
      return u;
    }
    
    // Reached only on failure, so the rejected name is recorded on the protocol state for the
    // caller.
    if(s != null) {
			s.setUserName(userId);
    }
    
    if(u == null) {
         //Access exception resource bundle
    	JournalLogger.logCritical(22, 12, userId);
        throw new UserNotFoundException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
    }

    throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
	}

  public static String getUserFromSubject(Subject subject){
    String userId = null;
    if(subject == null){
        return userId;
    }
    // Only the first SAG user principal counts, and a subject without one gives null.
    SagUserPrincipal[] pss = SINUtils.getSagUserPrincipals(subject);
    if ((pss != null) && (pss.length > 0)) {
        userId = pss[0].getQualifiedName();
    }
    return userId;
  }
  
  public static Subject createJaasSubject(User user){
      Subject subject = null;
      if(user != null){
          subject = new Subject();
          SagUserPrincipal userPrincipal = new SagUserPrincipal();
          // Marked authenticated without any login, so use it only for a user already verified.
          userPrincipal.setAuthenticated(true);
          userPrincipal.setName(user.getName());
          subject.getPrincipals().add(userPrincipal);
      }
      return subject;
  }
	
	/**
	 * To get a boolean value if JAAS is enabled or not for the IS.
	 */
	public static boolean isJaasEnabled(){
	  return useJAAS;
	}
		
	/**
	 * To set the boolean value to enable/disable the JAAS reconfiguration
	 */
	public static void setRefreshJAASConfig(boolean refreshJAASConfig) {
		AuthenticationManager.refreshJAASConfig = refreshJAASConfig;
	}

	/**
	 * Used to determine whether PAM authentication is in use.
	 * 
	 * @return <code>true</code> if we are or if we want to use PAM authentication;
	 * <code>false</code> otherwise.
	 */
	public static boolean isPAMused() {
		return isPAMused;
	}
	
	/**
	 * Set to <code>true</code> is we are switching to PAM authentication in this IS (e.g. because we register
	 * a custom authentication mechanism for PAM plugin)
	 */
	public static void setPAMused(boolean isPAMused) {
		AuthenticationManager.isPAMused = isPAMused;
	}
	
	//APIs used in processtoken_native to authenticate the tokens
	private static User processToken_native( Token token ) throws AccessException {
		String userId = null;
		if (token instanceof BasicToken) {
			//handle BasicToken only if token contains a name
			BasicToken bt = (BasicToken)token;
			String name = bt.getName();
			if (name == null) {
				return null;
			}
			userId = UserManager.authenticateUser(name, bt.getPassword());
		}
		else if (token instanceof X509Token) {
			//handle X509Token only if token contains a cert chain mapped to a user
			X509Token xt = (X509Token)token;
			X509Certificate[] chain = xt.getCertificateChain();
			if (chain != null && chain.length > 0) {
			  // Only the first certificate of the chain is looked up in the certificate mappings.
			  User user = CertificateManager.getMapping(chain[0]);
			  if (user != null) {
			    userId = user.getName();
			  }
			}
		}

		if (userId == null) {
			throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
		}
		
		User u = UserManager.getUser(userId);
    // Missing and disabled users both get ACCESS_DENY here, unlike the JAAS path.
    if (u != null && u.isEnabled()) {
    		JournalLogger.log (2, 12, 9, u.getName());
      return u;
    }
    
    throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
	}




	public static String getCurrentContext() {
		return currentContext;
	}

	public static void setCurrentContext(String currentContext) {
		AuthenticationManager.currentContext = currentContext;
	}



  /**
   * Authenticates a token, through JAAS if it is enabled.
   * @param token
   * @return the authenticated user, or <code>null</code> for an X509 token without certificates
   * @throws AccessException 
   */
  public static User processToken(Token token) throws AccessException{
    if(useJAAS) {
      ISCredentials credentials = new ISCredentials();
      // Other token types reach JAAS with empty credentials. A null password leaves the password
      // unset.
      if (token instanceof BasicToken) {
        credentials.setUserName(((BasicToken)token).getName());
        if(((BasicToken)token).getPassword() != null) {
          credentials.setPassword(((BasicToken)token).getPassword().toCharArray());
        }
      } else if (token instanceof X509Token) {
        X509Certificate[] certs = ((X509Token)token).getCertificateChain();
        if(certs == null || certs.length == 0) {
          return null;
        }
        credentials.setX509CertChain(certs);
      }
      // The protocol state is null, so no user name is recorded on failure.
      return authenticate_JAAS(credentials,InvokeState.getCurrentSession(), null);
    }
    return processToken_native(token);
  }
	
	/**
	 * Register a particular authentication mechanism, with a factory.
	 * 
	 * @param mechanism The mechanism this factory supports.  Examples are BASIC, or WSS-AUSH
	 * @param factory The ModuleFactory that produces modules that use this mechanism.
	 */

	public static void registerMechanism( String mechanism, ModuleFactory factory ){
		if( mechanism == null || factory == null ){
			return;
		}

		// Replaces any factory already registered for the mechanism. Any registration switches on
		// PAM mode, and unregistering never switches it off.
		Factories.put( mechanism, factory );
        setPAMused(true);

	}

	/**
	 * Unregister an authentication mechanism.  If there are were two mechanisms registered,
	 * unregister one, and put the other one back.
	 * 
	 * @param mechanism The mechanism to unregister
	 */

	public static void unregisterMechanism( String mechanism ){
		unregisterMechanism( mechanism, false );
	}

	/**
	 * Unregister an authentication mechanism.  
	 * 
	 * @param mechanism The mechanism to unregister
	 * 
	 * @param force If <code>true</code>, then remove the factory and don't put it back.   If 
	 * <code>false</code>, then unregister one factory, and put the original one back.
	 */

	public static void unregisterMechanism( String mechanism, boolean force ){
		if( mechanism == null ){
			return;
		}
		ModuleFactory fac = Factories.remove( mechanism );
		if( fac == null ){
			// Wasn't there anyway
			return;
		}

		// A glued entry always goes back to its primary, whatever force is.
		if( fac instanceof GlueFactory ){
			// Pull out primary, put it back
			GlueFactory  gf = (GlueFactory)fac;
			Factories.put( mechanism, gf.getPrimary() );
		} else {
			// Just something we registered, fine, get rid of it
			if( force == false ){
				// Put it back
				Factories.put( mechanism, fac );
			}
		}
	}


	/**
	 * Return an instance of an authentication module that authenticates users
	 * using a particular mechanism.
	 * 
	 * @param mechanism Mechanism of authentication, such as BASIC, or WSS-AUSH
	 */

	public static Module getAuthenticationModule( String mechanism ){
		// Returns null for a null or unregistered mechanism.
		if( mechanism == null ){
			return null;
		}

		Module  module;
		module = null;

		ModuleFactory factory = Factories.get(mechanism);
		if( factory != null ){
			module = factory.getInstance();
		}
		return module;
	}

	public final static String   USE_JAAS_PROPERTY = "watt.server.security.useJAAS";
	public final static boolean  USE_JAAS_DEFAULT = true;

	public static final String   IS_TRANSPORT_LOGIN_CONTEXT = "IS_Transport";//$NON-NLS-1$
	public static final String   IS_MSG_LOGIN_CONTEXT = "WSS_Message_IS"; //$NON-NLS-1$

	private static boolean  useJAAS = true;
	private static boolean  refreshJAASConfig = false;

	private static boolean  isPAMused = false; // To determine if we are in the PAM authentication mode or not

      private static String  currentContext = IS_TRANSPORT_LOGIN_CONTEXT;

	// runs after the field initializers above so init() is not overwritten
	static {
		init();
	}
}

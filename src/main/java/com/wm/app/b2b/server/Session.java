package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.g11n.util.JavaLocale;
import com.wm.g11n.util.iContext;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import iaik.security.ssl.SSLSocket;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * The Session class holds the shared values of a session that is being
 * serviced by the IS Server, together with its user, timing and locale
 * information.
 *
 * <p>
 * You can provide a user for the session to enable users with sufficient
 * privileges to invoke services with a security context that is equivalent
 * to a specific user. 
 *
 * @see User
 * @see UserManager
 */
public class Session extends Values implements Cloneable {

    public static final String  STATEFUL_SESSIONS_CURRENT = "connStatefulSessionsCurrent";
    public static final String  STATEFUL_SESSIONS_PEAK    = "connStatefulSessionsPeak";
    public static final String  STATEFUL_SESSIONS_LIMIT   = "connStatefulSessionsLimit";

    static final long serialVersionUID=1L;

    public static final int FATE_NO_SESSION   = -1;
    public static final int FATE_NEW_NO_SID   =  0;
    public static final int FATE_NEW_BAD_SID  = 10;
    public static final int FATE_EXISTING     = 20;
    public static final int FATE_RESTORED     = 30;
    public static final String ENVELOPE_LOCALE_KEY = "locale";


    String     presentedName;     // name the client provided when session was starting
    /**
     * The public name assigned to the session.
     */
    String    name;
    /**
     * The id of the session.
     */
    String    ssnid;
    /**
     * The time the session started.
     */
    Date      start;
    /**
     * The user for the session. Defaults to the user who is
     * starting the session, but can be modified to some other user.
     */
    User      user;
    /**
     * The time the session was last used.
     */
    long      lastCall;
    /**
     * The timeout of the session in seconds.
     */
    long      timeout;
    /*
     * The time the session's data needs to be checked against the Cluster Server.
     */
    long      clusterUpdate;
    /**
     * How many times the session has been entered.
     */
    int       calls;
    /**
     * Version of the session, used to compare session states.
     */
     int          _version;

  /** 
   * upon termination of the session, find out if this is
   * the first time the session was used (to flag bad session id attempts
   * and > 1 uses (normal session use)
   */
  boolean firstTimeUsed = true;

    /** whether the server runs in a cluster, in which case modified
     *    sessions are stored in the cluster server.
     */
     boolean      clusterAware = ClusterManager.isClusterAware();

    /**
     *  the authentication being used by an SSL client
     */
    String     clientAuth;

    /** SSL socket
    */
    Socket     socket;

  /**
   * the input/output context.
   * @see #getLocale
   */
    iContext ic;

    /** keeps track of whether the last authentication attempt failed.
     */
    boolean      lastAuthFailed = false;

    Subject jaasSubject;
    public static Locale locale = null;
    
    /** indicates that the session originated from a reverse invoke
     */
    boolean   fromReverseInvoke = false;
    
    /** 
     * Indicates that the session is stateful
     */
    boolean isStateful = false;

    /**
     * indicates diagnostic
     */
    boolean isDiagnostic = false;

    /**
     * set when the session's contents change
     */
    public boolean gDirty;
    
    static{
      Properties p=System.getProperties();
      if(p.getProperty("watt.server.defaultLanguage")!=null){
        locale=new Locale(p.getProperty("watt.server.defaultLanguage", "en"), p.getProperty("watt.server.defaultCountry", "US"));
      }
    }

    /**
     * Create an anonymous session.
     */
    public Session(String name) {
      this(null, (long)0, name);
    }

    /**
     * Create a session with the specified name and timeout for the user.
     * @param name  the public name of the session
     * @param timeout  the time in seconds from last use of the session on which
     * the session is terminated.
     */

    public Session(String ssnid, long timeout, String name, Socket socket,
		   String clientAuth) {
        user        = InvokeState.getCurrentUser();
        this.ssnid  = ssnid;
        this.timeout= timeout;
        this.name   = name;
        this.socket = socket;
        this.clientAuth=clientAuth;
        Date now    = new Date();
        this.start  = now;
        this.lastCall = now.getTime();
        this.calls    = 0;
        if(locale!=null){
          ic=new iContext(locale);
        }else{
          ic=new iContext();
        }
        this.gRestored=false;
        this.gKeepSession=false;
        this.gAllowRedir=2;
        // keep track of session versions (modifications), default
        // to zero 
        this._version               = 0; 
        if (clusterAware) {
          setNextClusterUpdate();
        }
        // A new session is dirty from the start, so its first save in a cluster stores it.
        setModified();  // support for a new session counts as a modification
    }

    public Session(String ssnid, long timeout, String name) {
      this(ssnid, timeout, name, null, null);
    }

    public Locale getLocale() {
      return ic.getJavaLocale(true);
    }

    private void setNextClusterUpdate() {
      long clusterTimeoutMillis =
	60*1000*Long.getLong("watt.server.cluster.SessTimeout",60).longValue();
      long localTimeoutMillis = 60*1000*Long.getLong("watt.server.clientTimeout",10).longValue();
      long delta;
      
      // The cluster check is timed to fall before the local timeout. With defaults 60 and 10
      // minutes, delta is 50 minutes; with a cluster timeout of 5 minutes not above the local 10,
      // delta is 4 minutes; anything at or under 1 minute gives 1 minute.
      if (clusterTimeoutMillis > localTimeoutMillis) {
	delta = clusterTimeoutMillis - localTimeoutMillis;
      }
      else if (clusterTimeoutMillis > 60*1000) {
	delta = clusterTimeoutMillis-60*1000;
      }
      else {
	delta = 60*1000;
      }
      clusterUpdate =  (System.currentTimeMillis()+delta);
    }

    public void  setLocale(Locale l) {      
      iContext tmp = JavaLocale.toIContext(l);
      if (!this.ic.matches(tmp)) {
        this.gDirty=true;
        this.ic=tmp;
      }
    }

    /**
     * get the iContext ();
     */
     
     public iContext getIContext() {
       return ic;
     }
     
     public void setIContext(iContext change) {
       // A null context becomes a default one, so getLocale and toString never hit a null ic. This
       // setter does not mark the session dirty.
       if(change==null) {
         ic=new iContext();
       } else {
         ic=change;
       }
     }
     
    public void setIContext(String lang) {      
      iContext tmp = new iContext(lang);
      if (!tmp.matches(this.ic)) {
        this.gDirty=true;
      }
      // The new context is always assigned, but the session is marked dirty only when the language
      // differs.
      this.ic=tmp;
    }


    /**
     * Get the public name of the session.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the ID of the session.
     */
    public String getSessionID() {
        return ssnid;
    }

    /**
     * Get the age of the session.
     */
    public long getAge() {
        return (System.currentTimeMillis()-start.getTime());
    }

    /**
     * Get the start time of the session.
     */
    public Date getStart() {
        return start;
    }

  /**
   * Set the start time of the session.
   *
   * @param val new value for the start time
   */
    public void setStart(Date val) {
      start = val;
    }

    /**
     * Get the user for the session.
     */
    public User getUser() {
        return user;
    }

    /**
     * Set the user for the session. This changes the user from the 
     * user who started the session to the user who is provided.
     * @param user the user to set the session to. A user of null clears
     * the current user.
     */
    public void setUser(User user) {
      // The user is replaced only when none is set or the names differ, ignoring case. If a user
      // is already set, passing null leaves it unchanged.
      if ((this.user == null) ||
          ((user != null) &&
            !user.getName().equalsIgnoreCase(this.user.getName()))) {
        this.user = user;
        this.gDirty = true;
      }
    }
    
    /**
     * Get the time at which the session was last used.
     */
    public long getLast() {
        return lastCall;
    }
  
  /**
   * Set the time at which the session was last used.
   * 
   * @param val the new time value
   */
  public void setLast(long val) {
    if (val != lastCall) {
      lastCall = val;
    }
  }
    

    /**
     * Get the timeout for the session in seconds at which the session expires.
     */
    public long getTimeout() {
        return timeout;
    }

  /**
   * Set the timeout for the session in seconds at which the session expires.
   * 
   * The gDirty data member is set true if the new tmout value is different than the
   * session's current timeout value.
   * @param tmout  the time in seconds from last use of the session on which
   * the session is terminated.
   */
    public void setTimeout(long tmout) {
        if (tmout != timeout) {
            gDirty = true;
        }
        timeout = tmout;
    }
    


    /**
     * Get the number of times the session has been invoked.
     */
    public int getCalls() {
        return calls;
    }

  /**
   * Set the number of times the session has been invoked.
   * 
   * @param val the new number of invocations
   */
  public void setCalls(int val) {
    if (calls != val) {
      calls = val;
    }
  }

    /**
     * Return the stateful property of the session.
     */
    public boolean isStateful() {
        return isStateful;
    }

    /**
     * return if this session is for a diagnostic service
     */
    public boolean isDiagnostic() {
                return isDiagnostic;
    }
  
    /**
     * Set the stateful property of the session.
     */
    public void setStateful(boolean stateful) {
        isStateful = stateful;
    }

    /**
     * set if this session is for a diagnostic service
     */
    public void setDiagnostic(boolean diagnostic) {
      isDiagnostic = diagnostic;
    }

  /**
   * update the session
   *
   * <p>Updates the number of times an invoke was made on the
   * session and updates the last used time.
   */
    public void  update() {
      calls++;
      long now = System.currentTimeMillis();
      lastCall = now;
      // Once the cluster update time has passed, a session is marked modified even with unchanged
      // contents, so the next save refreshes it in the cluster server.
      if (clusterAware && now > clusterUpdate) {
	setModified();
      }
    }

  /**
   * Return a clone of the session.
   *
   * <p>Reference fields contained inside of session will be
   * cloned if they know how to.
   */
    public synchronized Object clone() {
        // The copy starts from the name-only constructor, so flags such as gSessionFate,
        // gKeepSession, socket, clientAuth and _version keep that constructor's defaults and are
        // not copied.
        Session copy = new Session(this.name);
        Enumeration e = keys();
        String      k;
        Object      o;

        while (e.hasMoreElements()) {
            k = (String)e.nextElement();
            o = get(k);

            // Nested Session and Values entries are cloned; all other entries are shared by
            // reference with the original.
            if (o instanceof Session) {
                copy.put(k, ((Session)o).clone());
            } else {
                if (o instanceof Values) {
                    copy.put(k, ((Values)o).clone());
                } else {
                    copy.put(k, o);
                }
            }
        }

        copy.ssnid   = this.ssnid;
        copy.start   = this.start;
        copy.user    = this.user;
        copy.lastCall= this.lastCall;
        copy.timeout = this.timeout;
        copy.calls   = this.calls;
    copy.ic      = this.ic;
    copy.jaasSubject = this.jaasSubject;
        return copy;
    }


    boolean gKeepSession;


  /**
   * check to see if session is flagged to keep
   */
  
    public final boolean isKeepSession() {
      return gKeepSession;
    }
        
  /**
   * set keep session flag 
   */
    public final void setKeepSession() {
      gKeepSession=true;
    }
   
  /**
   * check if session was created new with the current invoke
   */
    public final boolean isNewSession() {
      // The fate codes overlap in meaning: FATE_NEW_BAD_SID is both new and a bad id, and
      // FATE_RESTORED also counts as a bad id.
      return (gSessionFate == FATE_NEW_NO_SID || gSessionFate == FATE_NEW_BAD_SID);
    } 
   
  /**
   * check to see if user presented an invalid session id
   */
    public final boolean badSidPresented() {
      return (gSessionFate == FATE_NEW_BAD_SID || gSessionFate == FATE_RESTORED);
    } 

  /**
   * check to see if session was restored from hub or another IS
   */
    public final boolean isRestoredSession() {
      return gSessionFate == FATE_RESTORED;
    } 
    
    int gSessionFate;
    
    /**
     * return session fate
     */
    public int getSessionFate() {
      return gSessionFate;
    }

    /**
     * set session fate
     */
    public void setSessionFate(int fate) {
      gSessionFate = fate;
    }


    public String toString() {
        try {
            // Any failure while building the text gives null instead of an exception.
            String buff = "Name: "      + this.name       + " " +
                          "ID: "        + this.ssnid      + " " +
                          "Date: "      + this.start      + " " +
                          "User: "      + ((this.user !=null)? this.user.toString() 
                                                             : "<none>")    + " " +
                          "lastCall: "  + this.lastCall   + " " +
                          "timeout: "   + this.timeout    + " " +
                          "Calls: "     + this.calls      + " " +
                          "iContext(Locale): " + this.ic.getRfc3066() + "" +
                          "Values: "    + super.toString()+ " " +
                          "Session fate: " + getSessionFate();

            return buff;
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized Object put(Object value) {
      this.gDirty = true;
      return super.put(value);
    }
    
    public synchronized Object put(String k, Object value) {
      this.gDirty = true;
      return super.put(k, value);
    }

    // Stores a value without marking the session as modified
    public synchronized Object putClean(String k, Object value) {
      return super.put(k, value);
    }

    public Object put(String key, int value) {
      this.gDirty = true;
      return super.put(key, value);
    }

    public Object put(String key, long value) {
      this.gDirty = true;
      return super.put(key, value);
    }

    public synchronized Object remove(String key) {
      this.gDirty = true;
      return super.remove(key);
    }

    public synchronized void renameKey(String oldKey, String newKey) {
        this.gDirty = true;
    super.renameKey(oldKey, newKey);
    }

    public Values copyFrom(Values v) {
    this.gDirty = true;
        return super.copyFrom(v);
    }

    public Values copyFrom(Hashtable v) {
    this.gDirty = true;
        return super.copyFrom(v);
    }

    protected void requestReauthentication() throws IOException {
        if (fromReverseInvoke)
      return;

  boolean closeSocket = false;

    if (socket != null) {
      if (socket instanceof SSLSocket) {
                    // Only SSL sockets count. "require" always closes the socket; "request" closes
                    // it only when the session user is not the default user.
                    if ("require".equals(clientAuth)) {
                        closeSocket = true;
                    } else {
                        if ("request".equals(clientAuth)) {
                            if (UserManager.getDefaultUser() != getUser())
                              closeSocket = true;
                        }
                    }
                }
            }
    if (closeSocket) {
      InvokeState state = InvokeState.getCurrentState();

      if (state != null) {
        state.setCloseSocket(true);
      }  
    }
  }


  
  /**
   * clear the modified flag for this session
   */
  
    public synchronized void clearModified() {
      this.gDirty=false;
    }
    
  /**
   * check if session is modified
   */
  
  public synchronized boolean isModified() {
    return this.gDirty;
  }

  /**
   * flag session as modified
   */
  
  public synchronized void setModified() {
    this.gDirty=true;
  }

  /**
   * saves the session, if it is modified, to the cluster server
   */
  public synchronized void save() {
    // Saving does nothing unless the server is cluster aware and the session is dirty; the dirty
    // flag is cleared only after saveContext returns.
    if (clusterAware) {
      if (isModified()) {
	StateManager.saveContext(this);
	setNextClusterUpdate();
	clearModified();
      }
    }
  }

  /**
   * return true if the session is more current than the 
   * given session
   *
   * <p>Use to synchronize session states
   */
  
  public boolean isMoreCurrent(Session oldsession) {
    // The comparison is strict, so equal versions are not more current.
    return (this._version > oldsession.getVersion());
  }

  /**
   * get the version of the session
   *
   * <p>Use to synchronize session states
   */
  
  public int getVersion() {
    return this._version;
  }

  /**
   * set the version of the session
   *
   * <p>Use to synchronize session states
   */
  
  public void setVersion(int vers) {
    this._version = vers;
  }

  /**
   * bump the version of the session
   *
   * <p>Use to synchronize session states
   */
  
  public synchronized void incrVersion() {
    this._version++; 
  }
 
  boolean gRestored;
    public boolean  getRestored() {
      return gRestored;
    }
    public void setRestored(boolean bNewVal) {
      gRestored = bNewVal;
    }
  
  private int gAllowRedir;
    public int getAllowRedir() {
      return gAllowRedir;
    }
    public void setAllowRedir(int level) {
      gAllowRedir = level;
      if (level == 1) {
        // Level 1 clears the $CMSTICKY entry without marking the session dirty; the boolean setter
        // maps true to 2 and false to 0.
        this.putClean("$CMSTICKY", null);
      }
    }
    public void setAllowRedir(boolean allow) {
      gAllowRedir = allow ? 2 : 0;
    }
  

    public boolean  usingSSL () {
      return (socket instanceof SSLSocket);
    }

    
    public void  setLastAuthFailed (boolean flag)
    {
  lastAuthFailed = flag;
    }

    public boolean  lastAuthFailed ()
    {
  return (lastAuthFailed);
    }

    public void setJaasSubject(Subject subject) {
      this.jaasSubject=subject;
    }

    public Subject getJaasSubject() {
      // The subject is built lazily from the user on first request and cached, so a later user
      // change does not rebuild it.
      if(jaasSubject==null && getUser()!=null) {
        jaasSubject=AuthenticationManager.createJaasSubject(getUser());
      }
      return jaasSubject;
    }

    public Values invoke(
	User user, 
	NSName svcName, 
	Values in) throws Exception
    {
      SessionInvoke t = new SessionInvoke(this,user,svcName,in);
      // The lock is taken before the task is scheduled, and wait releases it, so the task's notify
      // cannot come before this thread is waiting.
      synchronized (t) {
        ThreadManager.runTarget(t);
  	try {
  	  t.wait();
  	}
  	catch ( Exception e ) {
  	  Server.logError(e);
  	}
      }
      if (t.error != null)
  	throw t.error;
      return t.out;
    }

  /**
   * stores state of 'first-time-used'
   */  
  public void setFirstTimeUsed(boolean ftu) {
    this.firstTimeUsed = ftu;
  }

  /**
   * returns state of 'first-time-used'
   */  
  public boolean isFirstTimeUsed() {
    return firstTimeUsed;
  }

  /**
   * returns true if the session originated from a reverse invoke
   */
  public boolean isFromReverseInvoke ()
  {
    return fromReverseInvoke;
  }

  /**
   * sets the fromReverseInvoke flag to indicate if the
   * session originated from a reverse invoke
   */
  public void setFromReverseInvoke (boolean flag)
  {
    fromReverseInvoke = flag;
  }
}

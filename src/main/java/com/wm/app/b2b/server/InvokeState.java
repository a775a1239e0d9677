package com.wm.app.b2b.server;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.data.FixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.g11n.util.iContext;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import javax.security.auth.Subject;

/**
 * An invoke state object contains all the miscellaneous information
 * in a running thread to describe a user invoking a service such as
 * the current session object (for multi-threaded servers) and the
 * current service object.  In a multi-threaded server, each thread has a
 * working InvokeState object.  To retrieve it, use
 * InvokeState.getCurrentState().
 *
 */
public class InvokeState extends FixedData {

    static final boolean debug = false;

    // whether the SOAP service runs stateless
    private boolean statelessStatus = false;

    // whether the doc handler runs stateless
    private boolean docHandlerStatelessStatus = false;

    // whether to close the client socket connection; false by default
    private boolean closeSocket = false;

    private boolean cleanUpMTOMCachedFiles = true;

    static final int bitUser		= 1;
    static final int bitSession		= 2;
    static final int bitService		= 4;
    static final int bitInput		= 8;
    static final int bitCertificate	= 16;
    static final int bitContentInfo	= 32;
    static final int bitSocket		= 64;
    static final int bitAudit		= 128;
    static final int bitException		= 256;

    /**
     * A state can invoke only when user, session, service and input have all been set since the
     * last clear(). Content info, socket, audit and exception bits do not count toward this.
     */
    static final int invokeBits =
	bitUser | bitSession | bitService | bitInput;

    private int bits;

    /**
     * Each field index comes from nextID() in declaration order and must line up row for row with
     * InvokeState_schema(). Reordering either one maps getters onto the wrong slot.
     */
    int USER = nextID();      /* User */
    int AGENT = nextID();     /* String */
    int SESSION = nextID();   /* Session */
    int SERVICE = nextID();   /* NSService */
    int PIPELINE = nextID();  /* IData */
    int CONTENT_INFO = nextID(); /* ContentInfo */
    int PROTOCOL_INFO = nextID(); /* ProtocolInfoIf */
    int AUDIT_EVENTS = nextID(); /* Boolean */
    int EXCEPTION_EVENTS = nextID(); /* Boolean */
    int AUDIT_RUNTIME = nextID(); /* IAuditRuntime */

    private Hashtable gPrivateDataStorage;
    
    private String gListenerKey = null; // Listener Key string

    private iContext giContext = new iContext();

    // these constants are used to identify the "protocol" on which a particular request came in
    public static final int PROTOCOL_UNKNOWN = 0;

    public static final int PROTOCOL_HTTP =   1;
    public static final int PROTOCOL_HTTPS =  2;
    public static final int PROTOCOL_SOAP =   3;
    public static final int PROTOCOL_FTP =    4;
    public static final int PROTOCOL_EMAIL =  5;
    public static final int PROTOCOL_BROKERXPORT =  6;

    
    public static final int NUM_KNOWN_PROTOCOLS = 6;

    // string identifiers for the protocols
    static final String PROTOCOL_HTTP_STR =   "http";
    static final String PROTOCOL_HTTPS_STR =  "https";
    static final String PROTOCOL_SOAP_STR =   "soap";
    static final String PROTOCOL_FTP_STR =    "ftp";
    static final String PROTOCOL_EMAIL_STR =  "email";

    public static final int XMLFORMAT_NODE =  0;
    public static final int XMLFORMAT_STREAM = 1;
    public static final int XMLFORMAT_BYTES = 2;

    protected int gXmlFormat = XMLFORMAT_NODE; // Node (= 0) by default 

    public static InvokeState create() {
        return new InvokeState();
    }

    /**
     * Row order must match the ID fields above. auditEvents and exceptionEvents default to true,
     * which keeps their getters from unboxing null on a fresh state.
     */
    public static Object[][] InvokeState_schema() {
	return new Object[][] {
	    { "user", null },
	    { "agent", null },
	    { "session", null },
	    { "service", null },
	    { "pipeline", null },
	    { "contentInfo", null },
	    { "protocolInfo", null },
	    { "auditEvents", new Boolean(true) },
            { "exceptionEvents", new Boolean(true) },
            { "auditruntime", null }
	};
    }

    private static ThreadLocal ThreadInvokeState = new ThreadLocal();

    private Stack callStack; /* Holds a stack of NSService objects */

    public InvokeState() {
	super(InvokeState_schema());
        callStack = new Stack();
        // Registers this new object as the calling thread's fallback invoke state. getCurrentState
        // returns it on any thread that is not a ServerThread, so constructing an InvokeState
        // changes what that thread sees.
        ThreadInvokeState.set(this);

	// A fresh state starts with access checks on. clear() sets this back to true so a reused state
	// never carries over a disabled check.
	accessCheckRequired = true;
    }
    
    protected InvokeState(Object[][] sc_schema) {
	// Subclasses extend the base schema with their own fields. This constructor neither creates
	// the call stack nor registers the thread-local, so callStack stays null here unless the
	// subclass sets it.
	super(merge(InvokeState_schema(), sc_schema));
    }

	/**
	* Returns a copy of this <code>InvokeState</code> object with its own call stack
	* and copies of the incoming envelope, envelope data and audit runtime.
	*   
	* @return A copy of this <code>InvokeState</code> object. 
	*
	* @see com.wm.data.IData
	* @see com.wm.data.IDataUtil
	*/	
    public Object clone() {
        // The shallow copy shares mutable members with the source. The following steps give the
        // copy its own call stack, envelope and audit runtime so the two threads do not interfere.
        InvokeState invokestate = (InvokeState)super.clone();
	invokestate.setUser(getUser());
	// must make sure that the call stack is also per-thread
	invokestate.callStack = new Stack();
	IData incomingenvelope = getIncomingMsgEnvelope(); 
	
	if(incomingenvelope != null){
		IData clone = IDataUtil.clone(incomingenvelope);
		invokestate.setIncomingMsgEnvelope(clone);
	}	
	if(envelope_data != null){
		invokestate.envelope_data = new EnvelopeData(envelope_data);
	}
	// The audit runtime is read from the copy, which after the shallow clone holds the same
	// runtime as the source. It is then replaced with its own clone.
	IAuditRuntime auditRuntime = invokestate.getAuditRuntime();
	if(auditRuntime != null){
	    invokestate.setAuditRuntime((IAuditRuntime)auditRuntime.clone());        
	}
        return invokestate;
    }

    // retry settings used when a service fails
    int retryCount = 0;
    long retryDelay = 0;
    boolean fromTrigger = false;
    boolean disableRetry = false;

    public int getRetryCount() { return retryCount; }
    public long getRetryDelay() { return retryDelay; }
    public boolean isFromTrigger() { return fromTrigger; }
    public boolean shouldDisableRetry() { return disableRetry; }

    /**
     * Throws NullPointerException if the slot was cleared to null, because the value is unboxed
     * without a check.
     */
    public boolean getExceptionEvents() {
            Boolean b = (Boolean)get(EXCEPTION_EVENTS);
            return b.booleanValue();
    }
    public IAuditRuntime getAuditRuntime() { return (IAuditRuntime)get(AUDIT_RUNTIME);}
    public boolean getAuditEvents() {
            Boolean b = (Boolean)get(AUDIT_EVENTS);
            return b.booleanValue();
    }
    
    public User getUser() { return (User)get(USER); }
    public String getUserAgent() { return (String)get(AGENT); }

    public Session getSession() { return (Session)get(SESSION); }
    public NSService getService() { return (NSService)get(SERVICE); }

    public Values getInput() { return Values.use(getPipeline()); }
    public IData getPipeline() {	
        return (IData)get(PIPELINE); 
    }

    public String getContentType() {
	ContentInfo ci = getContentInfo();
	if (ci == null) return null;
	return ci.getContentType();
    }
    protected Object keyAndChain;
    public Object getKeyAndChain() { return keyAndChain;}
    public ContentInfo getContentInfo() { return (ContentInfo)get(CONTENT_INFO); }

    public String getContentEncoding() {
	ContentInfo ci = getContentInfo();
	if (ci == null) return null;
	return ci.getContentEncoding();
    }

    private Socket socket;
    public Socket getSocket() { return socket; }

    public String getListenerKey(){ return gListenerKey;}
    
    public boolean needAccessCheck() { return accessCheckRequired; }
    protected boolean accessCheckRequired;
    public void setCheckAccess(boolean flag) { accessCheckRequired = flag; }

    public Locale getLocale() {
        Session sess = getSession();
        if (sess != null)
            return sess.getLocale();

        // can't get locale from the session, so use policy
        return giContext.getJavaLocale(true);
    }

    /**
     * Gets the effective <code>iContext</code> for this invoke state object.  This will take the invoke
     * state's policy <code>iContext</code> for inbound content processing, and resolve it to a 
     * concrete <code>iContext</code>. This must be done because the policy <code>iContext</code> 
     * may indicate that inbound content processing should use policy in effect for the current 
     * session object, which will be different depending on the caller's identity.
     *
     * @return an <code>iContext</code> object representing policy for inbound content processing.
     *
     **/
    public iContext getIContext(){
    	
    	// When no policy is set or the policy is "user default", the locale comes from the current
    	// thread's session. Otherwise the server default, the neutral context or the explicit
    	// context is used.
    	if(giContext == null){
    		// get the default context based on the user's session
    		return getCurrentIContext(); 
        }
    	else if(giContext.isUserDefault()){
    		// get the content context based on the user's session
    		return getCurrentIContext(); 
    	}else if(giContext.isServerDefault()){
    		// use the server default content context
    		return iContext.getDefault(); 
    	}else if(giContext.isNeutral()){
    		// content context based on neutral settings
    		return iContext.getNeutral();
    	}else {
    		// use the explicitly set content settings
    		return giContext;
    	}   	

    }
    
    /**
    * Gets the policy <code>iContext</code> for this invoke state object.
    * 
    * The <code>iContext</code> may be undefined, or may indicate settings that are explicitly set,
    * or it may indicate one of the default policies.
    * 
    * @return an <code>iContext</code> object representing policy for inbound content processing.
    * 
    * @see com.wm.g11n.util.iContext
    **/
    public iContext getIContextPolicy(){
    	return giContext;    	
    }

    public iContext getSessionIContext() {
        Session sess = getSession();
        if (sess != null)
            return sess.getIContext();

        // failing that, use a safe default
        return new iContext();
    }

    public void setRetryCount(int count) { retryCount = count; }
    public void setRetryDelay(long delay) { retryDelay = delay; }
    public void setFromTrigger(boolean flag) { fromTrigger = flag; }
    public void setDisableRetry(boolean flag) { disableRetry = flag; }

    public void setAuditRuntime(IAuditRuntime ar) { set(AUDIT_RUNTIME, ar); }
    public void setExceptionEvents(boolean b) {
            set(EXCEPTION_EVENTS, new Boolean(b)); 
    }
    
    public void setAuditEvents(boolean b) { 
	set(AUDIT_EVENTS, new Boolean(b));
    }

    public Object getPrivateData(String keyName){
        Object data = null;
        
        if(gPrivateDataStorage != null){
            data = gPrivateDataStorage.get(keyName);
        }
        return data;
        
    } 
    
    /**
     * Each setter ORs in its bit even when the value is null. So clear() must zero bits after it
     * calls the setters, or canInvoke would see a null user as set.
     */
    public void setUser(User u) { set(USER, u); bits |= bitUser; }
    public void setUserAgent(String a) { set(AGENT, a); }
    public void setSession(Session s) { set(SESSION, s); bits |= bitSession; }
    public void setService(NSService s) { set(SERVICE, s); bits |= bitService; }

    /**
     * Pushing makes the service current and records it, so popService can restore the caller
     * afterward.
     */
    public void pushService(NSService svc) {
        setService(svc);
        callStack.push(svc);
    }
    
    /**
     * With depth 1 the last entry is popped but the current service stays set. With depth 0
     * nothing happens, so an extra pop is harmless.
     */
    public void popService() {
        // Pop the service from the stack and set the previous service
        // as the current service in the stack.  If only one service
        // is left, it is popped without changing the current service.
        int depth = callStack.size();
        if (depth >= 2) {
            callStack.pop();
            setService((NSService)callStack.peek());
        } else if (depth == 1) {
            callStack.pop();
        }
    }
    
    public Stack getCallStack() {
        return callStack;
    }

    public String getCallStackAsString(){
    	Stack ei = getCallStack();
    	StringBuffer stringstack = new StringBuffer();
    	// The allocated list is discarded. Because size() is called on the stack before the null
    	// test, a null stack throws here.
    	new ArrayList(ei.size());
    	if (ei != null) {
   		// Each deeper frame gets one more tab after its name. For a call chain A to B to C this
   		// gives "\nA\t\nB\t\t\nC\t\t\t".
   		int numOfTabs = 1; // to maintain the calling sequence information
    		for (Enumeration services = ei.elements(); services.hasMoreElements() ;) {
    	                NSService ns = (NSService)(services.nextElement());			
    			NSName nsname = ns.getNSName();
    			stringstack.append("\n");
			stringstack.append(nsname.getFullName());
    			for(int j =0; j < numOfTabs; j++) {
    				stringstack.append("\t");
    			}
    			numOfTabs += 1;
    		}
    	}
    	return stringstack.toString();
    }

    /**
     * keep track of services that have been invoked
     */
    protected Stack errorStack;
    /**
     * Appends one entry for the current service and its flow exception path, if any. Flow services
     * without a saved FlowState, and non-flow services, get an empty path.
     */
    protected void updateErrorStack() {
        if (errorStack == null) {
            errorStack = new Stack();
        }
	
	NSService svc = getService();
	if (svc == null) return;
		
    	Values v = new Values();
    	v.put("$service", svc.toString());
	    if(svc.getServiceType().isFlowService() && flowState != null) {
                v.put("$currentPath", flowState.getExceptionPath());
	    } else
	    	v.put("$currentPath", "");
    	errorStack.addElement(v);

    }

    /**
     * keep track of error information
     */
    protected Values errorInfo;
    protected String fullErrorDump;
    protected boolean isDeveloper;
    /**
     * The $errorInfo subrecord receives the shared errorStack object, so later updates show in
     * every errorInfo that refers to it. The full dump is kept before a non-developer caller gets
     * the generic client message in place of the dump.
     */
    public void setErrorInfo(Values errInfo, boolean isDeveloper) {
        if (errInfo != null) {
            this.errorInfo = errInfo;
	    Values v = errorInfo.getValues("$errorInfo");
	    if(v != null) {
                updateErrorStack();
                v.put("$callStack", errorStack);
	    }
	    // store the full error dump
	    fullErrorDump = (String)errorInfo.get("$errorDump");
            if (!isDeveloper) {
                String msg = HTTPMessages.getClientMessage("1");
                errorInfo.put("$errorDump", msg);
                if (v != null) {
                    v.put("$errorDump", msg);
                }
            }
        }
    }

    /**
     * Only the first error since the last clear is kept, and later calls are ignored.
     */
    public void setFirstErrorInfo(Values errInfo, boolean isDeveloper) {
        if (this.errorInfo == null) {
            setErrorInfo(errInfo, isDeveloper);
        }
    }

    public Values getErrorInfo() {
        return errorInfo;
    }

    public ErrorInfo getErrorInfoFormatted() {
    	return ErrorManager.dataToErrorInfo(errorInfo, fullErrorDump);
    }
    
    public void clearErrorInfo() {
	this.errorInfo = null;
 	if(errorStack != null){
 	   errorStack = null;
 	}
    }

    public void setInput(Values v) { 
	IData id = v == null ? null : v.getIData();
	set(PIPELINE, id); 
	bits |= bitInput; 
    }
    public void setPipeline(IData pipeline) { 
 
	set(PIPELINE, pipeline); 
	bits |= bitInput; 
    }

    public void setContentInfo(ContentInfo ci) { 
	set(CONTENT_INFO, ci); 
	bits |= bitContentInfo; 
    }

    public void setKeyAndChain(Object kac) { 
	keyAndChain = kac; 
    }

    public void setContentEncoding(String c) {
	ContentInfo ci = getContentInfo();
	if (ci == null) return;
	ci.setContentEncoding(c);
    }

    public void setSocket(Socket s) {
	socket = s;
	bits |= bitSocket;
    }
    
    public void setListenerKey(String listenerKey){
        gListenerKey = listenerKey;
    }

    public void setLocale(Locale locale) { giContext = new iContext(locale); }

    /**
     * Sets the content context policy based on an <code>iContext</code> object.
     * <p>
     * If the <code>iContext</code> is neutral, this method has no effect.
     *
     * @param icontext content settings as iContext object
     * @see com.wm.g11n.util.iContext
     * @see com.wm.g11n.util.iContext#iContext(String)
     **/
    public void setIContext(iContext icontext) { 
    	// ignore neutral language
    	if(icontext.isNeutral()){
    		return;
    	}
    	// use a valid iContext setting
    	giContext = icontext;    	        
    }

    /**
     * Sets the content context policy based on an rfc3066 language string.
     *
     * @param rfc3066 String rfc3066 language string
     * @see com.wm.g11n.util.iContext
     * @see com.wm.g11n.util.iContext#iContext(String)
     **/
    public void setIContext(String rfc3066){
        iContext ic = new iContext(rfc3066);
        setIContext(ic); // pass-through method
    }


    
    public void setPrivateData(String keyName, Object data){

        if(gPrivateDataStorage == null){
            gPrivateDataStorage = new Hashtable(3);// small initial capacity
        }
        gPrivateDataStorage.put(keyName, data);
    }
    /**
     * This adjusts license seats when the session user's administrator status changes. Changing
     * from admin to non-admin adds a seat, and from non-admin to admin releases one; the first
     * user on a session releases a seat only if that user is an admin. If there is no current
     * session, nothing happens at all, including the state's user.
     */
    public static void setSessionUser(User newuser) {
	// get the logged in session user
	Session session=null;
	InvokeState state = getCurrentState();
	if (state != null) session = state.getSession();
	if (session != null) {
		User currentSessionUser = session.getUser();
		if(currentSessionUser == null) {
                    if (newuser != null && newuser.isAdministrator()){
                        LicenseManager.releaseSeat();
                    }                    
		} else { 
                    if (newuser != null && newuser != currentSessionUser) {
                        boolean currentIsAdmin = currentSessionUser.isAdministrator();
                        boolean newIsAdmin = newuser.isAdministrator();
                        if (currentIsAdmin && !newIsAdmin) {
                            LicenseManager.addSeat();
                        } else if (!currentIsAdmin && newIsAdmin) {
                            LicenseManager.releaseSeat();
                        }
                    }
                }
		session.setUser(newuser);
		state.setUser(newuser);
	}
    }
       
    /**
     * Sets the session user from the user named by the given subject
     *
     * @param subject the JAAS subject of the user being authenticated
     */
    public static void setSessionUser(Subject subject) {
        String userId = AuthenticationManager.getUserFromSubject(subject);
        if (userId == null) {
            return;
        }

        User user = UserManager.getUser(userId);
        if (user == null) {
            return;
        }

        Session session = getCurrentSession();
        if (session == null) {
            return;
        }

        // if the new subject and the old subject belong to the same user source
        // don't call setSessionUser()
        if (session.getUser() != null && user.getSourceName().equals(session.getUser().getSourceName())) {
            return;
        }

        session.setJaasSubject(subject);
        setSessionUser(user);
    }

    /**
     * Sets the custom Audit Context ID
     *
     * @param id is the custom Audit Context ID
     */
    public void setCustomAuditContextID(String id) {
        customAuditContextID = id;
    }

    /**
     * Gets the custom Audit Context ID
     *
     * @return String containing the custom Audit Context ID
     */
    public String getCustomAuditContextID() {
        return this.customAuditContextID;
    }

    public void setProtocolInfoIf(ProtocolInfoIf proto) {
	set(PROTOCOL_INFO, proto);
        setProtocolID(proto); // set the current protocol that was used
    	}
    public ProtocolInfoIf getProtocolInfoIf() { return (ProtocolInfoIf)get(PROTOCOL_INFO); }

    public boolean canInvoke() {
	return (bits & invokeBits) == invokeBits;
    }

    public void checkInvoke() throws ServiceException {
	if (canInvoke()) return;
	
	String arg1 = "";
	
	throw new ServiceException(
		ServiceExceptionBundle.class,
		ServiceExceptionBundle.MISSING_INVOKE_ATTRS,"",arg1);
    }

    /**
     * Clear all information in this invoke state.
     */
    public void clear() {
	// Bits are reset after the setters below because the setters turn their bits back on. After
	// clear(), canInvoke is therefore false.
	setUser(null);
	setSession(null);
	setService(null);
	setPipeline(null);
	setContentInfo(null);
	// This also runs setProtocolID(null), which leaves gProtocolID at its previous value.
	setProtocolInfoIf(null);
	bits = 0;
	socket = null;
	errorInfo = null;
	errorStack = null;
        if(gPrivateDataStorage != null) gPrivateDataStorage.clear();
	accessCheckRequired = true;
    }		 

    /**
     * Set the current invoke state for this thread.
     */
    public static void setCurrentState(InvokeState state)
    {
        // Only a ServerThread can have its state replaced. On other threads this call does
        // nothing, and getCurrentState keeps returning the last InvokeState constructed there.
        Thread ct = Thread.currentThread();
        if (ct instanceof ServerThread) {
            ((ServerThread) ct).setInvokeState(state);
        }
    }

    /**
     * Get the InvokeState object of the current thread that is running a service.  
     * For a ServerThread the thread's invoke state is returned; otherwise the
     * invoke state last created on this thread is returned.
     *
     * @return The InvokeState object of the current thread that is running a
     * service.  The return value may be null.
     */
    public static InvokeState getCurrentState()
    {
    	 Thread ct = Thread.currentThread();
	if (ct instanceof ServerThread) {
	    return ((ServerThread) ct).getInvokeState();
	}
    
        return (InvokeState)ThreadInvokeState.get();
    }
    
    /**
     * Convenience method to set the socket in the current invoke state.
     */
    public static void setCurrentSocket(Socket socket)
    {
	InvokeState state = getCurrentState();
	if (state != null) {
	    state.setSocket(socket);
	}
    }

    /**
     * Convenience method to get the socket from the current invoke state.
     */
    public static Socket getCurrentSocket()
    {
	InvokeState state = getCurrentState();
	if (state != null) {
	    return state.getSocket();
	}
	return null;
    }

    /**
     * Convenience method to set the session in the current invoke state.
     */
    public static void setCurrentSession(Session session)
    {
	InvokeState state = getCurrentState();
	if (state != null) {
	    state.setSession(session);
	}
    }

    /**
     * A convenience method to get the current session.  Note that this could
     * be null even if the current thread is a ServerThread.
     *
     * @return The current session object.  Note that this could be null even
     * if the current thread is a ServerThread.
     */
    public static Session getCurrentSession()
    {

	InvokeState state = getCurrentState();
	if (state != null) {
	    return state.getSession();
        }
	return null;
    }

    /**
     * Get the locale for the current thread.  
     *
     * @return The locale for the current thread.
     */
    public static Locale getCurrentLocale()
    {
        iContext ic = getCurrentIContext();
        
        return ic.getJavaLocale(true);
    }

    /**
     * Get the iContext for the current thread.  
     *
     * @return The iContext for the current thread.
     */
    public static iContext getCurrentIContext()
    {

	Session sess = getCurrentSession();
        if (sess == null)
            return iContext.getDefault();

        return sess.getIContext();
    }



    public static void setCurSesDirty() {
         Session s = getCurrentSession();
         if (s != null) s.setModified();
    }

    /**
     * A convenience method to set the current service.
     */
    public static void setCurrentService(NSService service) {
	
	InvokeState state = getCurrentState();
	if (state != null) {
	    state.setService(service);
	}
    }

    /**
     * A convenience method to get the current service.  Note that this could
     * be null even if the current thread is a ServerThread.
     * @return The current NSService object.  Note that this could be null even if the
     * current thread is a ServerThread.
     */
    public static NSService getCurrentService() {

	InvokeState state = getCurrentState();
	if (state != null) {
	    return state.getService();
	}
	return null;
    }

    public static void setCurrentUser(User user) {
	InvokeState state = getCurrentState();
	if (state != null) {
	    state.setUser(user);
	}
    }

    public static User getCurrentUser() {

	InvokeState state = getCurrentState();
	if (state != null) {
	    return state.getUser();
	}
	return null;
    }
    
    
    public static String getCurrentListenerKey() {

	InvokeState state = getCurrentState();
	if (state != null) {
	    return state.getListenerKey();
	}
	return null;
    }

    public static void setCurrentListenerKey(String listenerKey) {
	InvokeState state = getCurrentState();
	if (state != null) {
	    state.setListenerKey(listenerKey);
	}
    }
    
    public static void addCurrentErrorInfo(Values v) {

	InvokeState state = getCurrentState();
	if (state != null) {
	    state.setErrorInfo(v, false);
	}
    }

    public static void clearCurrentErrorInfo() {

	InvokeState state = getCurrentState();
	if (state != null) {
	    state.clearErrorInfo();
	}
    }

    public static Values getCurrentErrorInfo() {
	InvokeState state = getCurrentState();
	if (state != null) {
	    return state.getErrorInfo();
	}
        // Unlike the other current-state helpers, this returns an empty Values instead of null
        // when there is no state.
        return new Values();
    }

    /* 
     * returns the user and service information
     */
    public String toString() {
        return getUser() + "/" + getService();
    }

    /**
     * stores incoming message information, used to extract audit context info
     * into a nicely formatted structure
     */
    private IData incomingMsgEnvelope;

    int gProtocolID;
    /**
     * @return a chunk of data that contains the actual information found in the envelope
     */
    public IData getIncomingMsgEnvelope() {
        return incomingMsgEnvelope;
    }

    public void setIncomingMsgEnvelope(IData envelope) {
        this.incomingMsgEnvelope = envelope;
        // The envelope must be non-null because its cursor is taken unconditionally. A "locale"
        // entry overrides the content context policy, and a neutral locale is ignored by
        // setIContext.
        String ic = IDataUtil.getString(this.incomingMsgEnvelope.getCursor(), "locale");
        if (ic != null)
            setIContext(ic);
    }

    /**
     * @param proto protocol info from which the protocol ID is determined
     */
    void setProtocolID(ProtocolInfoIf proto) 
    {
        // protocol info can be null
        if (proto != null) {
            // HTTP is checked before ftp and email. A requestUrl containing "soap" marks the
            // request as SOAP, and only otherwise can an "https" subprotocol upgrade HTTP to
            // HTTPS. With no transport or no known key, the previous ID remains.
            IData transport =
                (IData)proto.getProtocolProperty("transport");

            if (transport != null) {
                IDataCursor idc = transport.getCursor();
                if (idc.first("http")) {
                    gProtocolID = PROTOCOL_HTTP;
                    IData http = (IData)idc.getValue();

                    if (http != null) {
                        IDataCursor dc = http.getCursor();
                        if (dc.first("requestUrl")) {
                            String url = (String)dc.getValue();
                            if (url != null && url.indexOf("soap") != -1) {
                                gProtocolID = PROTOCOL_SOAP;
                            }
                        }
                    }

                    if (gProtocolID != PROTOCOL_SOAP && idc.first("subprotocol")) {
                        String protocol = (String)idc.getValue();
                        if (protocol.equalsIgnoreCase("HTTPS")) {
                            gProtocolID = PROTOCOL_HTTPS;
                        }
                    }
                }
                else if (idc.first("ftp")) {
                    gProtocolID = PROTOCOL_FTP;
                }
                else if (idc.first("email")) {
                    gProtocolID = PROTOCOL_EMAIL;
                }
            }
        }
    }

    /**
     * @return value of protocolID
     */
    public int getProtocolID()
    {
        return gProtocolID;
    }

    private HashMap retryMap = new HashMap();
    
    // to hold the flow state information at the time of exception
    private FlowState flowState;

    // custom Audit Context ID
    private String customAuditContextID;

    
    public void setFlowState(FlowState state) {
        flowState = state;
    }
    
    public FlowState getFlowState() {
        return flowState;
    }
    
	/**
	 * set up the audit runtime
	 * 
	 * @throws AuditException 
	 */
  public IAuditRuntime initializeAuditRuntime() throws AuditException{
	  
	  IAuditRuntime auditruntime = null;
	  
	  // The check and the creation happen under this lock so two threads cannot both build and
	  // install a runtime. Envelope data is derived from the incoming envelope only when none was
	  // set.
	  synchronized(this){
		  auditruntime = this.getAuditRuntime();
		  if(auditruntime != null){
			  return auditruntime;
		  }else{	  
			EnvelopeData envelopedata = this.getEnvelopeData();
			IData in_envelope = this.getIncomingMsgEnvelope();		
			if(envelopedata == null && in_envelope != null){
				//in case the envelopedata is not set already but the envelope is present then build it
				envelopedata = initializeEnvelopeData();
			}
			// standard audit runtime from the AuditLogManager
		    auditruntime = AuditLogManager.getAuditRuntime();
			
			// seed the context stacks from the envelope data, if present
			if(envelopedata != null){
				String[] auditIDs = envelopedata.getAuditContextArray();
				if(auditIDs != null && auditIDs.length > 0){
			     // Empty or null context arrays leave the runtime's stacks as AuditLogManager
			     // supplied them.
			     auditruntime.setContextStack(auditIDs);
				}
		
				String[] auditedIDs = envelopedata.getAuditedContextArray();
				if(auditedIDs  != null && auditedIDs.length > 0){
			     auditruntime.setAuditedContextStack(auditedIDs);
				}
			}
			// set the audit runtime
			this.setAuditRuntime(auditruntime);
			return auditruntime;
		 }
	  }
  }

  public EnvelopeData initializeEnvelopeData(){
	  EnvelopeData envelopedata = null;
	  IData envelope = this.getIncomingMsgEnvelope();
	  if(envelope != null){
	   envelopedata = new EnvelopeData(envelope);
	  }else{
		 envelopedata = new EnvelopeData();
	  }
	  // set the envelope data
	  setEnvelopeData(envelopedata);
	  return envelopedata;
  }
  
  /**
	 * a more granular form of the envelope data
	 */
  protected EnvelopeData  envelope_data;
  
  /**
	 * Sets the current envelope data
	 * @param envlope	the envelope data to set as the current envelope data
	 */ 
  public void setEnvelopeData( EnvelopeData envlope ) {
	  envelope_data = envlope;
  }
	
  
	/**
	 * Gets the current envelope data
	 */
  public EnvelopeData getEnvelopeData() {
	  return envelope_data;
  }
  
	/**
	 * store the documents from the incoming doctype
	 */
  private Vector documents;

  public void addDocument(Object doc) {
    if (documents == null)
        documents = new Vector();
     documents.addElement(doc);
  }

	/**
	 * store the jms details for the jms transport
	 */
  private JMSInvokeState jmsInvokeState = null;

  /**
   * Created lazily so callers never receive null.
   */
  public JMSInvokeState getJMSInvokeState() {
    if (jmsInvokeState == null)
      jmsInvokeState = new JMSInvokeState();
      return jmsInvokeState;
  }

  public void setJMSInvokeState(JMSInvokeState jmsInvokeState) {
      this.jmsInvokeState = jmsInvokeState;
  }

  public Vector getDocuments() {
      return documents;
  }

  public boolean setAuthFailedOnSession() {
      Session session = getSession();
      if (session != null) {
          session.setLastAuthFailed(true);
          return true;
      }
      return false;
  }

  public int getXmlFormat() {
      return gXmlFormat;
  }
  public void setXmlFormat(String format) {
      if ("stream".equalsIgnoreCase(format)) {
          gXmlFormat = XMLFORMAT_STREAM;
      }
      else if ("bytes".equalsIgnoreCase(format)) {
          gXmlFormat = XMLFORMAT_BYTES;
      }
      else if ("node".equalsIgnoreCase(format)) {
          gXmlFormat = XMLFORMAT_NODE;
      }
      else { // look at system property
          // Unknown or null formats fall back to the system property, and any unrecognized
          // property value means node.
          String defFormat = System.getProperty("watt.server.http.xmlFormat", "node");
          if ("stream".equalsIgnoreCase(defFormat))
              gXmlFormat = XMLFORMAT_STREAM;
          else if ("bytes".equalsIgnoreCase(defFormat)) {
              gXmlFormat = XMLFORMAT_BYTES;
          }
          else {
              gXmlFormat = XMLFORMAT_NODE;
          }          
      }
  }

  public void resetRetryCounter() {
     if(retryMap != null)
         retryMap.clear();
  }

  /**
   * Counts are keyed per current service. With no current service the call is ignored.
   */
  public void setRetryCounter(int count) {
    Object currSvc = getService();

    if (currSvc != null) {
        if (retryMap.containsKey(currSvc))
            retryMap.remove(currSvc);
        retryMap.put(currSvc, new Integer(count));
    }
  }

  /**
   * The current service is checked first. The call stack is then scanned from the bottom, so the
   * outermost caller with a count wins, and 0 means no count was found.
   */
  public int getRetryCounter() {
    Object currSvc = getService();
    if (retryMap.containsKey(currSvc)) {
         Integer  retryI = (Integer)retryMap.get(currSvc);
         return retryI.intValue();
    }
  
    // check all services called in the callstack and return the Integer
    for (int i = 0; i < callStack.size(); i ++) {
        currSvc = callStack.elementAt(i);  
        if (retryMap.containsKey(currSvc)) {
         Integer  retryI = (Integer)retryMap.get(currSvc);
         return retryI.intValue();
       }
    }
    return 0;
  }

  public boolean isSOAPServiceStateless() {
      return statelessStatus;
   }

   public void setSOAPServiceStatelessStatus(boolean status) {
      statelessStatus = status;
   }

   public boolean isDocHandlerStateless () {
     return docHandlerStatelessStatus;
   }

   public void setDocHandlerStatelessStatus(boolean status) {
      docHandlerStatelessStatus = status;
   }

  private String responseStatusCode;
  private String responseReasonPhrase;

  public void setResponseStatusCode(String code) {
      responseStatusCode = code;
  }

  public void setResponseReasonPhrase(String phrase) {
      responseReasonPhrase = phrase;
  }

  public String getResponseStatusCode() {
      return responseStatusCode;
  }

  public String getResponseReasonPhrase(){
      return responseReasonPhrase;
  }

  public boolean closeSocket() {
     return closeSocket;
  }
  
  public void setCloseSocket(boolean status) {
     closeSocket = status;
  }
  
  /*
   * A flag which determines whether an MTOM related temporary file should be deleted at the end
   * of the current invoke. The default value is true.
   */
  public boolean cleanUpMTOMCachedFiles() {
      return cleanUpMTOMCachedFiles;
  }
  
  public void setCleanUpMTOMCachedFiles(boolean flag) {
      this.cleanUpMTOMCachedFiles = flag;
  }
  boolean validateSOAPData = true;  
  public boolean isValidateSOAPData(){
	  return this.validateSOAPData;
  }
  public void setValidateSOAPData(boolean validateInput){
	   this.validateSOAPData = validateInput;	  
  }
}

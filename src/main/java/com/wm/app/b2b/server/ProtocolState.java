package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.g11n.text.AcceptLanguage;
import com.wm.g11n.util.iContext;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.HttpOutputStream;
import com.wm.net.NetConfig;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.Strings;
import com.wm.util.Values;

import iaik.security.ssl.SSLSocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * The superclass for the protocol-specific states.  A ProtocolState
 * object holds general information about the protocol, including information
 * about the associated socket connection and a Default InvokeState for services
 * invoked as a result of this protocol state.
 *
 * Restated, Protocol-specific information is held either in the ProtocolState,
 * the InvokeState created for services invoked in that ProtocolState, or the
 * Session object attached to the current invocation
 */
public
abstract class ProtocolState implements ProtocolInfoIf {
    /** Enable debugging for this class */
    private static final boolean _debug = false;

	//Default network buffer size
	static final int bufferSize = NetConfig.getDefaultBufferSize();

    /**
     * Initial capacity of the protocol property cache built by initProtocolProps; that method puts
     * exactly eight top-level keys, so the cache starts at the size it fills to.
     */
    static final int NO_PROT_PROPS = 8;

    /**
     * Lazily built cache of protocol properties. It stays null until the first
     * getProtocolProperty, setProtocolProperty or getProtocolPropertyList call, and clear() resets
     * it to null so it is rebuilt for the next request.
     */
    Values gProp;

    //True if protocol did completely read its header
    protected boolean gDidReadHeader;

    //True if protocol reading its header failed
    protected boolean gDidReadHeaderFail;

    //ContentInfo for reading parts of incoming content
    protected ContentInfo gContentInfo;

    //user name
    protected String gUserName;

    //password
    protected String gUserPass;

    /**
     * When true, client authorization is skipped for this protocol state. It starts false in
     * init() and goes back to false in clear().
     */
    protected boolean gSkipClientAuth;

    //InvokeState for services invoked from this protocol state
    protected InvokeState gInvokeState;

    //Remote IP address
    protected String gHostAddr;

    //The socket connecting the client and server
    protected Socket gSocket;

    //The output stream from the server to the client
    protected HttpOutputStream gOutStream;

    //The input stream from the client to the server
    protected HttpInputStream gInStream;

    //The locale presented by this invoke
    protected String gPresentedLocale;

    //The sessionID presented by this invoke
    protected String gPresentedSsnID;

    /**
     * Session fate as recorded on this state. The isNewSession, badSidPresented and
     * isRestoredSession checks read the fate from the current Session, not from this field.
     */
    protected int gSessionFate;

    // The client's locale, as presented in the HTTP PROLOGUE for HTTP calls
    protected Locale gLocale;

    /** This is the client's input context as presented to the server. */
     protected iContext giContext;

    //Response to side-effect Fields of this ProtocolState
    protected HTTPResponse gResponse;

    //Request for side-effect Fields of this ProtocolState
    protected HTTPRequest gRequest;

    //The request header
    protected HttpHeader gReqHdr;

    //The response header
    protected HttpHeader gRespHdr;

    //The request URL (HTTP)
    protected String gReqUrl;

    //The request URL query (HTTP)
    protected String gURLQuery;

    //The request URL anchor (HTTP)
    protected String gURLAnchor;

    //A boolean indicating whether an inbound connection should be serviced
    //or terminated
    protected boolean gLoop;
  
    /** Application port on which this request was received */
    protected int _localPort;
    private String _localHost;
    private int _remotePort;
    private String _remoteHost;

    //   The client certificate chain in SSL
    protected X509Certificate[] chain;  

	/** the truststore alias used by the server
	 * This is used to be able to choose the correct truststore when doing SSL.
	 */
    protected String listenerTruststore = null;

    /** Whether the HttpOnly flag is added to the session cookie. */
    private static final String HTTPONLY_PROPERTY = "watt.server.http.header.useHttpOnly";
    /**
     * The HttpOnly flag goes on the session cookie unless the property turns it off.
     */
    private static final boolean HTTPONLY_DEFAULT = true;
    /**
     * Read once when the class loads, so changing the property takes effect only after a restart.
     */
    private static final boolean HTTPONLY = Config.getBooleanProperty(
        HTTPONLY_DEFAULT, HTTPONLY_PROPERTY.trim()
    );

    //---------------------------------------------------------------------------
    //Public Methods

    /**
     * reads the header (reqHdr) from this ProtocolState and puts it in the
     * right data structure.
     */
    abstract public void readHeader() throws IOException, AccessException;

    /**
     * processes the HTTP header
     */
    abstract public void processHeader() throws IOException, AccessException;

    /**
     *retrieves the client certificate chain
     */
    abstract public X509Certificate[] getCertificateChain();

    /**
     * Sets the verified client certificate chain
     */ 
    abstract public void setCertificateChain(X509Certificate[] certs);   

    public abstract String getProtocol();

    public abstract String getSubProtocol();

    /**
     * Set the listenerTruststore alias attribute.
     *
     * @param trustAlias  <code>String</code>, the listener's truststore alias
     */
    public void setListenerTruststore(String trustAlias) {
        listenerTruststore = trustAlias;
    }

    /**
     * Get the listenerTruststore alias attribute.
     *
     * @return <code>String</code>, the listener's truststore alias
     */
    public String getListenerTruststore() {
        return listenerTruststore;
    }

    /**
     * Return locale string presented by call processing.
     *
     * @return <code>String</code>, the Locale presented by IS call.
     */
    public String getPresentedLocale() {
        return gPresentedLocale;
    }

    /**
     * Set outbound cookie header on ProtocolState carrying new SSNID.
     * A null or empty id sets an empty ssnid cookie.
     *
     * @param id <code>String</code>, it is a ssnid to store in cookie
     */
    public void setCookieID(String id) {
        // Both branches write the same empty cookie for a null or empty id. That empty ssnid
        // cookie is what cleanUpSession relies on to drop the client's session.
        String setCookieString = null;

        if (HTTPONLY)
        {
            setCookieString = (id == null || id.length() == 0) ?
                "ssnid=; path=/;" :
                Strings.cat("ssnid=", id, "; path=/; HttpOnly");
        }
        else
        {
            setCookieString =  (id == null || id.length() == 0) ?
                "ssnid=; path=/;" :
                Strings.cat("ssnid=", id, "; path=/;");
        }

        // This adds a field rather than replacing one, so repeated calls leave several Set-Cookie
        // headers. It throws NullPointerException if no response header has been set yet.
        gRespHdr.addField("Set-Cookie", setCookieString);
    }

    //---------------------------------------------------------------------------
    //Constructors

    /** default */
    public
    ProtocolState() {
       // Leaves the socket and streams unset; the caller must supply them through initSocket or
       // the setters.
       init();
    }

    /** socket constructor */
    public
    ProtocolState(Socket conn) throws IOException {
        // init() must run first so gLoop and the read flags are set before the socket is wired up.
        init();
        initSocket(conn);
    }

    private void init(){
        gLoop = true;
        gSkipClientAuth = false;
        gDidReadHeader = false;
        gDidReadHeaderFail = false;
        // Binds this state to whichever InvokeState is current on the constructing thread.
        gInvokeState = InvokeState.getCurrentState();
    }

    /**
     * Name:     initSocket
     * Does:  Wraps the connection's streams and records its remote address
     *        and its local and remote ports.
     */
    public void
    initSocket(Socket conn) throws IOException {
        gSocket = conn;
        gInStream = new HttpInputStream(conn.getInputStream(), null);
        // The output stream is buffered, so written bytes reach the client only once the stream is
        // flushed.
        gOutStream = new HttpOutputStream(new BufferedOutputStream(conn.getOutputStream()), null);
    // Fixes gHostAddr to the socket's remote IP; setHostAddr can replace it later.
    gHostAddr = conn.getInetAddress().getHostAddress();
        _localPort = gSocket.getLocalPort();

        // The local host and remote host are not set here; their getters resolve them lazily from
        // the socket.
        setRemotePort(gSocket.getPort());
    }

    //----------------------------------------------------------------------
    //Accessors

    public boolean isSSL(){
    // True only for the iaik SSLSocket type; any other TLS socket class counts as not SSL.
    return gSocket instanceof SSLSocket;
    }

    /**
     * Set the user name
     *
     * @param userName       a <code>String</code> user name
     */
    public void setUserName(String userName) {
        gUserName = userName;
    }

    /**
     * Set the user password
     *
     * @param userPass       a <code>String</code> password
     */
    public void setUserPass(String userPass) {
        gUserPass = userPass;
    }

    /**
     * Returns the user name
     *
     * @return   a <code>String</code> user name
     */
    public String getUserName() {
        return gUserName;
    }

    /**
     * Returns the user password
     *
     * @return   a <code>String</code> password
     */
    public String getUserPass() {
        return gUserPass;
    }

    public int getResponseCode() {
    // Throws NullPointerException when no response header has been set, unlike the message
    // accessors below.
    return getResponseHeader().getResponseCode();
    }

    public void setResponseMessage(String msg){               
    // Does nothing when there is no response header.
    if(getResponseHeader()!=null)
      getResponseHeader().setResponseMessage(msg);
    }    

    public String getResponseMessage(){
      if(getResponseHeader()!=null)
    return getResponseHeader().getResponseMessage();
      return null;
    }


    /**
     *  Sets the locale for this protocol state through a new iContext.
     */
    public void
    setLocale(Locale loc) {
        // Encapsulte the locale within an object.
        giContext = new iContext(loc);

        // And reuse the iContext paradigm with the locale.
        gLocale = giContext.getJavaLocale(true);
    }

    /**
     * Set the locale based on Accept-Language input.
     *
     * @param loc <code>String</code>, the HTTP accept-language locale string
     *                                 presented to Integration Server.
     */
    public void setPresentedLocale(String loc) {
        // An unusable accept-language value leaves an empty presented locale.
    try {
        // Reduces the Accept-Language value to one language before building the iContext.
        String l = AcceptLanguage.getLanguage(loc);
        iContext ic = new iContext(l);
        gPresentedLocale = ic.getRfc3066();
        } catch (IllegalArgumentException iax) {
        // The empty string marks an unusable value; callers get "" rather than null.
        gPresentedLocale = "";
    }
    }

    /**
     * Set the internal iContext attribute to the iContext formed by the
     * input stirng representation of the iContext.
     *
     * @param rfc3066 <code>String</code>, the RFC3066 representation of the
     *                                     iCotext to hold.
     */
    public void setIContext(String rfc3066) {
        // Encapsulte the String within an object.
        giContext = new iContext(rfc3066);

        // And reuse the iContext paradigm with the locale.
        gLocale = giContext.getJavaLocale(true);
    }

    /**
     * Set the internal iContext attribute to the iContext formed by the
     * input locale object.
     *
     * @param loc <code>Locale</code>, the locale of the iContext to hold;
     *                                 null selects the neutral iContext.
     */
    public void setIContext(Locale loc) {

        if (loc == null) {
            // A null locale selects the neutral iContext, so gLocale is never left stale.
            giContext = iContext.getNeutral();
        }
        else {
            // Encapsulte the locale within an object.
            giContext = new iContext(loc);
        }

        // And reuse the iContext paradigm with the locale.
        gLocale = giContext.getJavaLocale(true);
    }

    /**
     * Sets the internal iContext to the one passed in.
     * @param ic    the iContext which is being set.
     */
    public void setIContext(iContext ic) {
        giContext = ic;
        // The argument must not be null, since it is dereferenced at once.
        gLocale = giContext.getJavaLocale(true);
    }

    public void
    setHostAddr(String addr)
    {
        gHostAddr = addr;
    }

    public void
    setSocket(Socket conn)
    {
        gSocket = conn;
    }

    public void
    setInStream(HttpInputStream is)
    {
        gInStream = is;
    }

    public void
    setOutStream(HttpOutputStream os)
    {
        gOutStream = os;
    }

    public void setLocalPort(int port) {
        _localPort = port;
    }
   
    public void setRemotePort(int port) {
        _remotePort = port;
    }

    public void setRemoteHost(String host) {
        _remoteHost = host;
    }
    
    public void setLocalHost(String host) {
        _localHost = host;
    }

    public void setHttpRequestUrl(String url) {
        gReqUrl = url;
    }

    public void setHttpRequestUrlQuery(String query) {
        gURLQuery = query;
    }


    public String getHostAddr(){
        return gHostAddr;
    }

    public Socket
    getSocket()
    {
        return gSocket;
    }

    //get the inputstream only from the HTTPRequest if it exist else return
    //the stream from the socket
    public HttpInputStream
    getInStream()
    {
        // Once an HTTPRequest is attached, its stream wins over the raw socket stream, which may
        // already have been consumed by header parsing.
        if (this.getRequest() != null) {
            return this.getRequest().getInputStream();
        }
        else {
           return gInStream;
        }
    }

    public HttpOutputStream
    getOutStream()
    {
        return gOutStream;
    }

    public int getLocalPort() {
        return _localPort;
    }
    
    public int getRemotePort() {
        return _remotePort;
    }

    public String getHttpRequestUrl() {
        return gReqUrl;
    }

    public String getHttpRequestUrlQuery() {
        return gURLQuery;
    }

    public String getHttpRequestUrlAnchor() {
        return gURLAnchor;
    }

    public void setHttpRequestUrlAnchor(String anc) {
        gURLAnchor = anc;
    }

    public void setRequestHeader(HttpHeader header)
    {
        gReqHdr = header;
    }

    public HttpHeader getRequestHeader() {
        return gReqHdr;
    }

    public void setResponseHeader(HttpHeader header)
    {
        gRespHdr = header;
    }

    public HttpHeader getResponseHeader() {
        return gRespHdr;
    }

    /**
     * Set the sessionID (Context) presented by this invocation.  Ignored
     * unless set previous to call to restoreContext() and various invoke()
     * methods.
     *
     * @param id  <code>String</code> containing the session id presented..
     */
    public void setPresentedSsnID(String id) {
        gPresentedSsnID = id;
    }

    /**
     * Indicate whether to do client autorization for a given protocolState.
     * @return boolean true if do not do client authorization.
     */
    public boolean skipClientAuth() {
        return gSkipClientAuth;
    }

    /**
     * Set if you will do client autorization for a given protocolState.
     * @param b true if do not do client authorization.
     */
    public void setSkipClientAuth(boolean b) {
        gSkipClientAuth = b;
    }

    public int getRequestType() {
        // Throws NullPointerException when no request header is set.
        return gReqHdr.getRequestType();
    }

    protected String getRequestTypeAsString() {

        String sType = null;
        int iType = gReqHdr.getRequestType();
        // The bounds check maps unknown or negative request types to null instead of throwing.
        if (iType >= 0 && iType < HttpHeader.reqStrType.length) {
            sType = HttpHeader.reqStrType[iType];
        }
        return sType;
    }

    public String getResponseFieldValue(String key) {
        if(gRespHdr != null) {
            return gRespHdr.getFieldValue(key);
        }
        return null;
    }

    public String getRequestFieldValue(String key) {
        if(gReqHdr != null) {
            return gReqHdr.getFieldValue(key);
        }
        return null;
    }

    public void setResponseFieldValue(String key, String val) {
        if(gRespHdr != null) {
            gRespHdr.setField(key, val);
        }
    }

    public void setResponse(int ret, String msg) {
        if(gRespHdr != null) {
            gRespHdr.setResponse(ret, msg);
        }
    }

    public void write(byte[] bytes) throws IOException {
   // Writing is silently dropped when no HTTPResponse is attached.
   if (this.getResponse() != null) {
       this.getResponse().getOutputStream().write(bytes);
   }
    }

    public OutputStream getResponseOutputStream() throws IOException{
       HTTPResponse hr = this.getResponse();
       if (hr != null)
          return hr.getOutputStream();
       else
          return null;
    }

    /**
     * Resets per-request state so the object can serve the next request on the same connection.
     * The socket, streams, credentials, locale and gLoop are kept.
     */
    public void
    clear() {

    gResponse = null;
    gRequest = null;
    gReqHdr = null;
    gRespHdr = null;
    gURLQuery = null;
    gURLAnchor = null;
    gContentInfo = null;
    // The Values held in gProp, with its HttpHeaders, can be large.
    gProp = null;
    //
    gSkipClientAuth = false;
    // The read flags must be reset so the next request's header gets read again.
    gDidReadHeader = false;
    gDidReadHeaderFail = false;
    chain = null;

    // The InvokeState is cleared, not dropped, so it is reused across requests.
    if(getInvokeState() != null) {
        getInvokeState().clear();
    }
    }


    /**
     * Get the locale for this protocol state.
     * @return a <code>Locale</code> locale, reflecting the user's session
     * locale, as set by setLocale.
     * @see java.util.Locale
     * @see ProtocolState#setLocale
     *
     */
    public Locale getLocale() {
    if (giContext == null) {
            return null;
        }
        // Rebuilds the locale from the iContext each call rather than returning the cached
        // gLocale.
        return giContext.getJavaLocale(true);
    }

    /**
     * Get the iContext for this protocol state.
     * @return a <CODE>iContext</CODE> locale, reflecting the user's session
     * locale, as set by setIContext.
     * @see com.wm.g11n.util.iContext
     * @see ProtocolState#setIContext
     */
    public iContext getIContext() {
        return giContext;
    }

    /**
     * returns true if the client did not pass any valid session ID, and a new
     * session was created.
     * <B>NOTE:</B> like any other ProtocolState getter, this method must
     * be called by a service post StateManager.restoreContext().
     *
     * @return <code>boolean</code>, true if the current Session's fate
     *       marks it as new.
     *
     * @see com.wm.app.b2b.server.ProtocolStateIf
     *
     */
    public final boolean isNewSession() {
        // The answer depends on the thread's current session, not on this object, so it is only
        // meaningful after restoreContext.
        final Session ssn = InvokeState.getCurrentSession();
        if (ssn == null) {
            return false;
        }
        // Fates 10 and 0 count as new; 10 also counts as a bad sid below.
        return (ssn.getSessionFate() == 10
                || ssn.getSessionFate() == 0);
    }

    /**
     * returns true if the client requested a session that was not found.
     * <B>NOTE:</B> like any other ProtocolState getter, this method must
     * be called by a service post StateManager.restoreContext().
     *
     * @return boolean	true if the client did not pass any valid session id.
     * @see com.wm.app.b2b.server.ProtocolStateIf
     *
     */
    public final boolean badSidPresented() {
        final Session ssn = InvokeState.getCurrentSession();
        if (ssn == null) {
            return false;
        }
        // Fate 10 is a new session created after a bad id.
        return (ssn.getSessionFate() == 10);
    }

    /**
     * returns true if the session requested by the client has been
     * restored OK.
     * <B>NOTE:</B> like any other ProtocolState getter, this method must
     * be called by a service post StateManager.restoreContext().
     *
     * @return	boolean	true if the requested session was restored.
     * @see com.wm.app.b2b.server.ProtocolStateIf
     *
     */
    public final boolean isRestoredSession() {
        final Session ssn = InvokeState.getCurrentSession();
        if (ssn == null) {
            return false;
        }
        return (ssn.getSessionFate() == 30);
    }

    public void clearCookieID() {
        // Removes any ssnid Set-Cookie already queued before a new one is added.
        gRespHdr.clearSessionCookie("Set-Cookie", "ssnid="); // clear the set-Cookie header from responseHdr object..
    }

    public void safeCleanupSession(Session session) {
        // Only sessions that are not kept and have at most one call are deleted, so a session
        // still used by other calls survives.
        if (session != null && !session.isKeepSession() && session.getCalls() <= 1) {
            cleanUpSession(session.getSessionID());
        }
    }

    /**
     * Order matters: delete the server context, strip any queued ssnid cookie, then add an empty
     * one so the client drops its id.
     */
    public void cleanUpSession(String inSessionId) {
	    StateManager.deleteContext(inSessionId);        
            clearCookieID();
	    setCookieID(null); //ssn cookie ==NULL   	 
    }

    /**
     *  Returns the ContentInfo object associated with this protocol state.
     *
     *  @see com.wm.app.b2b.server.ProtocolStateIf
     */
    public ContentInfo getContentInfo() {
    return gContentInfo;
    }

    public void setContentInfo(ContentInfo ci) {
        gContentInfo = ci;
    }

    public String getContentType() {
    if (gContentInfo != null) {
        return gContentInfo.getContentType();
    }
    return null;
    }

    public String getPresentedSsnID() {
    return gPresentedSsnID;
    }

    public HTTPResponse getResponse(){
    return gResponse;
    }

    public void setResponse(HTTPResponse resp) {
       gResponse = resp;
    }

    /* for convenience */
    public InvokeState getInvokeState() {
    return gInvokeState;
    }

    public void setInvokeState(InvokeState is) {
    gInvokeState = is;
    }

    public HttpHeader
    getReqHdr() {
        return gReqHdr;
    }

    public HttpHeader
    getRespHdr() {
        return gRespHdr;
    }

    public HTTPRequest
    getRequest() {
        return gRequest;
    }

    public void
    setRequest(HTTPRequest req) {
        gRequest = req;
    }

    public String
    getReqUrl() {
        return gReqUrl;
    }

    public String
    getUrlQuery() {
        return gURLQuery;
    }

    /**
     * Returns the Internet Protocol (IP) address of the client or last proxy
     * that sent the request.
     *
     * @return   a <code>String</code> containing the IP address of the client
     *      that sent the request
     */
    public String getRemoteAddr() {
        return gHostAddr;
    }

    public int getPort() {
        // Reads the socket directly, unlike getLocalPort, which returns the possibly overridden
        // _localPort.
        return gSocket.getLocalPort();
    }

    /**
     * Returns the remote host as set by setRemoteHost, or else the
     * dotted-string form of the socket's remote IP address.
     *
     * @return a <code>String</code> naming the remote host
     * @see #getRemoteAddr
     */
    public String getRemoteHost() {
    if (_remoteHost == null) {
        // Cached after first use, so later socket changes do not alter the result. It needs a
        // socket when no host was set.
        _remoteHost = gSocket.getInetAddress().getHostAddress();
    }
    return _remoteHost;
    }

    public String getLocalHost() {
    if (_localHost == null) {
            _localHost = gSocket.getLocalAddress().getHostAddress();
        }
        return _localHost;
    }

    public String getBasicAuthInfo() {
    return null;
    }

    public String getRequestUrl() {
    if (gReqHdr == null) {
        return null;
    }
    return gReqHdr.getRequestUrl();
    }

    /**
     * Create a Values object that contains the values from a
     * HttpHeader object's field names and values.
     */
    public Values getRequestHeaderAsValues() {
        if (gReqHdr == null) {
            return null;
        }
        Values hdr = new Values();
        // Values.put with a duplicate header name keeps only the last field value.
        for (int i = 0; i < gReqHdr.getNumFields(); i++) {
            hdr.put(gReqHdr.getFieldAttribute(i), gReqHdr.getFieldValue(i));
        }
        return hdr;
    }
    
   	/**
     * Initializes the cache of protocol specific information so it's just a single
     * map lookup to get to it.  This is done lazily to avoid alloc
     * space when it's not required (i.e. local calls).
     */
    protected void initProtocolProps() {
    	// Must run after the headers are set; it snapshots them, and later header replacements do
    	// not update the cache.
    	gProp = new Values(NO_PROT_PROPS);
        gProp.put("Req_Header", gReqHdr);
        gProp.put("Res_Header", gRespHdr);
        if (giContext == null){
			// This falls back to the default iContext and writes it into the state, so later
			// getIContext calls return it too.
			giContext=iContext.getDefault();
        }
        gProp.put("clientLocale", giContext.getJavaLocale(true));
        gProp.put("client_iContext", giContext.toString());
        gProp.put("Localhost_Ip", getLocalHost());
        gProp.put("Local_Port", getLocalPort());
        gProp.put("Remotehost_ip", getHostAddr());
        gProp.put("Remote_Port", getRemotePort());

        // The values for the IPInfo object -- pulled in to the transport values
        final Values transport = new Values(), values = new Values();
        transport.put("protocol", getProtocol());
        transport.put("subprotocol", getSubProtocol());
            
        if (this instanceof HTTPState) {
            // URL and query are HTML-filtered before being exposed as properties; the raw values
            // stay in the state.
            values.put("requestUrl", EncUtil.filterXSSHTML(getRequestUrl())); // Encode requestUrl before placing on values
            if(getHttpRequestUrlQuery()!=null)
               values.put("query", EncUtil.filterXSSHTML(getHttpRequestUrlQuery())); // Encode query before placing on values
            values.put("method",getRequestTypeAsString());
            // Go ahead and grab all of the headers.
            values.put("requestHdrs", getRequestHeaderAsValues());
        }
        if (this instanceof FTPState) {
            // Calls getProtocolProperty while gProp is already assigned, so this reads the cache
            // being built and does not recurse.
            values.put("filename", getProtocolProperty("filename"));            
            values.put("mimetype", getProtocolProperty("mimetype"));
        }             
        final Values ipInfo = new Values();
        ipInfo.put("localIp", getLocalHost());
        ipInfo.put("localPort", getLocalPort());
        ipInfo.put("remoteIp", getRemoteHost());
        ipInfo.put("remotePort", getRemotePort());
        values.put("ipInfo", ipInfo);
        // The values, ipInfo included, sit under transport.<protocol>.
        transport.put(getProtocol(), values);
        gProp.put("transport", transport);
    }    
    
    /**
     * get a Protocol property
     * @param property a <code>String</code> property name
     * @return an <code>Object</code>, just what you put in, e.g. a <code>String</code> or <code>Values</code>
     */
    public Object getProtocolProperty(String property) {
   		if(gProp == null) {
       		initProtocolProps();
   		}
   		return gProp.get(property);
    }
    /**
     * set a Protocol property
     * @param property a <code>String</code> property name
     * @param value a value
     * @return <code>boolean</code>, true if the setting is successful
     */
    public boolean setProtocolProperty(String property, String value) {
        if (gProp == null) {
            initProtocolProps();
        }
        // Always true once initialized; the false return only guards a failed init.
        if(gProp != null){
            gProp.put(property, value);
            return true;
        }
        return false;
    }
    /**
     * returns the keys in the protocol cache/property list
     * @return an <code>String[]</code> array of Strings
     */
    public String[] getProtocolPropertyList() {
   		if(gProp == null) { 
       		initProtocolProps();
   		}
   		return gProp.getValueKeys();
    }
    public IData getResponseProtocolProperties(){
        return null;
    }
    
   /** 
	* Tell the protocolstate loop or not. 
	* So to speak break the While loop 
	*/
	public void setLoop(boolean loop) {
		gLoop = loop;
	}

}

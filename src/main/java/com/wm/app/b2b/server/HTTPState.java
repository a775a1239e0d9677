package com.wm.app.b2b.server;

import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocaleNames;
import com.wm.util.Values;

import iaik.security.ssl.SSLSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * Per-connection HTTP request state: reads the request, resolves the session, takes reverse-invoke
 * and certificate headers, and authenticates the user.
 */
public class HTTPState extends ProtocolState {

    static final boolean DEBUG_FLAG = false;

    // audit log event source name
    private static final String secEventType = "AUTHENTICATION";
    private static final String SUCCESS = "SUCCESS";

    private String clientHost;
    private String revinvHost;
    private String revinvPort;
    protected HTTPServerListenerIf listener;

    public static boolean useHeaderFieldsForAuthentication = false;
    
    static {
        useHeaderFieldsForAuthentication = Config.getBooleanProperty(true, "watt.server.auth.useHeaderFields");
    }
    
    public HTTPState() throws IOException {
        super();
    }

    public HTTPState(Socket conn) throws IOException {
        super(conn);
    }

    /**
     * Only this constructor sets listener. processHeader, the authentication methods and
     * getCertificateChain dereference it, so a state built otherwise must not reach them.
     */
    public HTTPState(HTTPServerListenerIf listener) throws IOException {
        this();
        this.listener = listener;
    }

    @Override
    public void readHeader() throws IOException, AccessException {
        InvokeState curInvokeState = InvokeState.getCurrentState();
        if (curInvokeState != null)
            setInvokeState(curInvokeState);
        // Object that is used to respond to request
        setResponse(new HTTPResponse(getOutStream()));
        setResponseHeader(getResponse().getHeader());

        // Read request

        // At this point we must read the request so that we can determine
        // if there is a missing session.
        setRequest(new HTTPRequest(getInStream()));
        setRequestHeader(getRequest().getHeader());

        // Set before the response is sent so it can answer in the client's HTTP version.
        getResponse().setRequestVersion(getRequestHeader().getVersion());

        // we need to make sure that content type is set here
        setContentInfo(new ContentInfo(getRequestHeader().getFieldValue(
                "Content-Type")));

        gDidReadHeader = true;

        setHttpRequestUrl(getRequestHeader().getRequestUrl());
        // Must run before processHeader: it strips the leading '/' and the query, and
        // isServiceStateful matches the remaining path against the invoke directive.
        checkURLSanity();

        String agent = getRequestHeader().getFieldValue("User-Agent");
        getInvokeState().setUserAgent(agent);
        gPresentedLocale = gReqHdr.getFieldValue("Accept-Language");
        giContext = LocaleNames.getIContext(gPresentedLocale);

        // Registered last so HTTPServerUtil.setResponseStatus finds this state once the header has
        // been read.
        getInvokeState().setProtocolInfoIf(this);
    }

    @Override
    public void processHeader() throws IOException, AccessException {
        String ssnid = getSessionIDFromCookie(getRequestFieldValue("Cookie"));
        setPresentedSsnID(ssnid);

        Session session = getOrCreateSession(ssnid);
        if (session == null) {
            return;
        }

        User presentedUser = null;
        // Fates come from getOrCreateSession: 0 new unmapped, 10 new mapped to a stale client id,
        // 20 existing, 30 restored. Fate 20 needs no work here.
        switch (session.getSessionFate()) {
            case 0 : // unmapped new session
                setCookieID(session.getSessionID());
                break;
            case 10 : // mapped new session
                // user authentication required for SSL connection
            	if (gSocket != null && listener.isRegularInternalListener()
                        && (Object) gSocket instanceof SSLSocket) {
                    // The invoke state's session here is whatever was set before; this request's
                    // session is assigned to it only further below.
                    if ("require".equals(getInvokeState().getSession().clientAuth)) {
                        presentedUser = UserManager.getDefaultUser();
                    } else if ("request".equals(getInvokeState().getSession().clientAuth)) {
                        presentedUser = UserManager.getDefaultUser();
                    }
                }

                String user_agent = gReqHdr
                        .getFieldValue("User-Agent");
                if (user_agent != null) {
                    user_agent = user_agent.toLowerCase();
                    ArrayList<String> userAgentList = Config
                            .getReAuthAgentList();
                    ListIterator<String> iterator = userAgentList
                            .listIterator();
                    while (iterator.hasNext()) {
                        String next = iterator.next();
                        if (user_agent.contains(next)) {
                            // A listed user agent gets the default user, so the authentication
                            // below is skipped for this request.
                            presentedUser = UserManager.getDefaultUser();
                        }
                    }
                }
                setCookieID(session.getSessionID());
                break;
            case 30 : // mapped existing session
                // flag restored sessions
                session.setRestored(false);
                // first time used flag
                session.setFirstTimeUsed(true);
                break;
        }

        if (listener.isRegularInternalListener())
            // request received on an internal listener - mark session
            // accordingly
            session.setFromReverseInvoke(true);

        // Must run before authentication: it fills the certificate chain from forwarded headers,
        // and SSL authentication reads it.
        processSpecialHeaders();

        // authenticate
        if (presentedUser == null) presentedUser = getAuthenticatedUser(session);
        
        // audit MAPPED_EXIST or UNMAPPED_EXIST case, client reauthenticates
        // using HTTPS, HTTP/Basic or query auth
        if (AuditLogManager.isSecurityLogEnabled() &&
        	session.isFirstTimeUsed() &&
            (session.getSessionFate() == 20 ||
            session.getSessionFate() == 30)) {
        	
        	// Logged once per session: the flag is cleared only after a non-default user is
        	// recorded.
        	if (presentedUser != UserManager.getDefaultUser()) {
        		Object[] logVals = new Object[]
        		{presentedUser, getLocalPort() + " -> '"
        			+ getHttpRequestUrl() + "'", getRemoteAddr()};
        		AuditLogManager.securityLog(secEventType, "151", SUCCESS, logVals);
                session.setFirstTimeUsed(false);
        	}
        }
        getInvokeState().setSession(session);
        getInvokeState().setUser(presentedUser);
        getInvokeState().setContentInfo(getContentInfo());
        InvokeState.setSessionUser(presentedUser);

        // see if we need to send a 100 continue for post requests
        if (!getRequest().getHeader().getVersion().equals("HTTP/1.1")
                || !getRequest().getHeader().expectsContinue())
            return;

        // Sent only after authentication. A failed login throws earlier, so the client is not told
        // to send the body.
        send100Continue();
    }

    private void send100Continue() throws IOException, AccessException {
        // check if the socket should be kept alive
        // see if we need to send a 100 continue for post requests
        getResponseHeader().setField("Connection", "Keep-Alive");
        setResponse(100, HTTPMessages.getClientMessage("16"));
        getResponse().send();
        getResponse().getOutputStream().flush();

        // reset response header here
        setResponse(new HTTPResponse(getOutStream()));
        setResponseHeader(getResponse().getHeader());

        initProtocolProps();
    }

    @SuppressWarnings("deprecation")
    private void processSpecialHeaders() throws IOException {

        HttpHeader header = getRequestHeader();

        try {
            // first check for client certs forwarded by the internal listener
            if (listener.isRegularInternalListener()) {
                setCertificateChain(getCertChainFromHeader(header));
            }

            String clientHost = header
                    .getFieldValue("$$$WebmReverseInvokeClientHost");
            // Each reverse-invoke header is cleared right after reading, so later code and
            // services never see it. Empty values are ignored.
            header.clearField("$$$WebmReverseInvokeClientHost");
            if (clientHost != null && clientHost.length() > 0) {
                setClientHost(clientHost);
            }

            // see if caller is Webm
            String riHost = header.getFieldValue("$$$WebmReverseInvokeHost");
            header.clearField("$$$WebmReverseInvokeHost");
            if (riHost != null && riHost.length() > 0) {
                setRevInvHost(riHost);
            }

            // see if caller is Webm
            String riPort = header.getFieldValue("$$$WebmReverseInvokePort");
            header.clearField("$$$WebmReverseInvokePort");
            if (riPort != null && riPort.length() > 0) {
                setRevInvPort(riPort);
            }
            //we've changed the passed in request headers, refresh
            // transport
            refreshTransport();
        } catch (java.lang.Exception e) {
            // Any failure surfaces as an IOException carrying only the message.
            throw new IOException(e.getMessage());
        }
    }

    private void refreshTransport() {
        // Assumes the transport properties already hold an entry for this protocol.
        Values transport = (Values) gProp.get("transport");
        Values val = (Values) transport.get(getProtocol());
        val.put("requestHdrs", getRequestHeaderAsValues());
        transport.put(getProtocol(), val);
        gProp.put("transport", transport);
    }

    /**
     * Reads $$$WebmCertCount, then $$$WebmCert-0 up to count-1, each a Base64 encoded certificate,
     * clearing each header. Returns null without a count header and an empty array for a count of
     * zero. A missing certificate leaves a null slot. A non-numeric or negative count ends in an
     * IOException.
     */
    private X509Certificate[] getCertChainFromHeader(HttpHeader header)
            throws IOException {

        X509Certificate[] chain = null;
        String certCount = header.getFieldValue("$$$WebmCertCount");
        header.clearField("$$$WebmCertCount");
        try {
            if (certCount != null && certCount.length() > 0) {
                int cnt = Integer.parseInt(certCount);
                chain = new X509Certificate[cnt];

                for (int i = 0; i < cnt; i++) {
                	String cert = header.getFieldValue("$$$WebmCert-" + i);
                    header.clearField("$$$WebmCert-" + i);
                    if (cert != null && cert.length() > 0) {
                        byte[] b = Base64.decode(cert.getBytes());
                        CertificateFactory.getInstance("X.509");
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(
                                b);
                        chain[i] = new iaik.x509.X509Certificate(byteStream);
                    }
                }
            }
        } catch (java.lang.Exception e) {
            throw new IOException(e.getMessage());
        }
        return chain;
    }

    private Session getOrCreateSession(String ssnid) throws IOException,
            AccessException {
        Session session = null;

        SessionManager sessMgr = null;

        try {
            // IOException and AccessException pass through unchanged. Anything else becomes an
            // IOException that keeps the original stack trace.
            sessMgr = SessionManager.create();
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else if (e instanceof AccessException) {
                throw (AccessException) e;
            } else {
                IOException ioe = new IOException(e.getLocalizedMessage());
                ioe.setStackTrace(e.getStackTrace());
                throw ioe;
            }
        }

        String ssnName = getRemoteAddr();
        if (ssnName == null) ssnName = "(stream)"; // unix domain
                                                   // socket

        int diagPort = Integer.getInteger("watt.server.diagnostic.port", 9999)
                .intValue();

        //
        // First time connection.
        //
        if (ssnid == null || ssnid.length() == 0) {
            boolean serviceIsStateful = isServiceStateful();
            if (serviceIsStateful) {
                // The lock makes the stateful-session limit check and the creation one step, so
                // concurrent requests cannot both pass the check.
                synchronized ( sessMgr ) {
                    try	{
                        // Requests on the diagnostic port skip the limit. Their sessions are
                        // flagged diagnostic and are not counted in statistics.
                        if (_localPort != diagPort) {
                            sessMgr.validateNumberOfStatefulSessions(serviceIsStateful);
                        }
                    } catch (AccessException ex) {
                        // The 503 is set before rethrowing so the client gets a status.
                        setResponse(503, HTTPMessages.getClientMessage("3"));
                        throw ex;
                    }
                    session = sessMgr.createContext(ssnName, getSocket(), 
                                                    listener.getClientAuth());
                    if (session != null) {
                        session.setSessionFate(0);
                        ssnid = session.getSessionID();
                        session.setStateful(true);
                        if (_localPort == diagPort) {
                            session.setDiagnostic(true);
                        } else {
                            Statistics.startStatefulSession();
                        }
                    }
                }
            } else {
                session = sessMgr.createContext(ssnName, getSocket(), 
                                                listener.getClientAuth());
                if (session != null) {
                    session.setSessionFate(0);
                    ssnid = session.getSessionID();
                }
            }
            JournalLogger.log(3, 12, 9, ssnid);

        } else {
            //
            // There is a session id
            //
            // First check for a mapped ssnid. If not found
            // then check for an actual session.
            //
            session = sessMgr.getSession(ssnid);
            if (session == null) {
                session = sessMgr.findSession(ssnid);
                if (session == null) {
                    synchronized ( sessMgr ) {
                        boolean isServiceStateful = isServiceStateful();
                        try	{
                            sessMgr.validateNumberOfStatefulSessions(isServiceStateful);
                        } catch (AccessException ex) {
                            setResponse(503, HTTPMessages.getClientMessage("3"));
                            throw ex;
                        }
                        //
                        // Couldn't find a session
                        //
                        // Create a new one. Set the ssnid to the new one.
                        //
                        session = sessMgr.createContext(ssnName, getSocket(), 
                                                        listener.getClientAuth());
                        if (session != null) {
                            session.setSessionFate(10);

                            // track the unmapped ssnid so we don't have
                            // to recreate a new session
                            sessMgr.mapSessionIDs(ssnid, session.getSessionID());
                        }
                        if (isServiceStateful && session != null) {
                            session.setStateful(true);
                            if (_localPort == diagPort) {
                                session.setDiagnostic(true);
                            } else {
                                Statistics.startStatefulSession();
                            }
                        }
                    }
                    if (session != null)
                        JournalLogger.log(4, 12, 9, ssnid, session
                                    .getSessionID());
                } else {
                    //
                    // Found the session -> map to the new one
                    //
                    session.update();

                    session.setSessionFate(10);

                    JournalLogger.log(5, 12, 9, ssnid, session
                                    .getSessionID());

                }

            } else {
                //
                // The sessionID maps to a current session so, this the
                // session.
                //

                session.update();
                if (session.getRestored()){

                    session.setSessionFate(30);

                    JournalLogger.log(7, 12, 9, ssnid);

                } else {
                    session.setSessionFate(20);

                    JournalLogger.log(6, 12, 9, ssnid);

                }

            }
        }

        if (session != null) {
            // set the iContext
            session.setIContext(giContext);
            return session;
        }

        // A null session means none could be created: 503 with a quiesced reason or a limit
        // reason.
        if (StateManager.isQuiesced()) {
            setResponse(503, HTTPMessages.getClientMessage("3"));
            throw new AccessException(AccessExceptionBundle.class,
                    AccessExceptionBundle.NOT_ACCEPT_REQS, "");
        } else {
            setResponse(503, HTTPMessages.getClientMessage("4"));
            throw new AccessException(AccessExceptionBundle.class,
                    AccessExceptionBundle.SERVER_REACH_LIMIT, "");
        }
    }

    /**
     * Example: "ssnid=abc; x=1" gives idx 0 and end 9, returning "abc". Only ';' ends the value,
     * and "ssnid=;" yields an empty id, which is treated as a first connection.
     */
    private static String getSessionIDFromCookie(String cookie) {
        // A cookie looks like
        // 'ssnid=BoTLIN2e803PMbJAuZwY5g1BPdnb9YaueNgYNN,
        // JSESSIONID=abcdefghijklmnop; $Version="1"; $Path="/A"; ...'
        //
        if (cookie == null) return null;

        int idx = cookie.indexOf("ssnid=");
        if (idx < 0) {
            return null;
        }
        int end = cookie.indexOf(";", idx + 1);

        if (end < 0) return cookie.substring(idx + 6);

        return cookie.substring(idx + 6, end);

    }

    @Override
    public String getProtocol() {
        return "http";
    }

    @Override
    public String getSubProtocol() {
        return isSSL() ? "HTTPS" : "HTTP";
    }

    public String getRevInvHost() {
        return this.revinvHost;
    }

    public void setRevInvHost(String revinvHost) {
        this.revinvHost = revinvHost;
    }

    public String getRevInvPort() {
        return this.revinvPort;
    }

    public void setRevInvPort(String revinvPort) {
        this.revinvPort = revinvPort;
    }

    public String getClientHost() {
        return this.clientHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public User getAuthenticatedUser() throws AccessException, IOException {
        return getAuthenticatedUser(InvokeState.getCurrentSession());
    }

    public User getAuthenticatedUser(Session session) throws AccessException,
            IOException {

        // Groups that skip client authentication always get the default user.
        if (skipClientAuth()) return UserManager.getDefaultUser();

        User user = null;

        try {
            // First check for pre-authenticated sessions
            if (session != null) {
                user = session.getUser();
                // A session user is reused unless the last attempt failed or it is "Default";
                // otherwise credentials are checked again.
                if (user != null && !session.lastAuthFailed()
                        && !user.getName().equals("Default")) {
                    // set user name to be logged
                    setUserName(user.getName());
                    setUserPass(user.getPassword());
                    // note the source of the authentication
                    JournalLogger.log(8, 12, 9, session.getSessionID(),
                            user.getSourceName());
                    return user;
                }

                // previous authentication failure is not cached
                user = null;
                // The failure flag is cleared so it affects only the one request after the
                // failure.
                session.setLastAuthFailed(false);
            }

            // try ssl cert auth if supported
            if (listener.getClientAuth() != null
                    && !"none".equals(listener.getClientAuth())) {
                // A failed certificate check is swallowed here; the "require" check below decides
                // whether that is fatal.
                try {
                    user = getSSLAuthenticatedUser(session);
                } catch (AccessException ae) {
                    // cert auth failed, try user/pass auth below if group
                    // setting allows it
                }
            }

            // Did Cert Auth fail for group set to 'require'?
            if (user == null && "require".equals(listener.getClientAuth())) {
                // cert auth failed but authorization not allowed
                throw new AccessException(AccessExceptionBundle.class,
                        AccessExceptionBundle.INVALID_CREDENTIALS, "");
            }

            // for non-required cert auth, try basic auth if necessary
            if (!"require".equals(listener.getClientAuth()) && user == null) {
                user = getBasicAuthenticatedUser(session);
            }
            return user;

        } finally {
            // Runs on every exit, including thrown exceptions.
            getRespHdr().clearField("Authorization");
        }
    }

    private User getBasicAuthenticatedUser(Session session)
            throws AccessException {

        User user = null;

        setUserName(null);
        setUserPass(null);

        // parse user info from basic HTTP auth scheme header
        String auth = getRequestFieldValue("Authorization");
        if (auth != null) {
            // Takes everything after the first space, so "Basic dXNl..." decodes the token.
            // Without a space, indexOf gives -1 and the whole value is decoded.
            String authStr = Base64.decode(auth.substring(auth.indexOf(' ') + 1));
            if (authStr != null && authStr.indexOf(':') >= 0) {
                // Split at the first ':', so the password may contain ':'. Example: "user:p:w"
                // gives name "user" and password "p:w". No ':' leaves the name null and goes to
                // the anonymous path.
                setUserName(authStr.substring(0, authStr.indexOf(':')));
                setUserPass(authStr.substring(authStr.indexOf(':') + 1,
                        authStr.length()));
            }
        }

        // allow anonymous user (default user), if no user/password was
        // received
        if (getUserName() == null) {
            // fail if reverse invoke and group authorization set to anonymous
            if (listener.isReverseInvokeListener() && !skipClientAuth()) {
                throw new AccessException(AccessExceptionBundle.class,
                        AccessExceptionBundle.INVALID_CREDENTIALS, "");
            }

            // Check to see if header fields are to be used for client
            // authentication
            // Return UserManager.getDefaultUser()
            // just because basic auth credentials were not passed, so we
            // don't mistakenly authenticate to IS wrt Exposed port
            // Explicit URL Query should take precedence and basic auth
            // shouldn't be used
            // in that case.
            if (useHeaderFieldsForAuthentication && !(getUrlQuery() == null)
                    && !ISCredentials.isSamlPresent(getUrlQuery())) return UserManager.getDefaultUser();
        }

        try {
        	// Create a credential
            ISCredentials cred = ISCredentials.create(getUserName(),
                    getUserPass() != null ? getUserPass().toCharArray() : null,
                    getRequestHeader(), getResponseHeader(), getUrlQuery());

            // authenticate the credential for this session
            user = AuthenticationManager.authenticate(cred, session, this);

            if (user == null) user = UserManager.getDefaultUser();
            // set user name to be logged
            setUserName(user.getName());

        } catch (AccessException e) {
            // anonymous user is allowed to authenticate if allowed by
            // group
            if (skipClientAuth() || getUserName() == null) {
                user = UserManager.getDefaultUser();
            } else {
                throw e;
            }
        }

        return user;
    }

    private User getSSLAuthenticatedUser(Session session)
            throws AccessException {

        User user = null;

        // note: user inputted through basic auth is remembered for logging,
        // but ignored
        setUserName(null);
        setUserPass(null);

        // No chain returns null so the caller can fall back to basic authentication.
        if (getCertificateChain() == null) return null;

        // Create a credential
        ISCredentials creds = ISCredentials.create(getCertificateChain(),
                getRequestHeader(), getResponseHeader(), getUrlQuery());
        creds.setListenerTruststore(getListenerTruststore());

        user = AuthenticationManager.authenticate(creds, session, this);

        if (user != null) {
            // set user name to be logged
            setUserName(user.getName());
            setUserPass(user.getPassword());

            JournalLogger.logDebugPlus(4, 1, 12);

        }

        return user;
    }

    /*
     * Rewrites an absolute request URL as a relative one and splits the
     * request URL into path, query and anchor.
     */
    protected void checkURLSanity() {
        boolean getAnchor = true;
        // Keep the original request URL from header intact.
        String ru = getHttpRequestUrl();
        try {
            // is this an absolute URL?
            // for security reasons, absolute URL must be rewritten as a
            // relative URL
            if (ru.charAt(0) != '/') {
                // URL.getFile keeps path and query but drops scheme, host and fragment.
                URL u = new URL(ru);
                ru = u.getFile();
                setHttpRequestUrlAnchor(u.getRef()); // could be null
                getAnchor = false;
            }
        } catch (MalformedURLException e) {
        }

        // Remove starting critter
        ru = ru.substring(1);
        setHttpRequestUrl(ru);

        String s = ru;

        int iQuest = s.indexOf('?');
        int iLength = s.length();
        setHttpRequestUrlQuery(null);
        setHttpRequestUrlAnchor(null);

        if (getAnchor) {
            if (iQuest != -1) {
                int iPound = s.indexOf('#');
                setHttpRequestUrl(s.substring(0, iQuest));
                // wrong: foo?bar#bf?boo (should be foo?bar%23bf?boo)
                if ((iPound != -1) && (iPound > iQuest)) {
                    setHttpRequestUrlQuery(s.substring(iQuest + 1, iPound));
                    // there can be no % escaped pounds in anchor (#)
                    setHttpRequestUrlAnchor(s.substring(iPound + 1, iLength));
                } else {
                    setHttpRequestUrlQuery(s.substring(iQuest + 1, iLength));
                }
            } else {
                // same as above w/o an assumed anchor
                setHttpRequestUrl(s);
            }
        } else { /* no extraction base on the anchor */
            // An absolute URL has already lost its fragment, so any '#' left stays in the query.
            if (iQuest != -1) {
                setHttpRequestUrl(s.substring(0, iQuest));
                setHttpRequestUrlQuery(s.substring(iQuest + 1, iLength));
            } else {
                setHttpRequestUrl(s);
            }
        }
    }

    @Override
    public X509Certificate[] getCertificateChain() {
        // Resolved lazily and cached. On failure the field stays null and the next call tries
        // again.
        if (chain == null) {
            if (listener.isRegularInternalListener()) {
                try {
                    // Internal listeners get client certificates through forwarded headers, not
                    // from the socket.
                    chain = getCertChainFromHeader(getRequestHeader());
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else if (isSSL()) {
                chain = ((SSLSocket) (Object) getSocket()).getPeerCertificateChain();
            }
        }

        return chain;
    }

    @Override
    public void setCertificateChain(X509Certificate[] chain) {
        this.chain = chain;
    }

    public static void setUseHeaderFieldsForAuthentication(boolean useHeaderFieldsForAuthentication) {
        HTTPState.useHeaderFieldsForAuthentication = useHeaderFieldsForAuthentication;
    }

    public void resolveAlias() {
        String use = URLAliasAdmin.resolveUrlAlias(gReqUrl);

        // Nothing changes when the alias resolves to the same path.
        if(gReqUrl.equals(use)) return;

        gReqUrl = use;
        if (gURLQuery != null) use += "?" + gURLQuery;

        // The request line needs the leading '/' and the query re-appended, since gReqUrl holds
        // neither.
        use = "/" + use;
        gReqHdr.overwriteReqUrl(use);
        gRequest.overwriteReqUrl(use);
    }

    protected String getDirective(ProtocolState state) {
        String directive = "invoke";
        // A URL that starts with "invoke" always uses that directive; others use the configured
        // watt.server.invokeDirective.
        if (this.getHttpRequestUrl().startsWith("invoke")) {
            return directive;
        }
        directive = Config.getProperty("invoke", "watt.server.invokeDirective");
        return directive;
    }

    private boolean isServiceStateful() {
        String directive = getDirective(this);
        if (!getHttpRequestUrl().startsWith(directive)) return false;

        // Example: "invoke/pkg.folder/svc" leaves "/pkg.folder/svc", split on '/' and ':' into
        // "pkg.folder" and "svc". "invoke/pkg:svc" splits the same way.
        String svcid = getHttpRequestUrl().substring(directive.length());
        StringTokenizer st = new StringTokenizer(svcid, "/:");
        try {
            if (st.countTokens() < 2) return false;

            NSName svcName = NSName.create(st.nextToken(), st.nextToken());
            BaseService service = Namespace.getService(svcName);
            // Any failure, such as a service that is not found, falls through and counts as
            // stateless.
            return (!service.isStateless());
        } catch (Exception e) {
        }

        return false;
    }
}

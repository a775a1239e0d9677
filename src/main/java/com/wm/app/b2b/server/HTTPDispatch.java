package com.wm.app.b2b.server;

import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.net.HttpFormatException;
import com.wm.net.resources.ServerListenerExceptionBundle;
import com.wm.net.resources.ServerListenerExceptionBundle_en;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import iaik.asn1.ObjectID;
import iaik.security.ssl.SSLSocket;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPDispatch extends Dispatch {

    public static final int HTPSLS0021 = 21;

    public static final int HTPSLS0022 = 22;

    public static final int HTPSLS0023 = 23;

    public static final String INVOKE_DIRECTIVE = "invoke";

    static final boolean DEBUG = false;
    static Date date;

    // The map of HTTPHandlers to be used by the dispatcher
    public static Map<String, HTTPHandler> httpHandlers;
    static HTTPHandler defaultHandler;

    // These are used to keep track of the last denied request
    // for a given URL.
    static Hashtable<String, Date> lastDenyInvoke;
    /**
     * Login failure count and last denial time are static, so they count across all connections
     * and dispatches.
     */
    static int gLoginFailures;
    static long gLastDeny;

    public static void init () {
        initHandlerMap();
        // add the handler for handling invocations
        HTTPHandler invokeHandler = new HTTPInvokeHandler();
        addHandler(INVOKE_DIRECTIVE, invokeHandler);
        String directive = System.getProperty ("watt.server.invokeDirective");
        // A custom invoke directive from the system property is added as a second name for the
        // same handler; an empty value or one equal to "invoke" adds nothing.
        if (directive != null && directive.length() > 0  &&
            ! directive.equals(INVOKE_DIRECTIVE)) {
            addHandler (directive, invokeHandler);
        }

        // add the default handler and two protocol handlers
        HTTPDocHandler.init();
        // The doc handler is the fallback used when no directive handler accepts the request, so
        // it is not in the directive map.
        defaultHandler = new HTTPDocHandler();
        addHandler("wm-message", new HTTPMessageHandler());
        addHandler(SOAP.getSOAPdirective(), new HTTPSOAPHandler());

        // add the REST handler
        RESTHandler restHandler = new RESTHandler();
        addHandler("rest", restHandler);
        directive = System.getProperty ("watt.server.RESTDirective");
        // A custom REST directive is an alias for the same REST handler, added only when non-empty
        // and different from "rest".
        if (directive != null && directive.length() > 0  &&
            ! directive.equals("rest")) {
            addHandler (directive, restHandler);
        }

        // add the WebServices 2.0 handler
        addHandler("ws", new HTTPRootWebServicesHandler());

        // add the WebServices handler
		addHandler("oldws", new HTTPWebServicesHandler());

        // Denial times are kept per request URL and shared by all connections.
        lastDenyInvoke = new Hashtable<>();
        gLoginFailures = 0;
    }

    /** Init the cache for handlers **/
    private static void initHandlerMap() {
        // The map is created lazily so addHandler works even before init has run; existing entries
        // are kept on later calls.
        if (httpHandlers == null) {
            httpHandlers = new ConcurrentHashMap<>(8);
        }
    }

    /** Adds a new HTTPHandler to the caches **/
    public static void addHandler(String directive, HTTPHandler handler) {
        initHandlerMap();
        httpHandlers.put(directive.toLowerCase(), handler);
    }

    /** Removes a HTTPHandler from the caches **/
    public static void removeHandler(String directive) {
        httpHandlers.remove(directive.toLowerCase());
    }

    /** Retrieve a HTTPHandler from the caches **/
    public static HTTPHandler getHandler(String directive) {
        HTTPHandler handler = null;
        if (directive != null) {
            // Case is ignored here because the key is lowercased the same way as in addHandler.
            handler = httpHandlers.get(directive.toLowerCase());
        }
        return handler;
    }

    protected HTTPServerListenerIf listener;
    public HTTPDispatch (Socket conn, String listenerKey,
                         Values context) throws IOException {
        super(conn, listenerKey, context);
        this.listener = (HTTPServerListenerIf)
            ListenerAdmin.getListener(listenerKey);
    }

    /** Notify a regular internal listener that the connection is closing **/
    protected void handleConnectionClose() {
        if (this.listener != null) {
            if (this.listener.isRegularInternalListener()) {
                // Only regular internal listeners are told the connection is closing.
                this.listener.handleConnectionClose();
            }
        }
    }

    /** Run the request through a handler **/
    protected boolean handleRequest(boolean defAllowed)
        throws IOException, AccessException {

        HTTPHandler handler = getHandler();
        if (handler != null) {
            // A handler that returns false lets the request fall through to the default handler
            // when that is allowed.
            if (handler.process(this.gState)) {
                return true;
            }
        }

        // handle the default request
        if (defAllowed) {
            HTTPHandler defaultHandler = getDefaultHandler();
            if (defaultHandler.process(this.gState)) {
                return true;
            }
        } else {
            String errMsg = "";
            HttpFormatException he;
            he = new HttpFormatException(HttpMessageBundle.class, "10", errMsg, 404);
            throw he;
        }

        return false;
    }

    /** handle the creation of the gState object **/
    protected void getState() throws IOException {
        // The state object is bound to this dispatch's listener before the socket streams are
        // attached.
        this.gState = new HTTPState(this.listener);

        // process the input and output streams for this connection
        this.gState.initSocket(conn);
    }

    /** returns the cached number of login failures **/
    protected long getLoginFailures() {
        return gLoginFailures;
    }

    /** sets the cached number of login failures **/
    protected void setLoginFailures(int value) {
        gLoginFailures = value;
    }

    /** increments the cached number of failed login attempts **/
    protected void incLoginFailures() {
        gLoginFailures++;
    }

    /** returns the time of the last denial of service **/
    protected long getLastDeny() {
        return gLastDeny;
    }

    /** sets the cached time of the last denied service **/
    protected void setLastDeny(long value) {
        gLastDeny = value;
    }

    /** get the last denial time recorded for this URL **/
    protected Date getLastDenyInvoke() {
        return lastDenyInvoke.get(gState.gReqUrl);
    }

    /** set the last denial time recorded for this URL **/
    protected void setLastDenyInvoke(long now) {
        lastDenyInvoke.put(gState.gReqUrl, new Date(now));
    }

    /** return the default HTTPHandler **/
    protected HTTPHandler getDefaultHandler() {
        return defaultHandler;
    }

    /** return the first level HTTPHandler
        @return null if the request does not have an associated handler
      **/
    protected HTTPHandler getHandler() {
        // Get the url, and look for the first path fragment
        String url = this.gState.gReqUrl;
        // The directive is the URL up to its first slash, or the whole URL when it has none;
        // "invoke/a.b" gives "invoke".
        int slash = url.indexOf("/");
        String directive = url;
        if (slash > -1) {
            directive = url.substring(0, slash);
        }

        // addHandler stores keys in lowercase and this lookup lowercases the segment the same
        // way, so a directive is found whatever its case.
        return httpHandlers.get(directive.toLowerCase());
    }

    /** we first do the handshake, then check the cert **/
    protected void handleHandshake() throws IOException {
        // The handshake and certificate checks run only once per connection; later calls on the
        // same dispatch return at once.
        if (firsttime == false) {
            //not first time - return back to calling method
            return;
        }
        firsttime = false;

        if (this.listener.isSSL()) {
            SSLSocket sslConn = (SSLSocket)conn;

            sslConn.startHandshake();

            // Let's check if the client certificate is valid
            // We should only check client certificate validity only
            // if we want to enforce client auth.
            IaikSecureSocket iss;
            // The listener's socket factory is taken to be an IaikSecureSocket here; its
            // properties supply the clientAuth mode read below.
            iss = (IaikSecureSocket)(Object)this.listener.getSocketFactory();

            Values listProps = new Values();
            iss.getProperties(listProps);
            String authType = listProps.getString("clientAuth");

            // Host name and key purpose checks apply only when the listener requests or requires a
            // client certificate; any other clientAuth value skips them.
            if ("request".equals(authType) || "require".equals(authType)) {
                // client auth: verify host name and server
                // authentication key purpose

                X509Certificate[] chain = null;
                X509Certificate clientCert = null;
                iaik.x509.X509Certificate cert = null;

                // get client certificate chain
                chain = sslConn.getPeerCertificateChain();

                // check client certificate chain
                if (chain != null && chain.length > 0 && chain[0] != null) {
                    clientCert = chain[0];

                    try {
                        // get client certificate
                        cert = new iaik.x509.X509Certificate(clientCert.getEncoded());
                    }
                    catch(CertificateException e) {
                        throw new IOException(e.getMessage());
                    }

                    //check host name
                    checkHostName(cert, ServerListenerExceptionBundle.HOSTNAME_VERIFICATION_FAILED);

                    //check server authentication key purpose
                    checkServerAuthenticationPurpose(cert, ServerListenerExceptionBundle.PURPOSE_VERIFICATION_FAILED);
                }
            }
            // Regular internal listeners skip the socket factory's client certificate check; every
            // other SSL listener runs it after the checks above.
            if (!this.listener.isRegularInternalListener()) {
                try {
                    iss.checkClientCert(conn);
                }
                catch (Exception e) {
                    throw new IOException(e.getMessage());
                }
            }
        }
    }

    /**
     * check client certificate host name 
     */
    protected void checkHostName(iaik.x509.X509Certificate cert, String excMsgKey) throws IOException {
        WmHostNameVerifier hostNameVerify;
        boolean isHostAllowed;
        String hostname = null;
        String checkHostName = null;
        String distinguishedName = null;
        String commonName = null;
        Collection<List<?>> subjectAltNames = null;
        String[] hostNames = null;
        // GeneralName tag 2 is dNSName in X.509, so only DNS entries of the alternative names are
        // compared with the peer host.
        final int dNSName = 2;
        //if host name check is false return back
        checkHostName = Config.getProperty("false", "watt.net.ssl.client.hostnameverification");
        // Only "true" and "log" turn the check on; "false" and any other value leave the
        // connection unchecked.
        if (checkHostName.equals("false")) {
            return;
        }
       
        //if host name check is log then log exception in debug mode
        if (checkHostName.equals("true") || checkHostName.equals("log")) {
            // Get peer hostname
            hostname = conn.getInetAddress().getCanonicalHostName();
            // Get hostname from certificate
            distinguishedName = cert.getSubjectX500Principal().getName();
            // The common name runs from "CN=" up to the next comma, so "CN=host1,O=x" yields
            // "host1". When CN is the last RDN there is no comma after it, commonName stays null
            // and the subject alternative names decide.
            int startIndex = distinguishedName.indexOf("CN=");
            int endIndex = 0;
            if (startIndex >= 0) {
        		endIndex = distinguishedName.indexOf(",", startIndex);
        		if (endIndex > startIndex)
        			commonName = distinguishedName.substring(startIndex + ("CN=").length(), endIndex);    			
            }
            //check peer host name is allowed
            isHostAllowed = hostname.equals(commonName);

            //check host name found in certificate
            if (!isHostAllowed) {
                hostNameVerify = new WmHostNameVerifier();
                try {
                    subjectAltNames = cert.getSubjectAlternativeNames();
                }
                catch(CertificateParsingException cpe) {
                  throw new IOException(cpe.getMessage());
                }
                if (subjectAltNames == null) {
                    JournalLogger.logDebugPlus(1, HTPSLS0022, 47, hostname);
                    // In "log" mode a failure is only written to the debug log and the connection
                    // goes on; in "true" mode it becomes an IOException.
                    if (!checkHostName.equals("log")) {
                        AccessException ae = new AccessException(ServerListenerExceptionBundle_en.class, excMsgKey, null);
                        throw new IOException(ae.getMessage());
                    }
                    return;
                }
                ArrayList<String> hostNameEntries = new ArrayList<String>();
                Iterator<?> names = subjectAltNames.iterator();
                while (names.hasNext()) {
                    List<?> values = (List<?>) names.next();
                    // Each alternative name entry is a two element list of type tag and value;
                    // entries of any other size are ignored.
                    if (values.size() == 2 ) {
                        Integer type = (Integer) values.get(0);
                        String name = (String) values.get(1);
                        if (type.intValue() == dNSName ) {
                            hostNameEntries.add(name);
                        }
                    }
                }
                hostNames = new String[0];
                hostNames = hostNameEntries.toArray(hostNames);

                //check peer host name is allowed
                if (!isHostAllowed) {
                    // The peer host name is the canonical name from a reverse lookup of the socket
                    // address, so the result depends on DNS for that address.
                    isHostAllowed = hostNameVerify.verifyServer(hostname, hostNames);
                }
                if (!isHostAllowed) {
                    JournalLogger.logDebugPlus(1, HTPSLS0022, 47, hostname);
                    if (!checkHostName.equals("log")) {
                        AccessException ae = new AccessException(ServerListenerExceptionBundle_en.class, excMsgKey, null);
                        throw new IOException(ae.getMessage());
                    }
                    return;
                }
            }
        }
    }
    /**
     * Check client certificate key purpose include ServerAuthentication or not
     */
    protected void checkServerAuthenticationPurpose(iaik.x509.X509Certificate cert, String excMsgKey) throws IOException {
        String checkServerAuthenticationPurpose = null;
        //if server authentication key purpose check is false return back
        checkServerAuthenticationPurpose = Config.getProperty("false", "watt.security.ssl.keypurposeverification");
        // Only "true" and "log" enable the key purpose check; other values skip it.
        if (checkServerAuthenticationPurpose.equals("false")) {
            return;
        }
        //if purpose check is log then log exception in debug mode
        if (checkServerAuthenticationPurpose.equals("true") || checkServerAuthenticationPurpose.equals("log")) {

            // This is the OID of the extended key usage extension.
            final String extendedKeyUsageOID = "2.5.29.37";
            // Get the key purpose for server authentication.
            ObjectID serverAuth = ExtendedKeyUsage.serverAuth;

            // get certificate extensions.
            V3Extension extension = null;
            try {
                extension = cert.getExtension(new ObjectID(extendedKeyUsageOID));
            }
            catch (X509ExtensionInitException ex) {
                throw new IOException(ex.getMessage());
            }
            // A certificate without an extended key usage extension fails the check.
            if (extension == null ||
                !(extension instanceof ExtendedKeyUsage)) {
                JournalLogger.logDebugPlus(1, HTPSLS0023, 47, null);
                if (!checkServerAuthenticationPurpose.equals("log")) {
                    AccessException ae =
                    new AccessException(ServerListenerExceptionBundle_en.class, excMsgKey, null);
                    throw new IOException(ae.getMessage());
                }
                return;
            }

            // Get key purpose ids.
            ObjectID[] keyPurposeIds = ((ExtendedKeyUsage) extension).getKeyPurposeIDs();
            // A non-critical extension passes whatever purposes it lists. A critical one passes
            // only when every listed purpose is server authentication, so critical serverAuth plus
            // clientAuth fails. A critical extension with no purposes fails in the else branch.
            if ((keyPurposeIds != null && keyPurposeIds.length != 0) || !extension.isCritical()) {
                for (int i = 0; i < keyPurposeIds.length; i++) {
                    if (extension.isCritical() && !serverAuth.equals(keyPurposeIds[i])) {
                        JournalLogger.logDebugPlus(1, HTPSLS0023, 47, null);
                        if (!checkServerAuthenticationPurpose.equals("log")) {
                            AccessException ae =
                            new AccessException(ServerListenerExceptionBundle_en.class, excMsgKey, null);
                            throw new IOException(ae.getMessage());
                        }
                        return;
                    }
                }
            }
            else {
                JournalLogger.logDebugPlus(1, HTPSLS0023, 47, null);
                if (!checkServerAuthenticationPurpose.equals("log")) {
                    AccessException ae =
                    new AccessException(ServerListenerExceptionBundle_en.class, excMsgKey, null);
                    throw new IOException(ae.getMessage());
                }
                return;
            }
        }
    }
}

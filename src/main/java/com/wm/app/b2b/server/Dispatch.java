package com.wm.app.b2b.server;

import com.wm.app.b2b.server.auth.UserNotFoundException;
import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;

public abstract class Dispatch implements Runnable {
    static final boolean DEBUG = false;
    private static final String secEventType = "AUTHENTICATION";
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";
    public static final int HTTPDSPTCH0001 = 1;
    public static final int HTTPDSPTCH0002 = 2;
    public static final int HTTPDSPTCH0003 = 3;
    public static final int HTTPDSPTCH0004 = 4;
    public static final int HTTPDSPTCH0005 = 5;
    public static final int HTTPDSPTCH0006 = 6;
    static int gLoginFailureLimit;
    static HashSet gDirectivesAllowed = null;
    HTTPState gState;
    Socket conn;

    String gListenerKey;
    Values gContext;
    boolean firsttime = true;

    /**
     * 处理逻辑：链接关闭处理：是否已经收到连接关闭头的标识，在获取请求头返回值中判断收到Connection状态值为“Close"
     */
    boolean needsConnectionCloseHeader = false;

    static LogWriter logFile;

    static {
        if (Boolean.getBoolean("watt.server.httplog")) {
            String filename = Server.getLogDir().getAbsolutePath()
                    + File.separatorChar + "http.log";
            logFile = LogManager.openLogWriter(filename);
        }

        String lf = System.getProperty("watt.server.loginFailureLimit", "5");
        try {
            // A non-numeric value sets the limit to 0, which turns off failure counting and the
            // notification mail. The sleep delay below still applies.
            gLoginFailureLimit = Integer.parseInt(lf);
        } catch (NumberFormatException e) {
            gLoginFailureLimit = 0;
        }

        // Setup the HTTP directives which are allowed to process.
        Dispatch.initAllowDirective();
    }

    /**
     * 处理逻辑：提取请求URL中的处理指令（第一个斜杠之前的部分）
     * @return
     */
    protected String getDirective() {
        String url = gState.gReqUrl;
        int slash;

        // Keep only the part before the first slash.
        slash = url.indexOf("/");
        if (slash >= 0) {
            url = url.substring(0, slash);
        }

        return url;
    }

    /**
     * 处理逻辑：检查指令在指定端口上是否允许
     * @param directive
     * @param port
     * @return
     */
    protected boolean allowed(String directive, int port) {
        // Rule: a directive listed with the given port is allowed. A directive listed only for
        // other ports is denied on this port. A directive that is not listed at all is allowed
        // everywhere. Example: with "invoke" and "invoke5555" stored, port 5555 is allowed and
        // port 80 is denied.
        if (gDirectivesAllowed.contains(directive + port))
            return true; // port specific directive

        if (gDirectivesAllowed.contains(directive))
            return false; // generic directive but this port does not match

        return true; // no match. allowed.
    }

    /**
     * 处理逻辑：检查默认指令在指定端口上是否允许
     * @param port
     * @return
     */
    protected boolean allowDefault(int port) {
        // This applies the same port rule as allowed(), using the reserved name "default". The
        // result is passed to handleRequest rather than rejecting the request here.
        if (gDirectivesAllowed.contains("default" + port))
            return true; // port specific directive

        if (gDirectivesAllowed.contains("default"))
             return false; // generic default, but port does not match

        return true; // no match. allowed.
    }

    /**
     * 处理逻辑：初始化允许的指令列表
     */
    protected static synchronized void initAllowDirective() {
        // Do this only once.
        if (gDirectivesAllowed != null)
            return;

        String aio = Config.getProperty("watt.server.allowDirective");
        String[] list = Strings.getCSL(aio);

        gDirectivesAllowed = new HashSet();
        if (list != null) {
            String curdir = null;

            for (int i = 0; i < list.length; i++) {
                // A list entry that starts with a digit is a port and binds to the most recent
                // directive name. Example: "invoke,5555,5556,rest" stores "invoke", "invoke5555",
                // "invoke5556" and "rest". If the list starts with a port, the stored key is
                // "null" followed by the digits. An empty entry would make charAt(0) throw.
                if (Character.isDigit(list[i].charAt(0))) {
                    // a port entry applies to the preceding directive
                    gDirectivesAllowed.add(curdir + list[i]);
                } else {
                    curdir = list[i];
                    gDirectivesAllowed.add(curdir);
                }
            }
        }
    }

    /**
     * 处理逻辑：创建分发器
     * @param conn
     * @param listenerKey
     * @param context
     * @throws IOException
     */
    public Dispatch(Socket conn, String listenerKey, Values context) throws IOException {
        this.conn = conn;
        this.gListenerKey = listenerKey;
        this.gContext = context;
    }

    /**
     * 处理逻辑：协议状态的获取方法，因为每个协议都有它各自的初始化方法，所以交由子类实现
     */
    protected abstract void getState() throws IOException;

    protected abstract HTTPHandler getHandler();
    protected abstract HTTPHandler getDefaultHandler();
    protected abstract long getLastDeny();
    protected abstract void setLastDeny(long lastDeny);
    protected abstract long getLoginFailures();
    protected abstract void setLoginFailures(int failures);
    protected abstract void incLoginFailures();
    protected abstract Date getLastDenyInvoke();
    protected abstract void setLastDenyInvoke(long time);

    /**
     * 处理逻辑：处理握手，由子类实现
     */
    protected abstract void handleHandshake() throws IOException;

    /**
     * 处理逻辑：处理请求的方法
     * @param allowDefault 是否默认允许标识
     * @return
     * @throws IOException
     * @throws AccessException
     */
    protected abstract boolean handleRequest(boolean allowDefault) throws IOException, AccessException;

    protected void handleConnectionClose() { }

    /**
     * 处理逻辑：关闭HTTP连接
     * @param socket
     */
    protected void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                ;
            }
        }
    }

    /**
     * 处理逻辑：处理请求头
     * @throws AccessException
     * @throws IOException
     */
    protected void processHeader() throws AccessException, IOException {
        gState.processHeader();
    }

    /**
     * 处理逻辑：HTTP请求的处理线程
     */
    public void run() {
        do {
            InvokeState.setCurrentSocket(conn);
            InvokeState.setCurrentListenerKey(gListenerKey);
            long time = 0;
            try {
                // The protocol state is created once per connection and reused on every keep-alive
                // loop iteration. gState.clear() in finally resets it between requests.
                if (gState == null) {
                    // Get the state for the proper protocol.
                    getState();

                    // if truststore is set on the listener then the gState
                    // should be tagged with the same value
                    if (gContext.getBoolean("ssl")) {
                        String trustStore = gContext.getString("trustStore");
                        if (trustStore != null) {
                            gState.setListenerTruststore(trustStore);
                        }
                    }
                }

                // Skip client certificate authentication for reverse invoke
                // unless watt.server.revInvoke.proxyMapUserCerts is set to true
                if (this instanceof HTTPRevInvokeDispatch) {
                    String proxyMapUserCerts = Config.getProperty(
                            "watt.server.revInvoke.proxyMapUserCerts");
                    // Only the exact string "true" re-enables client certificate mapping for
                    // reverse invoke. Any other value, including "TRUE", skips it.
                    if (proxyMapUserCerts == null || !proxyMapUserCerts.equals("true")) {
                        gState.setSkipClientAuth(true);
                    }
                }

                // Name the thread after the client address.
                Thread.currentThread().setName(
                        Strings.cat("HTTP Handler ", gState.getHostAddr()));

                // Get the request header.
                gState.readHeader();

                handleHandshake();

                // Time the request.
                time = System.currentTimeMillis();
                switch (gState.getRequestType()) {
                    // Case labels are not in numeric order on purpose. Case 3 must sit directly
                    // above 0, 1, 2 and 6 so it falls through into their processing, and default
                    // must follow them so a false result from handleRequest falls into the 501
                    // branch. Reordering the labels changes behaviour.
                    case 3:
                        // No content for this request type; otherwise handled like the others.
                        HTTPResponse response = gState.getResponse();
                        response.setUseContent(false);
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        // collect headers
                        processHeader();

                        // Handle URL alias.
                        gState.resolveAlias();

                        // Extract specific handler directive.
                        String directive = getDirective();

                        // Figure out the accept port.
                        int port = gState.gSocket.getLocalPort();

                        // Check the allow directive.
                        boolean allow = allowed(directive, port);
                        boolean defallow = allowDefault(port);

                        if (allow == true) {
                            // Handle the request.
                            if (handleRequest(defallow) == true) break;
                        } else {
                            // Authentication Event for Unauthorized handler operation
                            if (AuditLogManager.isSecurityLogEnabled()) {
                                Object[] logVals = {directive, Integer.valueOf(port)};
                                AuditLogManager.securityLog(secEventType, "230",FAILURE, logVals);
                            }

                            throw new HttpFormatException(HttpMessageBundle.class,
                                "25", "", HttpURLConnection.HTTP_FORBIDDEN);
                        }
                    // Case 2 falls through here when handleRequest returns false, so an unhandled
                    // request ends as 501 Not Implemented and the connection is closed. Case 3
                    // falls through to the shared path after turning off response content.
                    default:
                        // Set the response for a not implemented error.
                        gState.setResponse(HttpURLConnection.HTTP_NOT_IMPLEMENTED,
                                HTTPMessages.getClientMessage("8"));
                        requestConnectionClose();
                        break;
                    case 5:
                        gState.setResponseFieldValue("Allow", "DELETE, GET, HEAD, POST, PUT, OPTIONS");
                        requestConnectionClose();
                        break;
                }
                /*
                 * if this header is HTTP 1.0 and it contains
                 * Connection: Keep-Alive header, we need to echo the
                 * Connection: Keep-Alive to the response header
                 */
                if (needsConnKeepAlive(gState.getRequestHeader())) {
                    gState.getResponseHeader().addField("Connection",
                            "Keep-Alive");
                }
            } catch (HttpFormatException e) {
                // Set the response for a invalid response.
                requestConnectionClose();
                String version = "";

                gState.gDidReadHeaderFail = true;
                gState.setResponse(e.getCode(), e.getMessage());
            } catch (AccessException e) {
                requestConnectionClose();

                // Check if the client presented a bad session ID.
                // This may just be a stale sid
                if (gState.badSidPresented() == true) {
                    // clean up session
                    Session session = InvokeState.getCurrentSession();
                    if (session != null)
                        gState.cleanUpSession(session.getSessionID());

                    // Set the response for a failure.
                    gState.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED,
                        HTTPMessages.getClientMessage("2"));
                } else if (e instanceof PortAccessException) {
                    // Set the response for a failure.
                    gState.setResponse(HttpURLConnection.HTTP_FORBIDDEN,
                            e.getLocalizedMessage(gState.getLocale()));
                    gState.safeCleanupSession(InvokeState.getCurrentSession());
                } else if (e instanceof UserNotFoundException) {
                    gState.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED,
                            e.getLocalizedMessage(gState.getLocale()));
                    gState.safeCleanupSession(InvokeState.getCurrentSession());
                } else if (e instanceof NotFoundException) {
                    gState.setResponse(HttpURLConnection.HTTP_NOT_FOUND,
                           e.getLocalizedMessage(gState.getLocale()));
                } else if (e instanceof MethodNotAllowedException) {
                    gState.setResponse(HttpURLConnection.HTTP_BAD_METHOD,
                            e.getLocalizedMessage(gState.getLocale()));
                } else if (gState.getResponseCode() < 400) {
                    // Set the response for a failure.
                    gState.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED,
                            e.getLocalizedMessage(gState.getLocale()));
                    gState.safeCleanupSession(InvokeState.getCurrentSession());

                    // Set the no access response message.
                    setNoAccessResponseMessage(gState);
                } else {
                    // Set the response message.
                    if (gState.getResponseMessage() == null || gState.getResponseMessage().equals("OK"))
                        gState.setResponseMessage(e.getLocalizedMessage(gState.getLocale()));
                }
                // set WWW "Authenticate" header for HTTP basic authentication
                // only if the client authentication is other than "require" mode
                // in this case the client must supply certificate
                String clientAuth = gContext.getString("clientAuth");
                // In "require" client-auth mode the client must present a certificate, so no Basic
                // challenge is offered.
                if(!"require".equals(clientAuth)){
                    String realm = System.getProperty("watt.server.http.securityRealm");
                    realm = (realm==null || realm.trim().length()==0) ? "Integration Server" : realm;
                    String basicAuthField = "Basic" + " realm=\"" + realm + "\"";
                    gState.setResponseFieldValue("WWW-Authenticate", basicAuthField);
                }
                // Check if the response was for the user not being authenticated
                if (gState.getUserName() != null) {
                    // Check if the request was denied before
                    long lastDeny = 0;
                    long now = System.currentTimeMillis();
    
                    if (getLastDeny() > 0)
                        lastDeny = now - getLastDeny();
    
                    // The stored value becomes this elapsed interval, not a timestamp. On the next
                    // denial, getLastDeny() > 0 measures the current time against that interval.
                    setLastDeny(lastDeny);
    
                    long sleepTime = 1000; // default wait is 1 second
                    // If connected, flag the last time we received a failure
                    Session session = InvokeState.getCurrentSession();
                    if (session != null)
                        session.setLastAuthFailed(true);
    
                    // Log failed login attemps
                    if (gLoginFailureLimit > 0) {
                        //
                        // We use last denied time to detect a serial attack on this dispatcher.
                        // If the last denial of service request was fairly recent we want to
                        // inrement our count.
                        //
                        if (lastDeny < gLoginFailureLimit)
                            incLoginFailures();
    
                        // If the login attemps have exceeded the limit
                        if (getLoginFailures() > gLoginFailureLimit) {
                            // Reset the login failures.
                            setLoginFailures(0);

                            // Send email.
                            ResourceBundle bundle =
                                ResourceBundle.getBundle("com.wm.app.b2b.server.resources.EmailMessageBundle");
    
                            String subject = bundle.getString(EmailMessageBundle.LOGIN_FAILURE_SUBJECT);
                            String body = bundle.getString(EmailMessageBundle.LOGIN_FAILURE_BODY);
                            Integer iPort = new Integer(gState.getLocalPort());
                            String localPort = iPort.toString();
                            Object[] subs = { gState.getUserName(),  localPort};
                            body = MessageFormat.format(body, subs);
    
                            Server.sendMail(subject, body);
                        }
                    }
    
                    //
                    // Wait at least a second before servicing this request, and longer
                    // if the last denial was within the past minute.
                    //
                    Date dld = getLastDenyInvoke();
                    // The delay grows as the previous denied invoke gets more recent. Example: a
                    // denial 20 s after the last one sleeps 1000 + (60000 - 20000) / 10 = 5000 ms.
                    // After a minute or more it sleeps only the base 1000 ms.
                    if (dld != null) {
                        long last = now - dld.getTime();
                        if (last < 60 * 1000L)
                            sleepTime += (60 * 1000L - last) / 10L;
                    }
    
                    try {
                        Thread.sleep(sleepTime);
                    } catch(Exception se) {
                        ;
                    }
    
                    // The timestamp is recorded after sleeping, so the next gap is measured from
                    // the end of this delay.
                    setLastDenyInvoke(now);

                    Object[] logVals = {gState.getUserName(),
                              gState.getLocalPort()+" -> '"+gState.getHttpRequestUrl()+"'",
                              gState.getHostAddr().toString()};

                    // Authentication Event for user authentication failure.
                    if (AuditLogManager.isSecurityLogEnabled()) {
                        AuditLogManager.securityLog(secEventType, "150", FAILURE, logVals);
                    }

                    // Log the failure to the journal.
                    JournalLogger.logCritical(2, 53, logVals);
                }

                Session context = InvokeState.getCurrentSession();
                String ssnid = context!=null ? context.getSessionID() : "system";

                if (!gState.badSidPresented()) {
                    // send an alarm event
                    AlarmEvent event = new AlarmEvent(new Date(), gState.getHttpRequestUrl(), ssnid,
                                            "type:"+e.getClass().getName()+
                                            " user:"+gState.getUserName()+
                                            " port:"+gState.getLocalPort()+"' from:" +
                                            gState.getHostAddr().toString()+" msg:"+e.getMessage());
                    EventManager.sendEvent(event);
                }
            } catch (IOException e) {
                forceConnectionClose();
                gState.setResponse(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        e.getMessage());
            } catch (Throwable e) {
                // No matter what exception is thrown log the error and keep the service running.
                forceConnectionClose();
                gState.setResponse(HttpURLConnection.HTTP_FORBIDDEN,
                        e.getMessage());

                // Log the failure to the journal.
                JournalLogger.logDebugPlus(3, 3, 53, e.getLocalizedMessage());

                // Only log the exception if it is a run time exception.
                // No need to log the java.lang.Error and java.lang.Exception.
                if (e instanceof java.lang.RuntimeException) {
                    // log error
                    Server.logError(e);
                }
            } finally {
                // Get the elapsed time.
                time = System.currentTimeMillis() - time;

                try {
                    // Check if the request header was processed.
                    if (gState.gDidReadHeader) {

                        // This runs before the response is sent so a close decision can still add
                        // "Connection: close" to the header.
                        if (connectionShouldClose(gState.getRequestHeader()))
                            requestConnectionClose();

                        // Flush the input stream.
                        if (gState.getRequest() != null) {
                            // Unread request body bytes are drained so the next request on a
                            // kept-alive connection starts at a header boundary.
                            gState.getRequest().drainInput();
                        }
                        // Clear the cache if the disconnect service was called.
                        handleLogOutAndShutdownSecurity();
                        
                        // Check if the response object exists.
                        // If not responseCode is -1 then the response was already sent.
                        if (gState.getResponse() != null && gState.getResponseCode() != -1) {
                            // Send the response.
                            gState.getResponse().send();
                        }
                    }
                    else if (gState.gDidReadHeaderFail)
                    {
                    	// Check if the response object exists.
                        // If not responseCode is -1 then the response was already sent.
                        if (gState.getResponse() != null && gState.getResponseCode() != -1) {
                            // Send the response.
                            gState.getResponse().send();
                        }
                    }
                    if (gState.getResponseOutputStream() != null)
                        gState.getResponseOutputStream().flush();

                    // The socket or streams are closed here only when the loop will end.
                    // Keep-alive connections stay open for the next request.
                    if (gState.gLoop == false) {
                        if (gState.getSocket() != null) {
                            closeSocket(gState.getSocket()); // close only if we are going to close the connection
                        } else {
                            // if Socket is null and we are going to close the
                            // connection, then close the inputStream and
                            // outputstream
                            if (gState.getInStream() != null)
                                gState.getInStream().close();
                            if (gState.getOutStream() != null)
                                gState.getOutStream().close();
                        }
                    }
                
                } catch (IOException e) {
                    forceConnectionClose();
                } catch (Exception e) {
                    forceConnectionClose();
                    Server.logError(e);

                    JournalLogger.logDebugPlus(3, 5, 53,
                            e.getLocalizedMessage());
                }

                // Check if the log is defined.
                if (logFile != null && gState.gDidReadHeader) {
                    // Write to log.
                    logFile.write(gState.getResponse().getOutputSize() + " " + time + " "
                            + gState.getHostAddr()+ " " + gState.getInvokeState().getUser()+ " " + gState.getHttpRequestUrl());
                }

                InvokeState state = gState.getInvokeState();
                Session sess = null;
                NSService srvc = null;

                if (state != null) {
                    // if stateless and first time cleanup the temp state.
                    sess = state.getSession();
                    srvc = state.getService();
                }

                // Temporary session context is removed only for sessions created by this request
                // whose handler or service is stateless.
                if (sess != null && gState.isNewSession() == true) {
                    if (state.isDocHandlerStateless() == true ||
                            (srvc != null && (state.isSOAPServiceStateless() == true ||
                            (srvc instanceof BaseService &&
                                ((BaseService)state.getService()).isStateless() == true)))) {
                        StateManager.deleteContext(sess.getSessionID());
                        state.setDocHandlerStatelessStatus(false);
                        state.setSOAPServiceStatelessStatus(false);
                    }
                }

                // check if we are supposed to close the connection
                if (state != null && state.closeSocket()) {
                	requestConnectionClose();
                }

                // Delete the state.
                gState.clear();
            }
            // Envelope data is cleared so it does not carry over into the next request on the same
            // connection.
            if (gState.gLoop) {
                // The connection stays open; clear the envelope data of the invoke state.
                InvokeState istate = InvokeState.getCurrentState();
                if (istate != null) {
                    istate.setEnvelopeData(null);
                }
            }
        } while (gState.gLoop == true);
        closeSocket(gState.getSocket());
        handleConnectionClose();
    }

    /**
     * Determines whether or not the connection needs to close.
     * We check for the Connection header from the request header.
     * For 1.1 : default is keep alive
     * For 1.0  : default is close
     *
     */
    protected boolean connectionShouldClose(HttpHeader header) {
        boolean retval = false;
        String conn = header.getFieldValue("Connection");
        String version = header.getVersion();

        // For HTTP/1.1 only an explicit "close" ends the connection, and that also marks the
        // response to echo "Connection: close". HTTP/1.0 closes unless Keep-Alive is requested.
        // Any other version always closes.
        if ("HTTP/1.1".equalsIgnoreCase(version)) {
            if ("close".equalsIgnoreCase(conn)) {
                retval = true;
                needsConnectionCloseHeader = true;
            }
        } else if ("HTTP/1.0".equalsIgnoreCase(version)) {
            if (!"Keep-Alive".equalsIgnoreCase(conn)) {
                retval = true;
            }
        } else {             // close for an unknown version
            retval = true;
        }
        return retval;
    }

    private void setNoAccessResponseMessage(ProtocolState state) {
        try {
            String noAccessUrl = Config.getProperty("watt.server.noAccessURL");

            // When a no-access URL is configured, the body redirects the browser with script
            // instead of showing the HTML message.
            if (noAccessUrl != null) {
                state.gResponse.write(EncUtil.getNetBytes("<script language=" +
                    "\"JavaScript\">window.location.href=" + "\"" + noAccessUrl +
                        "\";</script>"));
            } else {
                String charset = "; charset=" +
                        EncodingNames.getIANAName(EncUtil.getNetEncoding());

                state.gRespHdr.setField("Content-Type", "text/html" + charset);

                state.gResponse.write(EncUtil.getNetBytes("<h4>" +
                        HTTPMessages.getClientMessage("13") + "</h4>\r\n"));
            }
        } catch (IOException ioe) {
            // A write failure ends the keep-alive loop because the response body is incomplete.
            gState.gLoop = false;
        }

    }

    /**
     * Returns true for any HTTP/1.1 header and for HTTP/1.0 with Keep-Alive. It is applied to the
     * response header, so "Connection: close" is written explicitly wherever keep-alive could
     * otherwise be assumed. A null header gives false.
     */
    protected boolean needsConnClose(HttpHeader header) {
        boolean retval = false;

        if (header != null) {
            String version = header.getVersion();

            String conn = header.getFieldValue("Connection");
            if ("HTTP/1.1".equalsIgnoreCase(version)) {
                retval = true;
            } else if ("HTTP/1.0".equalsIgnoreCase(version) &&
                    "Keep-Alive".equalsIgnoreCase(conn)) {
                retval = true;
            }
        }

        return retval;
    }

    /*
     * If the request is from HTTP 1.0 & connection has a "Keep-Alive"
     * value, we need to include "Connection: keep-alive" in the response and we
     * should not close the socket after request is processed
     */
    protected boolean needsConnKeepAlive(HttpHeader header) {
        boolean retval = false;

        if (header != null) {
            String version = header.getVersion();
            if ("HTTP/1.0".equalsIgnoreCase(version)) {
                String conn = header.getFieldValue("Connection");
                if ("Keep-Alive".equalsIgnoreCase(conn)) {
                    retval = true;
                }

            }
        }
        return retval;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Connection close request
    // /////////////////////////////////////////////////////////////////////////
    /**
     * Adds the "Connection: close" header to the response when needed.
     *
     */
    protected void addConnectionCloseHeader() {
        // If the client requested to close the connection.
        // or the client needs connection close header so that
        // HttpRespHeader would never insert KeepAlive in the
        // response header
        if (needsConnectionCloseHeader || needsConnClose(gState.getRespHdr())) {
            gState.getRespHdr().setField("Connection", "close");
        }
    }

    /**
     * Forces the connection to be close and does not allow further
     * requests from the client.
     */
    protected void requestConnectionClose() {
        forceConnectionClose();
    }

    /**
     * Final, so subclasses cannot change this: every error path stops the loop and marks the
     * response to close.
     */
    protected final void forceConnectionClose() {
        gState.gLoop = false;
        addConnectionCloseHeader();
    }
    
    private void handleLogOutAndShutdownSecurity(){
    	InvokeState state =gState.getInvokeState(); 
    	NSService srvc = null;
                 
    	if(state!=null){
    		srvc = state.getService();
    		
    	if(srvc != null) {
    		String str = srvc.getNSName().getFullName();
    		// After the disconnect service runs, caching is disabled and the session cookie id is
    		// cleared so the logged-out session is not reused.
    		if(str != null && str.equals("wm.server:disconnect")){
    			gState.setResponseFieldValue("Cache-Control", " no-cache, no-store, must-revalidate");
    			gState.setResponseFieldValue("Expires", " 0");
    			gState.clearCookieID();
    		}
    	}
    }
    }
}

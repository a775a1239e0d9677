package com.wm.net;

import com.wm.util.Base64;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP client context: the settings of a caller's requests (credentials, extra header fields,
 * time-out) and the connection of the request in progress. get and del send a request and return
 * the response body; getOutputStream starts a request with a body (PUT or POST) and
 * getFinalInputStream sends it and returns the response body. A response with an error status
 * (400 and up) is a NetException holding the body, but for a 500 or 400 one with a content type
 * (a SOAP fault), whose body is returned. Each request uses a connection of its own.
 */
public class HttpContext {

    public static final int PUT = 1;
    public static final int POST = 2;

    private String user;
    private String pass;
    private int timeoutMillis;
    /**
     * Persistent headers go with every request; tempHeaders go with the next request only and are
     * cleared once used.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, String> tempHeaders = new LinkedHashMap<String, String>();

    private Socket socket;
    private HttpHeader reqHdr;
    private HttpHeader respHdr;
    private HttpOutputStream out;
    private ByteArrayOutputStream body;

    public HttpContext() {
    }

    /** A context with the same settings, and no connection of its own yet. */
    public HttpContext getClone() {
        // Copies credentials, time-out and persistent headers, not the temporary headers or any
        // connection state.
        HttpContext c = new HttpContext();
        c.user = user;
        c.pass = pass;
        c.timeoutMillis = timeoutMillis;
        c.headers.putAll(headers);
        return c;
    }

    public void setAuth(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    /** Connection settings: "timeout", in seconds. */
    public void setConnectionContext(Values ctx) {
        String t = ctx == null ? null : ctx.getString("timeout");
        if (t != null) {
            try {
                // Seconds to milliseconds: "30" gives 30000. A value that is not a number leaves
                // the time-out as it was; 0 means connect and reads wait without limit.
                timeoutMillis = Integer.parseInt(t.trim()) * 1000;
            } catch (NumberFormatException e) {
            }
        }
    }

    /** A header field sent with every request of this context. */
    public void setRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Header fields sent with the next request only. */
    public void setTempHdr(Values v) {
        // Each call replaces earlier temporary headers; null just clears them. Null values are
        // skipped.
        tempHeaders.clear();
        if (v != null) {
            for (Enumeration e = v.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                Object val = v.get(k);
                if (val != null) {
                    tempHeaders.put(k, val.toString());
                }
            }
        }
    }

    public HttpHeader getRequestHeader() {
        return reqHdr;
    }

    public HttpHeader getResponseHeader() {
        return respHdr;
    }

    public String getResponseHeader(String name) {
        return respHdr == null ? null : respHdr.getFieldValue(name);
    }

    public InputStream get(String url) throws IOException {
        // Request types index HttpHeader.reqStrType: 0 is GET, 6 DELETE, and PUT and POST above
        // match its entries 1 and 2.
        open(0, url, null);
        return finish();
    }

    public InputStream del(String url) throws IOException {
        open(6, url, null);
        return finish();
    }

    /** Starts a request with a body; the body written to the stream goes with getFinalInputStream. */
    public OutputStream getOutputStream(int method, String url, String contentType) throws IOException {
        open(method, url, contentType);
        // A chunked request (Transfer-Encoding set through the caller's headers) sends its header
        // now and streams the body; otherwise the body is buffered so its length can be set.
        if (reqHdr.isChunked()) {
            out.writeHeader(false);
            return out;
        }
        body = new ByteArrayOutputStream();
        return body;
    }

    /** Sends the request started by getOutputStream and returns the response body. */
    public InputStream getFinalInputStream() throws IOException {
        if (reqHdr == null) {
            throw new IOException("No request was started.");
        }
        return finish();
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
    }

    private void open(int method, String spec, String contentType) throws IOException {
        // Any earlier connection is closed first: each request gets a socket of its own.
        disconnect();
        URL url = new URL(spec);
        boolean ssl = "https".equalsIgnoreCase(url.getProtocol());
        int port = url.getPort() < 0 ? (ssl ? 443 : 80) : url.getPort();
        // Created unconnected so that connect can take the time-out.
        socket = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        if (ssl) {
            SSLParameters params = ((SSLSocket) socket).getSSLParameters();
            // Makes the TLS handshake check the server's certificate against the host name.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) socket).setSSLParameters(params);
        }
        socket.connect(new InetSocketAddress(url.getHost(), port), timeoutMillis);
        socket.setSoTimeout(timeoutMillis);

        reqHdr = new HttpHeader(HttpHeader.REQUEST);
        reqHdr.setRequestType(method);
        String file = url.getFile();
        // getFile keeps the query string; an empty path is sent as "/".
        reqHdr.overwriteReqUrl(file == null || file.length() == 0 ? "/" : file);
        // The port goes into Host only when the URL names one.
        reqHdr.setField("Host", url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()));
        // The server closes after one response, matching one socket per request.
        reqHdr.setField("Connection", "close");
        if (user != null) {
            String cred = user + ":" + (pass == null ? "" : pass);
            reqHdr.setField("Authorization", "Basic " + new String(Base64.encode(cred.getBytes("UTF-8")), "US-ASCII"));
        }
        // Set before the caller's headers, which replace these fields by name; temporary headers
        // in turn replace persistent ones.
        if (contentType != null) {
            reqHdr.setField("Content-Type", contentType);
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            reqHdr.setField(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : tempHeaders.entrySet()) {
            reqHdr.setField(e.getKey(), e.getValue());
        }
        tempHeaders.clear();
        out = new HttpOutputStream(socket.getOutputStream(), reqHdr);
        body = null;
    }

    private InputStream finish() throws IOException {
        // A buffered body: its length is known only now, so the header waits for it.
        if (body != null) {
            reqHdr.setField("Content-Length", Integer.toString(body.size()));
            out.writeHeader(false);
            body.writeTo(out);
            body = null;
        } else if (!reqHdr.isSent()) {
            if (reqHdr.getRequestType() == PUT || reqHdr.getRequestType() == POST) {
                reqHdr.setField("Content-Length", "0");
            }
            out.writeHeader(false);
        }
        out.flush(true);
        respHdr = new HttpHeader(HttpHeader.RESPONSE);
        HttpInputStream in = new HttpInputStream(socket.getInputStream(), respHdr);
        // Interim 100 Continue answers are read past to the final status.
        do {
            respHdr.read(in);
        } while (respHdr.getResponseCode() == 100);
        int code = respHdr.getResponseCode();
        // a 500 or 400 answer with a body type is handed back: it carries a SOAP fault for the caller to read
        if (code >= 400 && !((code == 500 || code == 400) && respHdr.getFieldValue("Content-Type") != null)) {
            // The exception carries the stream so the caller can read the error body.
            throw new NetException(respHdr.getResponseCode() + " " + respHdr.getResponseMessage(),
                                   respHdr.getResponseCode(), in);
        }
        // The body is read straight off the socket, which stays open until disconnect or the next
        // request.
        return in;
    }
}

/*
 * Builds a new TLS context from the stored settings each time a server or client socket is made,
 * and hands out sockets wrapped in the iaik SSLSocket class. Settings are copied into one shared
 * Values object, and every read and write of it goes through synchronized methods. context() loads
 * the key material and the trust material, either from the keystore registry or from files, and
 * reports every failure as an IOException. Server sockets get the client-auth mode before they are
 * wrapped, and checkClientCert later checks an accepted connection against that same setting. The
 * two static flags are shared by every instance and are only set and read through the static
 * accessors.
 */
package com.wm.ext.iaik;

import com.wm.net.socket.ISocketFactory;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.Values;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The server's SSL socket factory. Its settings: "keyStore" (a keystore alias of
 * config/security/keystore/keystores.cnf, whose key "alias" the port serves, or else a keystore
 * file with "keyStoreType", JKS unless given, and "keyStorePassword"), "trustStore" (an alias or
 * a file with "trustStorePassword"; the JDK's default trust when none), and "clientAuth": "none",
 * "request" or "require". Server sockets hand out secure sockets that the rest of the server sees
 * as SSL sockets.
 */
public class IaikSecureSocket implements ISocketFactory {

    private static boolean gFipsMode = false;
    private static boolean gUnlimitedPolicy = false;

    /**
     * Settings are read on each socket creation, so a later setProperties call affects the next
     * socket made, not sockets already open.
     */
    private final Values props = new Values();

    public IaikSecureSocket() {
    }

    public IaikSecureSocket(Values settings) {
        setProperties(settings);
    }

    public static void setRunningInFipsMode(boolean fips) {
        gFipsMode = fips;
    }

    public static boolean isRunningInFipsMode() {
        return gFipsMode;
    }

    public static void setUnlimitedPolicyFound(boolean found) {
        gUnlimitedPolicy = found;
    }

    public static boolean isUnlimitedPolicyFound() {
        return gUnlimitedPolicy;
    }

    public synchronized void setProperties(Values settings) {
        if (settings != null) {
            props.copyFrom(settings);
        }
    }

    public synchronized void getProperties(Values out) {
        out.copyFrom(props);
    }

    private synchronized String get(String key) {
        return props.getString(key);
    }

    private SSLContext context() throws IOException {
        try {
            KeyManagerFactory kmf = null;
            String ks = get("keyStore");
            if (ks != null && ks.length() > 0) {
                char[] pw = password(get("keyStorePassword"));
                KeyStore store;
                // A non-null registry entry means "keyStore" is a registered alias and not a file
                // path.
                if (ISKeyStoresHelper.getInstance().getStore(ks) != null) {
                    // a keystore alias: the port serves the key named by "alias"
                    String alias = get("alias");
                    // The alias password replaces "keyStorePassword". It both protects the entry
                    // and initializes the key manager factory, so the two passwords always match.
                    pw = ISKeyStoreAccessorUtil.getAliasPassword(ks, alias);
                    // An empty in-memory JKS that holds just this one entry, so the port can offer
                    // only the key named by "alias".
                    store = KeyStore.getInstance("JKS");
                    store.load(null, null);
                    store.setEntry(alias, ISKeyStoreAccessorUtil.getPrivateKeyEntry(ks, alias), new KeyStore.PasswordProtection(pw));
                } else {
                    store = load(ks, get("keyStoreType"), pw);
                }
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, pw);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            String ts = get("trustStore");
            // A null keystore makes the factory fall back to the JDK's default trust.
            tmf.init(ts == null || ts.length() == 0 ? null
                : ISKeyStoresHelper.getInstance().getStore(ts) != null ? ISKeyStoreAccessorUtil.getKeyStore(ts)
                : load(ts, get("trustStoreType"), password(get("trustStorePassword"))));
            SSLContext ctx = SSLContext.getInstance("TLS");
            // With no "keyStore", no key managers are passed, so the context has no key of its own
            // to present. A null random source lets the context use its default.
            ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static char[] password(String s) {
        return s == null ? null : s.toCharArray();
    }

    private static KeyStore load(String file, String type, char[] pw) throws IOException, GeneralSecurityException {
        // A null or empty type falls back to JKS.
        KeyStore store = KeyStore.getInstance(type == null || type.length() == 0 ? "JKS" : type);
        InputStream in = new FileInputStream(file);
        // The finally block closes the file even when loading fails, for example on a wrong
        // password.
        try {
            store.load(in, pw);
        } finally {
            in.close();
        }
        return store;
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
        SSLServerSocketFactory f = context().getServerSocketFactory();
        SSLServerSocket ss = (SSLServerSocket) f.createServerSocket(port, backlog, bindAddress);
        String auth = get("clientAuth");
        // The values are matched exactly and by case, so "Require", null and "none" all leave the
        // socket without client authentication.
        if ("require".equals(auth)) {
            ss.setNeedClientAuth(true);
        } else if ("request".equals(auth)) {
            ss.setWantClientAuth(true);
        }
        return new SecureServerSocket(ss);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new iaik.security.ssl.SSLSocket(
            (javax.net.ssl.SSLSocket) context().getSocketFactory().createSocket(host, port));
    }

    /**
     * Refuses a connection whose client sent no certificate when the settings require one.
     */
    public void checkClientCert(Socket conn) throws IOException {
        if (!"require".equals(get("clientAuth"))) {
            return;
        }
        // When a certificate is required, a connection that is not the iaik wrapper fails the
        // check outright.
        if (!(conn instanceof iaik.security.ssl.SSLSocket)
                || ((iaik.security.ssl.SSLSocket) conn).getPeerCertificateChain() == null) {
            throw new IOException("The client did not present a certificate, and this port requires one.");
        }
    }

    /** A server socket handing out the accepted secure sockets as SSL sockets. */
    static class SecureServerSocket extends ServerSocket {

        private final SSLServerSocket inner;

        /**
         * The inherited no-argument constructor leaves this socket unbound. The overridden methods
         * forward to inner, so callers see inner's port, address and state.
         */
        SecureServerSocket(SSLServerSocket inner) throws IOException {
            this.inner = inner;
        }

        /**
         * This blocks until inner accepts a connection, then wraps it so the rest of the server
         * sees an iaik SSLSocket.
         */
        public Socket accept() throws IOException {
            return new iaik.security.ssl.SSLSocket((javax.net.ssl.SSLSocket) inner.accept());
        }

        public void close() throws IOException {
            inner.close();
        }

        public boolean isClosed() {
            return inner.isClosed();
        }

        public boolean isBound() {
            return inner.isBound();
        }

        public int getLocalPort() {
            return inner.getLocalPort();
        }

        public InetAddress getInetAddress() {
            return inner.getInetAddress();
        }

        public SocketAddress getLocalSocketAddress() {
            return inner.getLocalSocketAddress();
        }

        public void setSoTimeout(int timeout) throws java.net.SocketException {
            inner.setSoTimeout(timeout);
        }
    }
}

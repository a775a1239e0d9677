/*
 * Stand-in for the outside SSL toolkit's SSL socket, which cannot be had. Written for this
 * project; the work is handed on to JSSE: the socket wraps a javax.net.ssl.SSLSocket and passes
 * every call to it.
 */
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class SSLSocket extends java.net.Socket
{
    private final javax.net.ssl.SSLSocket socket;

    public SSLSocket(javax.net.ssl.SSLSocket socket)
    {
        this.socket = socket;
    }

    public javax.net.ssl.SSLSocket getSSLSocket()
    {
        return socket;
    }

    public void startHandshake() throws IOException
    {
        socket.startHandshake();
    }

    /** The peer's certificate chain, or null when the peer sent none. */
    public iaik.x509.X509Certificate[] getPeerCertificateChain()
    {
        try {
            Certificate[] certs = socket.getSession().getPeerCertificates();
            iaik.x509.X509Certificate[] chain = new iaik.x509.X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++) {
                chain[i] = new iaik.x509.X509Certificate(certs[i].getEncoded());
            }
            return chain;
        } catch (SSLPeerUnverifiedException e) {
            return null;
        } catch (CertificateEncodingException e) {
            return null;
        } catch (CertificateException e) {
            return null;
        }
    }

    public String getActiveCipherSuite()
    {
        return socket.getSession().getCipherSuite();
    }

    public InputStream getInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    public InetAddress getInetAddress()
    {
        return socket.getInetAddress();
    }

    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }

    public int getPort()
    {
        return socket.getPort();
    }

    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress()
    {
        return socket.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress()
    {
        return socket.getLocalSocketAddress();
    }

    public void setSoTimeout(int timeout) throws SocketException
    {
        socket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException
    {
        return socket.getSoTimeout();
    }

    public void setTcpNoDelay(boolean on) throws SocketException
    {
        socket.setTcpNoDelay(on);
    }

    public void setKeepAlive(boolean on) throws SocketException
    {
        socket.setKeepAlive(on);
    }

    public boolean isConnected()
    {
        return socket.isConnected();
    }

    public boolean isClosed()
    {
        return socket.isClosed();
    }

    public void shutdownInput() throws IOException
    {
        socket.shutdownInput();
    }

    public void shutdownOutput() throws IOException
    {
        socket.shutdownOutput();
    }

    public synchronized void close() throws IOException
    {
        socket.close();
    }

    public String toString()
    {
        return socket.toString();
    }
}

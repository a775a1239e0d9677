package com.wm.app.b2b.server;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;

/**
 * The protocol state of a request that came in over FTP: a file put to the server, known by its
 * file name and MIME type. FTP has no message header; the FTP listener reads the commands and sets
 * the file's name and type before the service runs.
 */
public class FTPState extends ProtocolState
{
    private String filename;
    private String mimetype;

    public FTPState()
    {
        super();
    }

    public FTPState(Socket conn) throws IOException
    {
        super(conn);
    }

    public void setFileName(String name)
    {
        filename = name;
    }

    public void setMimeType(String type)
    {
        mimetype = type;
    }

    /** The file name and MIME type are properties of their own. */
    public Object getProtocolProperty(String property)
    {
        // Any other property is answered by the shared protocol state.
        if ("filename".equals(property)) {
            return filename;
        }
        if ("mimetype".equals(property)) {
            return mimetype;
        }
        return super.getProtocolProperty(property);
    }

    /**
     * Nothing is read from the connection; the header is only marked as read.
     */
    public void readHeader() throws IOException, AccessException
    {
        gDidReadHeader = true;
    }

    /**
     * Nothing to process: the listener has already set the file's name and type.
     */
    public void processHeader() throws IOException, AccessException
    {
    }

    public X509Certificate[] getCertificateChain()
    {
        return chain;
    }

    public void setCertificateChain(X509Certificate[] certs)
    {
        chain = certs;
    }

    public String getProtocol()
    {
        return "ftp";
    }

    public String getSubProtocol()
    {
        // The protocol stays "ftp" either way; only the sub-protocol tells a TLS connection from a
        // plain one.
        return isSSL() ? "FTPS" : "FTP";
    }
}

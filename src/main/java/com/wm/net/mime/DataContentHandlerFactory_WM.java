/*
 * Supplies activation-framework content handlers that treat XML media types as Java Strings. init
 * installs one factory instance for the whole JVM. createDataContentHandler cuts the parameters
 * off a MIME type and lower-cases it, then returns an XmlTextHandler only for text/xml,
 * application/xml and any "+xml" subtype. The handler decodes a DataSource's bytes into a String,
 * and encodes a String back to bytes, in the charset parameter of the content type involved.
 */
package com.wm.net.mime;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataContentHandlerFactory;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * The server's MIME content handlers for the activation framework: XML content (text/xml,
 * application/xml and "+xml" types) is text, read and written in the charset its content type
 * names (UTF-8 when it names none). Other types are left to the framework's own handlers.
 */
public class DataContentHandlerFactory_WM implements DataContentHandlerFactory {

    /**
     * Guards init so that the install is attempted at most once, whether or not it succeeded.
     */
    private static boolean gInstalled = false;

    /** Installs the factory, once per JVM; a factory installed by someone else stays. */
    public static synchronized void init() {
        if (gInstalled) {
            return;
        }
        // Set before the install, so when another factory already blocks it, later init calls
        // still return at once.
        gInstalled = true;
        try {
            // DataHandler accepts a factory only once per JVM and throws an Error on a second
            // attempt, which the catch below absorbs.
            DataHandler.setDataContentHandlerFactory(new DataContentHandlerFactory_WM());
        } catch (Error e) {
            // another factory is in place already
        }
    }

    public DataContentHandler createDataContentHandler(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String base = mimeType.toLowerCase();
        // Cutting at ';' makes "Text/XML; charset=ISO-8859-1" match as "text/xml".
        int semi = base.indexOf(';');
        if (semi >= 0) {
            base = base.substring(0, semi).trim();
        }
        // The suffix test also covers types such as "application/soap+xml".
        if (base.equals("text/xml") || base.equals("application/xml") || base.endsWith("+xml")) {
            return new XmlTextHandler(base);
        }
        // Null leaves the type to the framework's own handlers.
        return null;
    }

    static class XmlTextHandler implements DataContentHandler {

        private final ActivationDataFlavor flavor;

        XmlTextHandler(String mimeType) {
            // The flavor carries the parameter-free base type, so the charset is taken from the
            // data source or caller instead.
            flavor = new ActivationDataFlavor(String.class, mimeType, "XML text");
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {flavor};
        }

        public Object getTransferData(DataFlavor df, DataSource ds) throws UnsupportedFlavorException, IOException {
            // Only the single flavor announced by getTransferDataFlavors is accepted.
            if (!flavor.equals(df)) {
                throw new UnsupportedFlavorException(df);
            }
            return getContent(ds);
        }

        public Object getContent(DataSource ds) throws IOException {
            InputStream in = ds.getInputStream();
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // The whole content is buffered in memory before decoding.
                while ((n = in.read(buf)) > 0) {
                    b.write(buf, 0, n);
                }
                // Bytes from "application/xml; charset=UTF-16" decode as UTF-16. An unknown
                // charset name makes new String throw UnsupportedEncodingException, an
                // IOException.
                return new String(b.toByteArray(), charset(ds.getContentType()));
            } finally {
                in.close();
            }
        }

        public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
            if (!(obj instanceof String)) {
                throw new IOException("XML content must be a String, not " + (obj == null ? "null" : obj.getClass().getName()));
            }
            // Encodes with the charset of the mimeType given to writeTo, not the one the handler
            // was built with.
            os.write(((String) obj).getBytes(charset(mimeType)));
            os.flush();
        }

        private static String charset(String contentType) {
            try {
                // A null or unparsable content type, or one without a charset parameter, yields
                // UTF-8.
                String cs = contentType == null ? null : new ContentType(contentType).getParameter("charset");
                return cs == null ? "UTF-8" : cs;
            } catch (ParseException e) {
                return "UTF-8";
            }
        }
    }
}

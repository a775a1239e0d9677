package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.util.Hashtable;

/**
 * The content handlers by the content type they read: forms and HTML (CGI), XML, the IData binary
 * form, the RPC forms and MIME multipart; any other type goes to the default handler, which hands
 * the body to the service as a stream and writes HTML.
 */
public class ContentManager
{
    /**
     * Keys are always stored lowercased, so lookups ignore case.
     */
    private static final Hashtable<String, ContentHandler> handlers = new Hashtable<String, ContentHandler>();
    private static ContentHandler defaultHandler;
    static boolean running;

    public static synchronized void init()
    {
        // getHandler calls init whenever running is false. This check, made under the lock, keeps
        // the handlers from being registered twice.
        if (running)
            return;
        ContentHandler cgi = new ContentHandler_CGI();
        ContentHandler xml = new ContentHandler_XML();
        // Forms and HTML share one CGI handler, and both XML types share one XML handler instance.
        registerHandler("application/x-www-form-urlencoded", cgi);
        registerHandler("text/html", cgi);
        registerHandler("text/xml", xml);
        registerHandler("application/xml", xml);
        registerHandler("application/x-wmidatabin", new ContentHandler_IDAT());
        registerHandler("application/x-wmrpc", new ContentHandler_RPC());
        registerHandler("application/x-wmrpc2", new ContentHandler_RPC2());
        registerHandler("multipart/related", new ContentHandler_Multipart());
        defaultHandler = new ContentHandler_Default();
        // Set only after every handler and the default handler are in place.
        running = true;
        JournalLogger.logInfo(14, 25);
    }

    public static void registerHandler(String contentType, ContentHandler handler)
    {
        // A null type or handler is ignored. A later registration for the same type replaces the
        // earlier one.
        if (contentType != null && handler != null)
            handlers.put(contentType.toLowerCase(), handler);
    }

    public static void unregisterHandler(String contentType)
    {
        if (contentType != null)
            handlers.remove(contentType.toLowerCase());
    }

    /**
     * The handler for the content type, its parameters ("; charset=...") aside; the default
     * handler for none or an unknown one.
     */
    public static ContentHandler getHandler(String contentType)
    {
        if (!running)
            init();
        if (contentType != null)
        {
            int semi = contentType.indexOf(';');
            // "Text/XML; charset=UTF-8" is looked up as "text/xml".
            String ct = (semi >= 0 ? contentType.substring(0, semi) : contentType).trim().toLowerCase();
            ContentHandler h = handlers.get(ct);
            if (h != null)
                return h;
        }
        return defaultHandler;
    }

    /** The handler of the first of the types that has one; null when none has. */
    public static ContentHandler getHandler(String[] contentTypes)
    {
        if (!running)
            init();
        for (int i = 0; contentTypes != null && i < contentTypes.length; i++)
        {
            if (contentTypes[i] == null)
                continue;
            // Unlike the single-type lookup, parameters are not stripped, and there is no fallback
            // to the default handler.
            ContentHandler h = handlers.get(contentTypes[i].trim().toLowerCase());
            if (h != null)
                return h;
        }
        return null;
    }
}

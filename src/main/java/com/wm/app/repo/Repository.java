package com.wm.app.repo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The server's old (version 2) repository: named contexts, each a table of entries under string
 * keys. It is kept in the folder WmRepository2 of the server directory
 * (watt.server.homeDir when watt.server.repo.useServerHomeDir is true, else the working
 * directory): a folder per context, a file per entry.
 */
public class Repository
{
    static final String DIR_NAME = "WmRepository2";

    private static Repository current;

    private final File dir;
    private final Map contexts = new HashMap();

    Repository(File dir)
    {
        this.dir = dir;
    }

    /**
     * The repository of the server directory the system properties name; made on first use.
     */
    public static synchronized Repository getCurrent() throws RepositoryException
    {
        // The properties are read on every call. Only "true", in any case, selects
        // watt.server.homeDir.
        File base = new File(".");
        if (Boolean.valueOf(System.getProperty("watt.server.repo.useServerHomeDir")).booleanValue()) {
            base = new File(System.getProperty("watt.server.homeDir", "."));
        }
        File d = new File(base, DIR_NAME).getAbsoluteFile();
        // The cached instance is kept while the folder stays the same. A new folder gets a new
        // Repository with an empty context cache.
        if (current == null || !current.dir.equals(d)) {
            // An existing folder is used as is, and only a missing one is made.
            if (!d.isDirectory() && !d.mkdirs()) {
                throw new RepositoryException("Cannot make the repository folder " + d);
            }
            current = new Repository(d);
        }
        return current;
    }

    public synchronized boolean contextExists(String name)
    {
        // A context counts if it is cached or its folder exists.
        return contexts.containsKey(name) || contextDir(name).isDirectory();
    }

    /**
     * The context of that name; a RepositoryException when there is none.
     */
    public synchronized RepositoryContext getContext(String name) throws RepositoryException
    {
        RepositoryContext ctx = (RepositoryContext) contexts.get(name);
        if (ctx == null) {
            if (!contextDir(name).isDirectory()) {
                throw new RepositoryException("No repository context " + name);
            }
            // Contexts are cached, so each name has one RepositoryContext per Repository.
            ctx = new RepositoryContext(name, contextDir(name));
            contexts.put(name, ctx);
        }
        return ctx;
    }

    /**
     * Makes the context (empty), or gives the one that exists.
     */
    public synchronized RepositoryContext createContext(String name) throws RepositoryException
    {
        File d = contextDir(name);
        // An existing context folder is neither emptied nor replaced.
        if (!d.isDirectory() && !d.mkdirs()) {
            throw new RepositoryException("Cannot make the repository context " + name);
        }
        return getContext(name);
    }

    /**
     * The names of the contexts.
     */
    public synchronized Enumeration keys() throws RepositoryException
    {
        // list() is null when the folder cannot be read.
        String[] names = dir.list();
        if (names == null) {
            throw new RepositoryException("Cannot read the repository folder " + dir);
        }
        // The sort is by encoded file name, so the order can differ from the order of the decoded
        // names. Plain files are not contexts.
        Arrays.sort(names);
        Vector v = new Vector();
        for (int i = 0; i < names.length; i++) {
            if (new File(dir, names[i]).isDirectory()) {
                v.addElement(decode(names[i]));
            }
        }
        return v.elements();
    }

    private File contextDir(String name)
    {
        return new File(dir, encode(name));
    }

    /** A file name for a context or entry name: its URL encoding. */
    static String encode(String name)
    {
        try {
            // URLEncoder leaves '*' as is. It is encoded too, since Windows file names cannot hold
            // it. For example, "a b*" becomes "a+b%2A".
            return URLEncoder.encode(name, "UTF-8").replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this cannot happen.
            throw new IllegalStateException(e.toString());
        }
    }

    static String decode(String fileName)
    {
        try {
            return URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}

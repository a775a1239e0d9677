/*
 * Keeps a static extension-to-type table, filled with built-in pairs when the class loads. init
 * adds or overrides entries from the server's config/mime.types. Keys are stored in lower case,
 * and lookups lower-case the extension, so matching ignores case.
 */
package com.wm.app.b2b.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The MIME types of file extensions: a built-in table, to which the server's config/mime.types
 * ("type ext ext ...", one a line) adds.
 */
public class MimeTypes
{
    public static final String DEFAULT_TYPE = "application/octet-stream";

    /**
     * Shared by every caller. All keys are lower case, which getTypeFromExtension depends on.
     */
    private static final Hashtable<String, String> types = new Hashtable<String, String>();

    static
    {
        String[][] t = {
            {"html", "text/html"}, {"htm", "text/html"}, {"dsp", "text/html"}, {"txt", "text/plain"},
            {"xml", "text/xml"}, {"xsl", "text/xml"}, {"xsd", "text/xml"}, {"wsdl", "text/xml"},
            {"css", "text/css"}, {"js", "application/javascript"}, {"json", "application/json"},
            {"gif", "image/gif"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
            {"ico", "image/x-icon"}, {"svg", "image/svg+xml"}, {"pdf", "application/pdf"},
            {"zip", "application/zip"}, {"jar", "application/java-archive"}, {"csv", "text/csv"}
        };
        for (int i = 0; i < t.length; i++)
            types.put(t[i][0], t[i][1]);
    }

    /** Adds the server's config/mime.types, if it has one. */
    public static void init()
    {
        File f = new File(Server.getConfDir(), "mime.types");
        if (!f.exists())
            return;
        try
        {
            BufferedReader r = new BufferedReader(new FileReader(f));
            String line;
            while ((line = r.readLine()) != null)
            {
                // Only a '#' in the first column marks a comment. An indented '#' line is read as
                // tokens.
                if (line.startsWith("#"))
                    continue;
                StringTokenizer st = new StringTokenizer(line);
                // Blank lines and lines with a type but no extension are skipped.
                if (st.countTokens() < 2)
                    continue;
                String type = st.nextToken();
                while (st.hasMoreTokens())
                    types.put(st.nextToken().toLowerCase(), type);
            }
            r.close();
        }
        catch (Exception e)
        {
            // Any read error is logged. Entries added before it stay in the table.
            Server.logError(e);
        }
    }

    /** The type of the extension, in any case; application/octet-stream for an unknown one. */
    public static String getTypeFromExtension(String ext)
    {
        if (ext == null)
            return DEFAULT_TYPE;
        // "PNG" is looked up as "png" and gives image/png.
        String t = types.get(ext.toLowerCase());
        return t == null ? DEFAULT_TYPE : t;
    }
}

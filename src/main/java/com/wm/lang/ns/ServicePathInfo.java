package com.wm.lang.ns;

import java.util.StringTokenizer;

/**
 * Paths to places within a service node: "signature" for its specification, "signature/1/a/b"
 * for the field b of the record field a of its input (2 for its output). Record paths are the
 * fields' own paths (NSField.getPath).
 */
public class ServicePathInfo
{
    public static final String SIGNATURE = "signature";
    public static final int INPUT = 1;
    public static final int OUTPUT = 2;

    /**
     * One shared instance; the class keeps no state.
     */
    private static final ServicePathInfo current = new ServicePathInfo();

    public static ServicePathInfo current()
    {
        return current;
    }

    /** part, then "/index" unless index is negative, then the sub path as it is. */
    public String createPath(String part, int index, String subPath)
    {
        // Example: ("signature", 1, "/a/b") gives "signature/1/a/b". A negative index gives
        // "signature/a/b". The sub path is appended as is, so it needs its own leading "/".
        StringBuffer sb = new StringBuffer(part);
        if (index >= 0)
            sb.append('/').append(index);
        if (subPath != null)
            sb.append(subPath);
        return sb.toString();
    }

    /**
     * The thing at the path within the service: the specification's name for "signature", the
     * input or output record, or a field of them; null when the path leads nowhere.
     */
    public Object get(NSService svc, String path)
    {
        // startsWith also lets "signatureX" through, but the '/' check below then returns null for
        // it.
        if (svc == null || path == null || !path.startsWith(SIGNATURE))
            return null;
        String rest = path.substring(SIGNATURE.length());
        if (rest.length() == 0)
            return svc.getSpecification();
        NSSignature sig = svc.getSignature();
        if (sig == null || rest.charAt(0) != '/')
            return null;
        int slash = rest.indexOf('/', 1);
        // "signature/2" picks the output record itself. "signature/1/a" passes "/a" on to the
        // record lookup.
        String index = slash < 0 ? rest.substring(1) : rest.substring(1, slash);
        NSRecord rec;
        if (String.valueOf(INPUT).equals(index))
            rec = sig.getInput();
        else if (String.valueOf(OUTPUT).equals(index))
            rec = sig.getOutput();
        else
            return null;
        return slash < 0 ? rec : get(rec, rest.substring(slash));
    }

    /** The field at a path "/a/b" within the record; the record itself for "". */
    public Object get(NSRecord record, String path)
    {
        if (record == null || path == null)
            return null;
        NSField f = record;
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens())
        {
            // Lookup stops at a record reference and does not follow it into the referenced type.
            // StringTokenizer skips empty tokens, so "//a" finds the same field as "/a".
            if (!(f instanceof NSRecord) || f instanceof NSRecordRef)
                return null;
            f = ((NSRecord) f).getFieldByName(st.nextToken());
            if (f == null)
                return null;
        }
        return f;
    }
}

/*
 * Turns command-line arguments into the settings of one FSData store and carries out one of four
 * commands on it. create lays out and initializes a new store, delete removes it after an optional
 * yes/no question, info opens it and logs its usage figures, and check opens it and runs Validator
 * on it. The constructor fills the option fields and a private copy of the properties, then writes
 * the resolved name and groups back into that copy, so FSData.open and FSData.delete see the same
 * values as the fields. main builds an instance with no properties, calls run and prints any
 * failure.
 */
package com.wm.driver.data.fs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Properties;

/**
 * The administration of FSData stores from the command line: create, delete, show (df) and
 * check a store.
 */
public class FSDataAdmin extends Debuggable
{
    /**
     * Command codes kept in command; it stays 0 when no command flag is given, and run then
     * rejects the arguments through usage.
     */
    private static final int CREATE = 1;
    private static final int DELETE = 2;
    private static final int INFO = 3;
    private static final int CHECK = 4;

    private FSData fs;
    private Properties prop;
    private int command;
    private boolean quiet;
    private String name;
    private String dataGroup;
    private String logGroup;
    /**
     * Data size in bytes; create also bases the default index entry count on it.
     */
    private long size = 5 * FSData.s_meg;
    private long logSize;
    private int avgBlockSize = 400;
    private int entries;
    private int logLevel = -1;

    /**
     * The administration of a store that is open.
     */
    public FSDataAdmin(FSData fs)
    {
        // Only fs is set and command stays 0, so this instance serves print; run on it would end
        // in a usage error.
        this.fs = fs;
    }

    /**
     * The administration the arguments ask for; the properties (which may be null) give the
     * settings of the store's devices.
     */
    public FSDataAdmin(String[] args, Properties prop) throws IOException
    {
        // Working on a copy keeps -f loads and the fsdata.* values written below out of the
        // caller's properties.
        this.prop = prop != null ? (Properties) prop.clone() : new Properties();
        for (int i = 0; i < args.length; i++)
        {
            String a = args[i];
            if (a == null)
                continue;
            if (a.equals("-q"))
                quiet = true;
            else if (a.equals("-c"))
                command = CREATE;
            else if (a.equals("-d"))
                command = DELETE;
            else if (a.equals("-i"))
                command = INFO;
            else if (a.equals("-k"))
                command = CHECK;
            else if (a.startsWith("-") && i + 1 < args.length)
            {
                // An option that takes a value consumes the next argument even when it starts with
                // "-"; as the last argument it reaches the unknown-option branch instead. A bad
                // number makes parseLong or parseInt throw NumberFormatException, which main
                // prints like a usage error.
                String v = args[++i];
                // The file is loaded at once, but its fsdata.* values are read only after the loop
                // and only for fields still null, so -dg, -lg and the positional name win over the
                // file whatever their order.
                if (a.equals("-f"))
                {
                    FileInputStream in = new FileInputStream(new File(v));
                    this.prop.load(in);
                    in.close();
                }
                else if (v == null)
                    continue;
                else if (a.equals("-dg"))
                    dataGroup = v;
                else if (a.equals("-lg"))
                    logGroup = v;
                else if (a.equals("-sz"))
                    size = Long.parseLong(v);
                else if (a.equals("-ls"))
                    logSize = Long.parseLong(v);
                else if (a.equals("-abs"))
                    avgBlockSize = Integer.parseInt(v);
                else if (a.equals("-en"))
                    entries = Integer.parseInt(v);
                else if (a.equals("-ll"))
                    logLevel = Integer.parseInt(v);
                else
                    usage("unknown option " + a);
            }
            else if (a.startsWith("-"))
                usage("unknown option " + a);
            else
                name = a;
        }
        // Fallback order is explicit argument, then property, then the FSData default; logGroup
        // has no default and may stay null, in which case no fsdata.logGroup is written.
        if (name == null)
            name = this.prop.getProperty("fsdata.dbName", FSData.defaultDbName);
        if (dataGroup == null)
            dataGroup = this.prop.getProperty("fsdata.dbGroup", FSData.defaultDbGroup);
        if (logGroup == null)
            logGroup = this.prop.getProperty("fsdata.logGroup");
        // Writing the resolved values back makes FSData.open(prop) and FSData.delete(prop) in run
        // address the same store that create opens from the fields.
        this.prop.setProperty("fsdata.dbName", name);
        this.prop.setProperty("fsdata.dbGroup", dataGroup);
        if (logGroup != null)
            this.prop.setProperty("fsdata.logGroup", logGroup);
        if (logLevel >= 0)
            setLogLevel(logLevel);
    }

    public int getDebugMask()
    {
        return 0x20;
    }

    /**
     * Always throws, so callers never continue past it; the message ends with USAGE.
     */
    private static void usage(String msg)
    {
        throw new IllegalArgumentException(msg + "\n" + USAGE);
    }

    static final String USAGE = "Usage: FSData [-q] -c|-d|-i|-k [options] <dbName>\n"
            + "  -c            create the store\n"
            + "  -d            delete the store\n"
            + "  -i            show the state of the store\n"
            + "  -k            check the index of the store\n"
            + "  -f <ini>      read the fsdata.* settings from a properties file\n"
            + "  -dg <group>   data group, ';'-separated directories (default .)\n"
            + "  -lg <group>   log group (default the data group)\n"
            + "  -sz <bytes>   size of the data extent (default 5 MB)\n"
            + "  -ls <bytes>   size of the log (default a quarter of the data)\n"
            + "  -abs <bytes>  average block size (default 400)\n"
            + "  -en <n>       number of index entries (default size / average block size)\n"
            + "  -ll <level>   log level\n"
            + "  -q            ask no questions";

    /**
     * Carries out the command of the arguments.
     */
    public void run() throws IOException, FSException
    {
        switch (command)
        {
            case CREATE:
                create();
                break;
            case DELETE:
                // Skipped with -q; otherwise a declined answer returns without deleting or logging
                // anything.
                if (!quiet && !confirm("Delete FSData store '" + name + "' in " + dataGroup + "? [y/N] "))
                    return;
                FSData.delete(prop);
                log("delete", "store '" + name + "' deleted");
                break;
            case INFO:
            {
                FSData f = FSData.open(prop);
                fs = f;
                print();
                f.close();
                break;
            }
            case CHECK:
            {
                FSData f = FSData.open(prop);
                boolean ok = Validator.validate(f, false);
                log("ck", ok ? "store '" + name + "' is consistent" : "store '" + name + "' has errors");
                f.close();
                break;
            }
            default:
                usage("no command given");
        }
    }

    private boolean confirm(String question) throws IOException
    {
        print(question);
        String line = new BufferedReader(new InputStreamReader(getInputStream())).readLine();
        // Any line starting with y or Y after trimming counts as yes, e.g. " Yes "; an empty line
        // or end of input counts as no.
        return line != null && line.trim().toLowerCase().startsWith("y");
    }

    /**
     * Lays out and writes a new store: the superblock, then the index, then the data space.
     */
    private void create() throws IOException, FSException
    {
        // Default entry count is size / avgBlockSize with a floor of 16, e.g. 2,000,000 / 400 =
        // 5000, while 1000 / 400 = 2 becomes 16; an avgBlockSize of 0 or less is treated as 1 so
        // the division cannot fail.
        int ents = entries;
        if (ents <= 0)
            ents = (int) Math.max(size / Math.max(avgBlockSize, 1), 16);
        // The superblock takes the first s_super_len bytes, ents index entries of FSDEntry.LENGTH
        // bytes follow, and data starts at dataOffset; the long cast keeps ents * LENGTH from
        // overflowing int.
        long metaOffset = FSData.s_super_len;
        long dataOffset = metaOffset + ents * (long) FSDEntry.LENGTH;
        if (size <= dataOffset)
            throw new FSException("BAF.0000.0080", new String[] { Long.toString(size), Long.toString(dataOffset) },
                    "Store size {2} leaves no room for data after an index ending at {3}");
        FSData f = FSData.open(name, dataGroup, logGroup, false, prop);
        if (logLevel >= 0)
            f.setLogLevel(logLevel);
        f.setInitSize(size);
        f.initialize(0L, metaOffset, dataOffset, logSize, ents);
        f.close();
        log("create", "store '" + name + "' created: " + css(size) + " bytes, " + css(ents) + " index entries");
    }

    /**
     * Shows the state of the store.
     */
    public void print()
    {
        // Needs fs to be set, either by the one-argument constructor or by run's INFO case just
        // before it calls print.
        FSData f = fs;
        log("df", "FSData store '" + f.dbName + "' (data " + f.dbGroup + ", log " + f.logGroup + ")");
        log("df", "  version " + f.getVersion() + ", created " + new Date(f.getCreatedTimeStamp()));
        int total = f.getTotalEntries();
        log("df", "  index   " + css(total - f.getFreeEntries()) + " of " + css(total) + " entries used, "
                + css(f.getFreeEntries()) + " free; " + f.getIdxExtents() + " of at most " + f.getIndexMaxExtents()
                + " extents of " + css(f.getIdxEntries()) + " entries");
        log("df", "  data    " + css(f.getTotalBytes() - f.getFreeBytes()) + " of " + css(f.getTotalBytes())
                + " bytes used, " + css(f.getFreeBytes()) + " free; " + f.getDataExtents() + " of at most "
                + f.getDataMaxExtents() + " extents");
        log("df", "  thresholds data " + f.getDataThreshold() + "%, index " + f.getIndexThreshold() + "%");
        // The log space is read under its own guard, so a failure there becomes one report line
        // instead of ending print.
        try
        {
            log("df", "  log     " + css(f.log.getLogSpace()) + " bytes");
        }
        catch (Exception e)
        {
            log("df", "  log     " + e);
        }
    }

    public static void main(String[] args)
    {
        try
        {
            new FSDataAdmin(args, null).run();
        }
        catch (IllegalArgumentException e)
        {
            // Usage errors, whose message already carries USAGE, and number format errors are
            // printed as they are; any other failure gets the "FSData: " prefix.
            System.out.println(e.getMessage());
        }
        catch (Exception e)
        {
            System.out.println("FSData: " + e.getMessage());
        }
    }
}

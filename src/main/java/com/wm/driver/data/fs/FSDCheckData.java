package com.wm.driver.data.fs;

import java.util.Properties;

/**
 * The checks of an FSData open: level 1 looks at the properties before anything is opened, level
 * 2 at the mounted store.
 */
final class FSDCheckData
{
    private static final String[] NUMBERS = { "fsdata.dbSize", "fsdata.avgBlockSize", "fsdata.logSize",
            "fsdata.numObjects", "fsdata.treeThreshold", "debuglevel" };

    private FSData fs;
    private Properties prop;

    FSDCheckData(FSData fs)
    {
        this.fs = fs;
    }

    void setProperties(Properties prop)
    {
        this.prop = prop;
    }

    /**
     * The sizes and counts must be whole numbers of zero or more.
     */
    static void checkLevel1(Properties prop) throws FSException
    {
        // Missing properties, or a missing key, pass.
        if (prop == null)
            return;
        for (int i = 0; i < NUMBERS.length; i++)
        {
            String v = prop.getProperty(NUMBERS[i]);
            if (v == null)
                continue;
            boolean ok;
            try
            {
                // The value is trimmed, so surrounding spaces are allowed. A number beyond the int
                // range fails like a non-number.
                ok = Integer.parseInt(v.trim()) >= 0;
            }
            catch (NumberFormatException e)
            {
                ok = false;
            }
            if (!ok)
                throw new FSException("BAF.0000.0077", new String[] { NUMBERS[i], v },
                        "Invalid value for {2}: {3}");
        }
    }

    /**
     * With fsdata.consistencyCheck set to true, or to "unclosed" when the store was not closed
     * the last time, the whole index is validated; a store that fails is reported as a warning.
     */
    void checkLevel2() throws FSException
    {
        String ck = prop == null ? null : prop.getProperty("fsdata.consistencyCheck");
        if (ck == null)
            return;
        ck = ck.trim();
        // closedFlag 0 marks a store not closed the last time. Any other value of the property
        // runs no check.
        boolean run = ck.equalsIgnoreCase("true") || (ck.equalsIgnoreCase("unclosed") && fs.closedFlag == 0);
        if (run && !Validator.validate(fs, false))
            throw new FSExceptionWarning("BAF.0000.0078", new String[] { fs.dbName },
                    "Consistency check of store {2} failed");
    }
}

package com.wm.driver.data.fs;

import com.wm.io.IBlockDevice;

import java.io.IOException;

/**
 * The log of the current store layout: all log extents together make one region, written from its
 * start for each commit.
 */
final class FSDLinearLog extends FSDLog
{
    /**
     * All log devices are joined into one composite device, so this log has exactly one region.
     */
    FSDLinearLog(FSData fs, IBlockDevice[] logs, boolean init, int loglevel) throws IOException, FSException
    {
        super(fs, new IBlockDevice[] { new CompositeBlockDevice(logs) }, init, loglevel);
    }

    /**
     * A linear log has one region, so it stays where it is.
     */
    synchronized void rotateLog()
    {
        fs.log("log", "the linear log has a single region");
    }
}

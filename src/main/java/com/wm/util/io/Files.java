package com.wm.util.io;

/**
 * The file helpers of com.wm.util.Files, under this package's name.
 */
public class Files extends com.wm.util.Files
{
    /**
     * No instances outside this class; it gives the inherited helpers this name.
     */
    private Files()
    {
    }
}

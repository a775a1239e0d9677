package com.wm.util.io;

/**
 * The stream helpers of com.wm.util.Streams, under this package's name.
 */
public class Streams extends com.wm.util.Streams
{
    /**
     * No instances outside this class; it gives the inherited helpers this name.
     */
    private Streams()
    {
    }
}

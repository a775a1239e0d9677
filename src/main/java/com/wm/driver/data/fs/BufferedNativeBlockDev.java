package com.wm.driver.data.fs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * The buffered block device for a platform with the native I/O library: its data sync flushes
 * only the file's data (fdatasync). The library is not part of this distribution, so the device is
 * chosen only where hasSysLib finds it.
 */
public final class BufferedNativeBlockDev extends BufferedBlockDevice
{
    private static final String LIBNAME = "fsdnative";
    private static Boolean sysLib;

    private RandomAccessFile raf;
    private FileChannel channel;

    public BufferedNativeBlockDev(String file, String mode, long off, long len) throws IOException
    {
        super(file, mode, off, len);
    }

    /**
     * Whether the native I/O library can be loaded.
     */
    public static synchronized boolean hasSysLib()
    {
        // The load is tried only once. The result, found or not, is kept for every later call, and
        // the lock stops two threads from trying it together.
        if (sysLib == null)
        {
            boolean ok;
            try
            {
                System.loadLibrary(LIBNAME);
                ok = true;
            }
            catch (Throwable t)
            {
                ok = false;
            }
            sysLib = ok ? Boolean.TRUE : Boolean.FALSE;
        }
        return sysLib.booleanValue();
    }

    public void bd_open(String file, int mode) throws IOException
    {
        // Mode 0 opens the file read-only; any other mode opens it for reading and writing.
        raf = new RandomAccessFile(file, mode == 0 ? "r" : "rw");
        channel = raf.getChannel();
    }

    public void bd_fsync() throws IOException
    {
        // force(true) also flushes the file's metadata, as fsync does.
        channel.force(true);
    }

    public void bd_fdatasync() throws IOException
    {
        // force(false) flushes only the file's content, as fdatasync does.
        channel.force(false);
    }

    public int bd_read(byte[] b, int off, int len) throws IOException
    {
        return raf.read(b, off, len);
    }

    public int bd_write(byte[] b, int off, int len) throws IOException
    {
        raf.write(b, off, len);
        // RandomAccessFile.write writes all bytes or throws, so the full length is reported.
        return len;
    }

    public void bd_seek(long position) throws IOException
    {
        raf.seek(position);
    }

    public long bd_length() throws IOException
    {
        return raf.length();
    }

    public void bd_close() throws IOException
    {
        raf.close();
    }
}

/*
 * Joins extent devices end to end into one address space. starts holds each extent's first byte in
 * the joined space. setPosition maps a joined position to an extent and its offset, and cur
 * records the extent chosen. Reads and writes from the base class run within cur and re-map when
 * an extent runs out. With extents of 100, 100 and 50 bytes, starts is 0, 100, 200 and the length
 * is 250.
 */
package com.wm.driver.data.fs;

import com.wm.io.IBlockDevice;

import java.io.IOException;

/**
 * The extents of a device group seen as one device: the extents follow each other in order, each
 * taking the byte positions after the one before.
 */
public class CompositeBlockDevice extends CompositeBlockDeviceBase
{
    private IBlockDevice[] devs;
    /**
     * starts[i] is the sum of the lengths of all extents before i.
     */
    private long[] starts;
    private long length;
    private long pos;
    /**
     * -1 means no extent is selected; leftInSegment then gives 0, so the base class calls
     * setPosition before any transfer.
     */
    private int cur = -1;

    public CompositeBlockDevice(IBlockDevice[] devs) throws IOException
    {
        // Empty arrays let the constructor reuse addDevice for every extent.
        this.devs = new IBlockDevice[0];
        this.starts = new long[0];
        for (int i = 0; i < devs.length; i++)
            addDevice(devs[i]);
    }

    /**
     * Adds an extent after the last one.
     */
    public synchronized void addDevice(IBlockDevice dev) throws IOException
    {
        int n = devs.length;
        IBlockDevice[] nd = new IBlockDevice[n + 1];
        long[] ns = new long[n + 1];
        System.arraycopy(devs, 0, nd, 0, n);
        System.arraycopy(starts, 0, ns, 0, n);
        nd[n] = dev;
        // The new extent begins at the old total length.
        ns[n] = length;
        devs = nd;
        starts = ns;
        length += dev.getLength();
        // Cleared so the next transfer re-maps the position against the grown arrays.
        cur = -1;
    }

    public IBlockDevice[] getDevices()
    {
        // Hands out the internal array itself.
        return devs;
    }

    public long getLength()
    {
        return length;
    }

    /**
     * The length of one extent; every extent of a group has the length of the first.
     */
    public long getPhysicalDeviceLength()
    {
        try
        {
            // Gives 0 when there are no extents or the first one fails to report its length.
            return devs.length > 0 ? devs[0].getLength() : 0L;
        }
        catch (IOException e)
        {
            return 0L;
        }
    }

    public long getPosition()
    {
        return pos;
    }

    public synchronized void setPosition(long p) throws IOException
    {
        pos = p;
        // Scans back from the last extent to the first whose start is at most p. For p = 150 this
        // is extent 1 at offset 50. A position past the end maps into the last extent.
        int i = devs.length - 1;
        while (i > 0 && starts[i] > p)
            i--;
        cur = i;
        if (cur >= 0)
            devs[cur].setPosition(p - starts[cur]);
    }

    public void seek(long bytes) throws IOException
    {
        setPosition(pos + bytes);
    }

    protected long leftInSegment()
    {
        if (cur < 0)
            return 0;
        // The end of the current extent is the next one's start, or the total length for the last
        // extent. At position 150 in extent 1, this leaves 200 - 150 = 50.
        long end = cur + 1 < devs.length ? starts[cur + 1] : length;
        return end - pos;
    }

    protected int readBytes(byte[] ba, int offset, int len, boolean nextSegment) throws IOException
    {
        devs[cur].readFully(ba, offset, len);
        pos += len;
        // Re-maps when the caller has more to move or the extent is used up. Reading 20 bytes at
        // 190 moves 10 here, and the move to 200 selects extent 2 at offset 0.
        if (nextSegment || leftInSegment() <= 0)
            setPosition(pos);
        return len;
    }

    protected void writeBytes(byte[] ba, int offset, int len, boolean nextSegment) throws IOException
    {
        devs[cur].write(ba, offset, len);
        pos += len;
        // The same re-mapping as for reads, so a write that crosses an extent end goes on at
        // offset 0 of the next one.
        if (nextSegment || leftInSegment() <= 0)
            setPosition(pos);
    }

    public void flush() throws IOException
    {
        // Every extent is flushed, not just the current one; the same holds for sync, syncData and
        // close.
        for (int i = 0; i < devs.length; i++)
            devs[i].flush();
    }

    public void sync() throws IOException
    {
        for (int i = 0; i < devs.length; i++)
            devs[i].sync();
    }

    public void syncData() throws IOException
    {
        for (int i = 0; i < devs.length; i++)
            devs[i].syncData();
    }

    public void close() throws IOException
    {
        for (int i = 0; i < devs.length; i++)
            devs[i].close();
    }

    public String toString()
    {
        return "<CBD:" + devs.length + "," + length + "," + pos + ">";
    }
}

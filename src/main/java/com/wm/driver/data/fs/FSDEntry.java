package com.wm.driver.data.fs;

import com.wm.data.DataCursorEmulator;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;

/**
 * One entry of the FSData index, as it is kept in memory. On the device an entry is 23 bytes: its
 * type (1 byte), its reference count (2) and five ints whose meaning depends on the type:
 * <pre>
 *   type          int1          int2    int3     int4          int5
 *   0 null        -             prev    next     -             -
 *   1 empty       length        prev    next     offset (high) offset (low)
 *   2 data        length        prev    next     offset (high) offset (low)
 *   3 dir root    hash top      prev    next     first node    last node
 *   4 dir node    hash node     prev    next     key chain     value
 *   5 hash node   hash value    left    right    dir node      parent
 * </pre>
 * A link that holds the entry's own index (or 0, the index of the segment link entry that no
 * link can name) is no link. A change made in a transaction is given to the log, which keeps the
 * entry as it was for a rollback and writes it out on commit.
 */
final class FSDEntry
{
    /**
     * The 23 bytes are 1 for the type, 2 for the count and 4 for each of the five ints.
     */
    static final int LENGTH = 23;

    static final String[] TYPES = { "NULL", "EMPTY", "DATA", "DIR ROOT", "DIR NODE", "HASH NODE" };

    /**
     * Orders hash nodes by their hash value.
     */
    static final Comparator sortByHashValue = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            int h1 = ((FSDEntry) o1).getHashValue();
            int h2 = ((FSDEntry) o2).getHashValue();
            // Values are compared rather than subtracted, so values far apart cannot overflow into
            // the wrong sign.
            return h1 < h2 ? -1 : h1 == h2 ? 0 : 1;
        }
    };

    private final FSData fs;
    private final boolean dummy;
    private final long cacheSig;
    private int index;

    private int type;
    private int refs;
    private int int1;
    private int int2;
    private int int3;
    private int int4;
    private int int5;

    private final InfoState state = new InfoState(InfoState.CLEAN);
    private int cursors;
    private byte[] image;
    private FSDData data;
    private FSDEntryRef ref;
    private FSDDir dir;

    FSDEntry(FSData fs, int index)
    {
        this(fs, index, false);
    }

    /**
     * A dummy entry is a template that is written to many index slots; it is never cached.
     */
    FSDEntry(FSData fs, int index, boolean dummy)
    {
        this.fs = fs;
        this.index = index;
        this.dummy = dummy;
        this.cacheSig = fs._fsdataCacheSig;
        // Every link starts as the entry's own index, which is no link.
        int2 = int3 = int4 = int5 = index;
    }

    static String t(int type)
    {
        return type >= 0 && type < TYPES.length ? TYPES[type] : "BAD(" + type + ")";
    }

    FSData getFSData()
    {
        return fs;
    }

    long getCacheSig()
    {
        return cacheSig;
    }

    boolean isDummy()
    {
        return dummy;
    }

    InfoState getState()
    {
        return state;
    }

    //-----------------------------------------------------------------------
    // Changes

    /**
     * Marks the entry changed; inside a transaction the log takes it.
     */
    private void touch()
    {
        // Only a real entry with an index of 0 or more, in a transaction that has a log, goes to
        // the log. Others are only marked dirty.
        if (!dummy && index >= 0 && fs.txn != null && fs.log != null)
            fs.addToTXN(this);
        state.set(InfoState.DIRTY);
    }

    /**
     * Keeps the entry as it is now, for a rollback.
     */
    void saveImage()
    {
        image = toBytes();
    }

    /**
     * Puts the entry back as it was saved; data written since is dropped.
     */
    void restoreImage()
    {
        // Without a saved image the fields stay as they are. The block buffer is dropped either
        // way, so the next read takes the block from the device.
        if (image != null)
            fromBytes(image, 0);
        image = null;
        if (data != null)
            data.discard();
        state.set(InfoState.CLEAN);
    }

    void clearImage()
    {
        image = null;
    }

    byte[] toBytes()
    {
        byte[] b = new byte[LENGTH];
        b[0] = (byte) type;
        // The count is kept in 16 bits and read back as a signed short, so it round-trips only
        // from -32768 to 32767.
        b[1] = (byte) (refs >> 8);
        b[2] = (byte) refs;
        putInt(b, 3, int1);
        putInt(b, 7, int2);
        putInt(b, 11, int3);
        putInt(b, 15, int4);
        putInt(b, 19, int5);
        return b;
    }

    void fromBytes(byte[] b, int off)
    {
        // The type is read as a signed byte.
        type = b[off];
        refs = (short) (((b[off + 1] & 0xff) << 8) | (b[off + 2] & 0xff));
        int1 = getInt(b, off + 3);
        int2 = getInt(b, off + 7);
        int3 = getInt(b, off + 11);
        int4 = getInt(b, off + 15);
        int5 = getInt(b, off + 19);
        // Only a data entry keeps its block buffer.
        if (type != 2 && data != null)
            data = null;
    }

    static void putInt(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static int getInt(byte[] b, int off)
    {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8)
                | (b[off + 3] & 0xff);
    }

    void setAll(int type, int refs, int i1, int i2, int i3, int i4, int i5, boolean dirty)
    {
        // With dirty false, the fields change without the log or the state seeing it.
        if (dirty)
            touch();
        this.type = type;
        this.refs = refs;
        int1 = i1;
        int2 = i2;
        int3 = i3;
        int4 = i4;
        int5 = i5;
    }

    //-----------------------------------------------------------------------
    // The device

    long seekIndexEntry() throws IOException
    {
        long pos = fs.getIndexPos(index);
        fs.dev.setPosition(pos);
        return pos;
    }

    /**
     * Writes the entry at the device's position.
     */
    void write(CompositeBlockDevice dev) throws IOException
    {
        dev.write(toBytes());
    }

    void writeToIndex() throws IOException
    {
        if (index < 0)
            return;
        // Seek and write run under the device lock, so no other thread can move the position
        // between them.
        synchronized (fs.dev)
        {
            seekIndexEntry();
            write(fs.dev);
        }
        // The entry is marked clean only after the write has gone through; an exception leaves it
        // dirty.
        state.set(InfoState.CLEAN);
    }

    void readFromIndex() throws IOException
    {
        byte[] b = new byte[LENGTH];
        synchronized (fs.dev)
        {
            seekIndexEntry();
            fs.dev.readFully(b);
        }
        // The bytes are decoded outside the lock; only the device access needs it.
        fromBytes(b, 0);
        state.set(InfoState.CLEAN);
    }

    //-----------------------------------------------------------------------
    // Fields

    int getIndex()
    {
        return index;
    }

    void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * Moves a template entry to the next index slot.
     */
    void incIndex()
    {
        index++;
    }

    int getType()
    {
        return type;
    }

    void setType(int type)
    {
        touch();
        this.type = type;
        if (type != 2)
            data = null;
    }

    boolean checkType(int t)
    {
        return type == t;
    }

    void enforceType(int t)
    {
        if (type != t)
            throw fs.fatal("BAF.0001.0052", new String[] { t(t), toString() });
    }

    int getRefs()
    {
        return refs;
    }

    void incRef()
    {
        touch();
        refs++;
    }

    void decRef()
    {
        touch();
        refs--;
    }

    void clearRef()
    {
        touch();
        refs = 0;
    }

    int getInt1()
    {
        return int1;
    }

    int getInt2()
    {
        return int2;
    }

    int getInt3()
    {
        return int3;
    }

    int getInt4()
    {
        return int4;
    }

    int getInt5()
    {
        return int5;
    }

    void setInt1(int v)
    {
        touch();
        int1 = v;
    }

    void setInt2(int v)
    {
        touch();
        int2 = v;
    }

    void setInt3(int v)
    {
        touch();
        int3 = v;
    }

    void setInt4(int v)
    {
        touch();
        int4 = v;
    }

    void setInt5(int v)
    {
        touch();
        int5 = v;
    }

    //-----------------------------------------------------------------------
    // Links

    private boolean isLink(int i)
    {
        // Zero, negative values and the entry's own index are all no link.
        return i != index && i > 0;
    }

    private FSDEntry link(int i)
    {
        return isLink(i) ? fs.getEntry(i) : null;
    }

    private int linkOf(FSDEntry e)
    {
        // A null link is stored as the entry's own index.
        return e == null ? index : e.getIndex();
    }

    int getReferencedIndex(FSDEntry e)
    {
        // Unlike linkOf, a null entry gives -1 here.
        return e == null ? -1 : e.getIndex();
    }

    FSDEntry getPrev()
    {
        return link(int2);
    }

    FSDEntry getNext()
    {
        return link(int3);
    }

    void setPrev(FSDEntry e)
    {
        setInt2(linkOf(e));
    }

    void setNext(FSDEntry e)
    {
        setInt3(linkOf(e));
    }

    void setPrevIndex(int i)
    {
        setInt2(i);
    }

    void setNextIndex(int i)
    {
        setInt3(i);
    }

    /**
     * Makes every link of the entry no link.
     */
    void clearLinks()
    {
        touch();
        int1 = int2 = int3 = int4 = int5 = index;
        // In a hash node, int1 is the hash value, not a link, so it is cleared to 0.
        if (type == 5)
            int1 = 0;
    }

    long getBlockOffset()
    {
        // int4 holds the high half and int5 the low half. The low half is masked so its sign does
        // not spread: int4 = 1 and int5 = -1 give 8589934591.
        return ((long) int4 << 32) | (int5 & 0xffffffffL);
    }

    void setBlockOffset(long off)
    {
        touch();
        // The unsigned shift keeps the high half exact for any offset.
        int4 = (int) (off >>> 32);
        int5 = (int) off;
    }

    int getBlockLength()
    {
        return int1;
    }

    void setBlockLength(int len)
    {
        setInt1(len);
    }

    // directory nodes

    FSDEntry getKey()
    {
        return link(int4);
    }

    /**
     * Gives the node a new key chain; the old one is released.
     */
    void setKey(FSDEntry k)
    {
        // The old key is taken before the link is replaced. It is released only when it differs
        // from the new one, so setting the same chain again keeps it.
        FSDEntry old = getKey();
        setInt4(linkOf(k));
        if (old != null && old != k)
            fs.unlink(old);
    }

    FSDEntry getData()
    {
        return link(int5);
    }

    /**
     * Gives the node a new value; the old one is released.
     */
    void setData(FSDEntry v)
    {
        // The old value is taken first and released only when it differs from the new one.
        FSDEntry old = getData();
        setInt5(linkOf(v));
        if (old != null && old != v)
            fs.unlink(old);
    }

    FSDEntry getHashNode()
    {
        return link(int1);
    }

    void setHashNode(FSDEntry e)
    {
        setInt1(linkOf(e));
    }

    // directory roots

    FSDEntry getDirHashNode()
    {
        return link(int1);
    }

    void setDirHashNode(FSDEntry e)
    {
        setInt1(linkOf(e));
    }

    FSDEntry getFirstDirNode()
    {
        return link(int4);
    }

    void setFirstDirNode(FSDEntry e)
    {
        setInt4(linkOf(e));
    }

    FSDEntry getLastDirNode()
    {
        return link(int5);
    }

    void setLastDirNode(FSDEntry e)
    {
        setInt5(linkOf(e));
    }

    // hash nodes

    int getHashValue()
    {
        return int1;
    }

    void setHashValue(int v)
    {
        setInt1(v);
    }

    FSDEntry getLeftHashNode()
    {
        return link(int2);
    }

    void setLeftHashNode(FSDEntry e)
    {
        setInt2(linkOf(e));
    }

    FSDEntry getRightHashNode()
    {
        return link(int3);
    }

    void setRightHashNode(FSDEntry e)
    {
        setInt3(linkOf(e));
    }

    FSDEntry getHashDirNode()
    {
        return link(int4);
    }

    void setHashDirNode(FSDEntry e)
    {
        setInt4(linkOf(e));
    }

    FSDEntry getParentHashNode()
    {
        return link(int5);
    }

    void setParentHashNode(FSDEntry e)
    {
        setInt5(linkOf(e));
    }

    //-----------------------------------------------------------------------
    // Cursors standing on the entry

    synchronized void startCursor(boolean check)
    {
        // With check set, a cursor may not start on an entry with a negative index.
        if (check && index < 0)
            throw fs.fatal("BAF.0001.0053", new String[] { toString() });
        cursors++;
    }

    synchronized void endCursor()
    {
        if (cursors > 0)
            cursors--;
        // This wakes any thread in waitLastCursor so it can count again.
        notifyAll();
    }

    /**
     * Waits until the calling cursor is the only one on the entry.
     */
    synchronized void waitLastCursor()
    {
        // The wait is for more than one cursor, since the caller's own cursor is counted.
        while (cursors > 1)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // An interrupt returns at once, with other cursors perhaps still on the entry.
                return;
            }
        }
    }

    /**
     * Whether at most the given number of cursors stand on the entry.
     */
    synchronized boolean canUnlink(int maxCursors)
    {
        return cursors <= maxCursors;
    }

    synchronized boolean isReturnable()
    {
        return cursors == 0;
    }

    //-----------------------------------------------------------------------
    // Data

    FSDData data()
    {
        if (data == null)
            data = new FSDData();
        return data;
    }

    /**
     * The value kept in the chain of data blocks that starts here.
     */
    Object readAllData() throws IOException, FSException, FSDataCoderException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Blocks are joined along the next links, and the bytes are decoded once at the end. A
        // block that is not a data entry stops the read through enforceType.
        for (FSDEntry e = this; e != null; e = e.getNext())
        {
            e.enforceType(2);
            bos.write(e.data().read());
        }
        return FSDataCoder.decode(bos.toByteArray());
    }

    /**
     * The bytes of one data block, read from the device once and kept.
     */
    final class FSDData
    {
        final InfoState state = new InfoState(InfoState.CLEAN);
        private byte[] buf;

        byte[] read() throws IOException
        {
            // The block is read only once. Later calls return the same array, including bytes
            // written but not yet committed.
            if (buf == null)
            {
                byte[] b = new byte[getBlockLength()];
                synchronized (fs.dev)
                {
                    fs.dev.setPosition(getBlockOffset());
                    fs.dev.readFully(b);
                }
                buf = b;
            }
            return buf;
        }

        /**
         * Puts bytes into the block at the given position; they reach the device on commit.
         */
        void writeData(int pos, byte[] b, int off, int len) throws IOException
        {
            // The buffer is resized when the block length has changed, keeping the bytes that fit.
            // A buffer made here without a read starts as zeros, not the device's bytes.
            if (buf == null || buf.length != getBlockLength())
            {
                byte[] nb = new byte[getBlockLength()];
                if (buf != null)
                    System.arraycopy(buf, 0, nb, 0, Math.min(buf.length, nb.length));
                buf = nb;
            }
            touch();
            System.arraycopy(b, off, buf, pos, len);
            state.set(InfoState.DIRTY);
        }

        /**
         * Writes the block to the device.
         */
        void writeData() throws IOException
        {
            if (buf == null)
                return;
            synchronized (fs.dev)
            {
                fs.dev.setPosition(getBlockOffset());
                // No more than the block length is written, even when the buffer is longer.
                fs.dev.write(buf, 0, Math.min(buf.length, getBlockLength()));
            }
            state.set(InfoState.CLEAN);
        }

        byte[] getBuffer()
        {
            return buf;
        }

        void discard()
        {
            buf = null;
            state.set(InfoState.CLEAN);
        }
    }

    //-----------------------------------------------------------------------
    // Directories

    IData getDir()
    {
        enforceType(3);
        // One FSDDir per entry is made on first use; it reaches the entry through the reference.
        if (dir == null)
            dir = new FSDDir(getForeignRef());
        return dir;
    }

    FSDEntryRef getForeignRef()
    {
        if (ref == null)
            ref = new FSDEntryRef(this);
        return ref;
    }

    /**
     * A directory of the store seen as an IData.
     */
    static final class FSDDir implements IData
    {
        private final FSDEntryRef root;

        FSDDir(FSDEntryRef root)
        {
            this.root = root;
        }

        public IDataSharedCursor getSharedCursor()
        {
            return FSDirCursor.create(root);
        }

        public IDataCursor getCursor()
        {
            return DataCursorEmulator.create(getSharedCursor());
        }

        public IDataIndexCursor getIndexCursor()
        {
            // Index, tree and hash cursors are not offered; these return null.
            return null;
        }

        public IDataTreeCursor getTreeCursor()
        {
            return null;
        }

        public IDataHashCursor getHashCursor()
        {
            return null;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer("{");
            IDataSharedCursor c = getSharedCursor();
            try
            {
                boolean first = true;
                while (c.next())
                {
                    if (!first)
                        sb.append(", ");
                    first = false;
                    sb.append(c.getKey()).append('=').append(c.getValue());
                }
            }
            catch (DataException e)
            {
                sb.append(e.getMessage());
            }
            finally
            {
                // The cursor is destroyed even when reading fails.
                c.destroy();
            }
            return sb.append('}').toString();
        }
    }

    /**
     * A lasting reference to an entry: it holds the entry in memory and tells when the store it
     * belongs to was closed.
     */
    static final class FSDEntryRef
    {
        private FSDEntry entry;
        private final int index;

        FSDEntryRef(FSDEntry entry)
        {
            this.entry = entry;
            // The index at creation is kept so that checkStatus can tell when the entry has moved.
            this.index = entry.getIndex();
        }

        FSDEntry getEntry()
        {
            checkStatus();
            return entry;
        }

        /**
         * The entry, without the status check when force is set.
         */
        FSDEntry getEntry(boolean force)
        {
            if (!force)
                checkStatus();
            return entry;
        }

        void checkStatus()
        {
            // The reference is unusable once the entry's index has changed or its store is
            // unmounted.
            if (entry.getIndex() != index || !entry.getFSData().mounted)
                throw new com.wm.util.BasisRuntimeException("BAF.0001.0053", FSException.BUNDLE,
                        new String[] { toString() });
        }

        /**
         * Takes the entry again after a rollback.
         */
        void rollback()
        {
            if (entry.getIndex() != index)
                entry = entry.getFSData().getEntry(index);
        }

        public String toString()
        {
            return "ref<" + index + ">";
        }
    }

    //-----------------------------------------------------------------------

    /**
     * A cached entry the collector takes back goes to the store's cache handler, which writes it
     * when it was changed and removes it from the cache.
     */
    protected void finalize()
    {
        // Dummies and entries with a negative index are never cached, so they are not handed back.
        if (!dummy && index >= 0)
            fs.putCacheNode(this);
    }

    String toShortString()
    {
        return "<" + index + ":" + t(type) + ">";
    }

    public String toString()
    {
        return "<" + index + ":" + t(type) + " r=" + refs + " " + int1 + "," + int2 + "," + int3 + "," + int4
                + "," + int5 + (cursors > 0 ? " c=" + cursors : "") + " " + state + ">";
    }
}

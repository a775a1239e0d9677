package com.wm.driver.data.fs;

import com.wm.io.IBlockDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Random;

/**
 * The redo log of an FSData store. The entries a transaction changes are taken as they are first
 * changed (so a rollback can put them back). On commit their new state is written to a log region
 * and synced first, then written in place to the store; a region whose records were not yet all
 * written in place is applied again when the store is next opened.
 * <p>
 * A region starts with a header: the magic number (while it holds records not yet in place), a
 * time stamp, the signature of the commit and its sequence number. The records follow, each with
 * the signature, its number in the region and its type: ENTRY (the entry's index and its 23
 * bytes), DATA (a block's entry index, length and bytes), SUPER (the 32 bytes of the superblock's
 * log fields) and CLOSE, which ends a complete commit.
 */
class FSDLog
{
    /**
     * Record types written after each record's signature and number; SYNC records carry no payload
     * and are skipped on recovery.
     */
    static final byte TYPE_ENTRY = 1;
    static final byte TYPE_DATA = 2;
    static final byte TYPE_SUPER = 3;
    static final byte TYPE_CLOSE = 4;
    static final byte TYPE_SYNC = 5;

    /**
     * Region header: magic (4), time stamp (8), signature (4) and sequence number (8).
     */
    static final int HEADER_LEN = 24;
    /**
     * Record header: signature (4), number in the region (4) and type (1).
     */
    static final int RECORD_LEN = 9;

    protected FSData fs;
    protected IBlockDevice[] regions;
    protected int region = 0;
    protected int logLevel;

    /**
     * The list keeps the order entries were first changed; the identity map only answers "already
     * taken?" by reference, not by equals.
     */
    private ArrayList dirty = new ArrayList();
    private IdentityHashMap dirtySet = new IdentityHashMap();
    /**
     * Starts at the clock and is raised during recovery to the highest number found, so new
     * commits number above any already logged.
     */
    private long seq = System.currentTimeMillis();
    private Random random = new Random();
    private boolean closed = false;

    /**
     * Opens the log on its regions. A new log is cleared; an existing one is recovered: the
     * complete commits found in it are applied to the store.
     */
    FSDLog(FSData fs, IBlockDevice[] logs, boolean init, int loglevel) throws IOException, FSException
    {
        this.fs = fs;
        this.regions = logs;
        this.logLevel = loglevel;
        // A new log has every region cleared; an existing one has every region recovered before
        // the store is used.
        if (init)
        {
            for (int i = 0; i < regions.length; i++)
                clearRegion(regions[i]);
        }
        else
        {
            for (int i = 0; i < regions.length; i++)
                recover(regions[i]);
        }
    }

    /**
     * The total length of all regions, in bytes.
     */
    long getLogSpace() throws IOException
    {
        long n = 0;
        for (int i = 0; i < regions.length; i++)
            n += regions[i].getLength();
        return n;
    }

    /**
     * Takes an entry changed in the transaction; the first time, its state before is kept.
     */
    synchronized void addToDirty(FSDEntry e)
    {
        // Only the first change saves the image, so a rollback returns to the state before the
        // transaction, not before the last change.
        if (!dirtySet.containsKey(e))
        {
            e.saveImage();
            dirtySet.put(e, e);
            dirty.add(e);
        }
    }

    /**
     * Writes the transaction's changes: to the log, then in place.
     */
    synchronized void commit() throws IOException
    {
        // An empty transaction writes nothing, not even to the log.
        if (dirty.size() == 0)
            return;
        FSDEntry[] es = (FSDEntry[]) dirty.toArray(new FSDEntry[dirty.size()]);
        IBlockDevice r = regions[region];
        // The log must be written and synced before any in-place write; false means it did not fit
        // and the changes go in place unlogged.
        boolean logged = writeRegion(r, es);
        synchronized (fs.dev)
        {
            for (int i = 0; i < es.length; i++)
            {
                FSDEntry e = es[i];
                // Entries without an index position are not written in place.
                if (e.getIndex() < 0)
                    continue;
                e.writeToIndex();
                if (e.checkType(2) && e.data().state.matches(InfoState.DIRTY))
                    e.data().writeData();
                e.clearImage();
            }
            // The superblock's log fields and the in-place writes are synced before the region's
            // magic is cleared; a crash before then makes recovery apply the same images again.
            fs.superWriteShort();
            fs.dev.syncData();
        }
        if (logged)
        {
            synchronized (r)
            {
                r.setPosition(0);
                // Clearing the magic marks the commit as applied, so the next open does not replay
                // it.
                r.writeInt(0);
                r.syncData();
            }
        }
        dirty.clear();
        dirtySet.clear();
        if (logLevel > 6)
            fs.log("log", "commit of " + es.length + " entries");
    }

    /**
     * Puts the entries changed in the transaction back as they were.
     */
    synchronized void rollback()
    {
        // Images are put back in reverse order of when the entries were first taken.
        for (int i = dirty.size() - 1; i >= 0; i--)
            ((FSDEntry) dirty.get(i)).restoreImage();
        dirty.clear();
        dirtySet.clear();
    }

    /**
     * Writes the records of a commit to a region and syncs it; false when they do not fit, and the
     * commit goes in place without the log.
     */
    private boolean writeRegion(IBlockDevice r, FSDEntry[] es) throws IOException
    {
        // Fixed part: header, SUPER and CLOSE record headers and the 32 superblock bytes; per
        // entry a record, its index (4) and 23 bytes; per dirty data block a record, index and
        // length (8) and the bytes. One entry without data needs 24 + 18 + 32 + 9 + 27 = 110
        // bytes.
        long need = HEADER_LEN + 2 * RECORD_LEN + 32;
        for (int i = 0; i < es.length; i++)
        {
            need += RECORD_LEN + 27;
            byte[] b = es[i].checkType(2) ? es[i].data().getBuffer() : null;
            // This condition must match the one used when the DATA records are written, or the
            // size check no longer covers them.
            if (b != null && es[i].data().state.matches(InfoState.DIRTY))
                need += RECORD_LEN + 8 + b.length;
        }
        if (need > r.getLength())
        {
            fs.warning("BAF.0000.0079", new String[] { Long.toString(need), Long.toString(r.getLength()) });
            return false;
        }
        // A fresh signature per commit makes records left over from an earlier, longer commit fail
        // the check on recovery.
        int sig = random.nextInt();
        int n = 0;
        synchronized (r)
        {
            r.setPosition(0);
            // The magic stays zero while the records are written, so a crash part way leaves a
            // region recovery ignores.
            r.writeInt(0);
            r.writeLong(System.currentTimeMillis());
            r.writeInt(sig);
            r.writeLong(++seq);
            for (int i = 0; i < es.length; i++)
            {
                FSDEntry e = es[i];
                header(r, sig, n++, TYPE_ENTRY);
                r.writeInt(e.getIndex());
                r.write(e.toBytes());
            }
            for (int i = 0; i < es.length; i++)
            {
                FSDEntry e = es[i];
                if (!e.checkType(2) || !e.data().state.matches(InfoState.DIRTY))
                    continue;
                byte[] b = e.data().getBuffer();
                if (b == null)
                    continue;
                header(r, sig, n++, TYPE_DATA);
                r.writeInt(e.getIndex());
                r.writeInt(b.length);
                r.write(b);
            }
            header(r, sig, n++, TYPE_SUPER);
            fs.superLogWrite(r);
            header(r, sig, n++, TYPE_CLOSE);
            r.syncData();
            // the records are complete: the magic makes them count
            r.setPosition(0);
            // Written only after the records are synced: from here on the commit counts and would
            // be replayed.
            r.writeInt(FSData.s_magic);
            r.syncData();
        }
        return true;
    }

    private static void header(IBlockDevice r, int sig, int n, byte type) throws IOException
    {
        r.writeInt(sig);
        r.writeInt(n);
        r.writeByte(type);
    }

    /**
     * Writes a header with no magic and a zero signature, followed by a CLOSE record header.
     */
    private void clearRegion(IBlockDevice r) throws IOException
    {
        synchronized (r)
        {
            r.setPosition(0);
            r.writeInt(0);
            r.writeLong(System.currentTimeMillis());
            r.writeInt(0);
            r.writeLong(seq);
            r.writeInt(0);
            r.writeInt(0);
            r.writeByte(TYPE_CLOSE);
            r.syncData();
        }
    }

    /**
     * Applies the complete commit a region holds, if any, and clears its magic.
     */
    private void recover(IBlockDevice r) throws IOException, FSException
    {
        // A region too short for a header and one record cannot hold a commit and is left
        // untouched.
        if (r.getLength() < HEADER_LEN + RECORD_LEN)
            return;
        ArrayList entries = new ArrayList();
        ArrayList datas = new ArrayList();
        byte[] sup = null;
        boolean complete = false;
        synchronized (r)
        {
            r.setPosition(0);
            int magic = r.readInt();
            r.readLong();
            int sig = r.readInt();
            long s = r.readLong();
            // The sequence number is taken even from regions whose commit was already applied.
            if (s > seq)
                seq = s;
            if (magic != FSData.s_magic)
                return;
            try
            {
                for (int n = 0;; n++)
                {
                    // The records end at the first one with another signature or an out-of-order
                    // number.
                    if (r.readInt() != sig || r.readInt() != n)
                        break;
                    byte type = r.readByte();
                    if (type == TYPE_ENTRY)
                    {
                        int idx = r.readInt();
                        byte[] b = new byte[FSDEntry.LENGTH];
                        r.readFully(b);
                        entries.add(new Object[] { new Integer(idx), b });
                    }
                    else if (type == TYPE_DATA)
                    {
                        int idx = r.readInt();
                        byte[] b = new byte[r.readInt()];
                        r.readFully(b);
                        datas.add(new Object[] { new Integer(idx), b });
                    }
                    else if (type == TYPE_SUPER)
                    {
                        sup = new byte[32];
                        r.readFully(sup);
                    }
                    else if (type == TYPE_CLOSE)
                    {
                        complete = true;
                        break;
                    }
                    else if (type != TYPE_SYNC)
                        break;
                }
            }
            catch (IOException e)
            {
                // Reading past the end of the region leaves the commit incomplete and unapplied.
                complete = false;
            }
        }
        // Only a commit ending in CLOSE is applied; a partial one is dropped.
        if (complete)
        {
            fs.log("recover", "applying " + entries.size() + " logged entries");
            synchronized (fs.dev)
            {
                for (int i = 0; i < entries.size(); i++)
                {
                    Object[] o = (Object[]) entries.get(i);
                    int idx = ((Integer) o[0]).intValue();
                    fs.dev.setPosition(fs.getIndexPos(idx));
                    fs.dev.write((byte[]) o[1]);
                }
                for (int i = 0; i < datas.size(); i++)
                {
                    Object[] o = (Object[]) datas.get(i);
                    int idx = ((Integer) o[0]).intValue();
                    byte[] eb = null;
                    for (int j = 0; j < entries.size(); j++)
                    {
                        Object[] x = (Object[]) entries.get(j);
                        if (((Integer) x[0]).intValue() == idx)
                            eb = (byte[]) x[1];
                    }
                    // Data whose entry was not logged in the same commit has no position to go to
                    // and is skipped; with several records for one index, the last wins.
                    if (eb == null)
                        continue;
                    // The entry bytes at 15 and 19 hold the high and low halves of the data's
                    // offset in the store.
                    long off = ((long) FSDEntry.getInt(eb, 15) << 32) | (FSDEntry.getInt(eb, 19) & 0xffffffffL);
                    fs.dev.setPosition(off);
                    fs.dev.write((byte[]) o[1]);
                }
                if (sup != null)
                {
                    fs.dev.setPosition(6);
                    fs.dev.write(sup);
                }
                fs.dev.syncData();
                // The superblock is re-read and cached entries are refreshed so that memory
                // matches what was just written.
                fs.superReadFully();
            }
            for (int i = 0; i < entries.size(); i++)
            {
                int idx = ((Integer) ((Object[]) entries.get(i))[0]).intValue();
                FSDEntry e = fs.findEntry(idx);
                if (e != null)
                    e.readFromIndex();
            }
        }
        // The magic is cleared whether or not the commit was complete, so it is never applied
        // twice.
        synchronized (r)
        {
            r.setPosition(0);
            r.writeInt(0);
            r.syncData();
        }
    }

    /**
     * Moves on to the next log region.
     */
    synchronized void rotateLog()
    {
        // Wraps around: with three regions, region 2 is followed by region 0.
        region = (region + 1) % regions.length;
        fs.log("log", "now writing log region " + region + " of " + regions.length);
    }

    /**
     * Shows each region's header; a region that fails to read is reported and the others are still
     * shown.
     */
    void printLogs()
    {
        for (int i = 0; i < regions.length; i++)
        {
            try
            {
                IBlockDevice r = regions[i];
                String s;
                synchronized (r)
                {
                    r.setPosition(0);
                    int magic = r.readInt();
                    long ts = r.readLong();
                    r.readInt();
                    long sq = r.readLong();
                    s = "region " + i + (i == region ? " (current)" : "") + ": " + r.getLength() + " bytes, seq="
                            + sq + " time=" + new java.util.Date(ts)
                            + (magic == FSData.s_magic ? ", holds a commit not yet applied" : ", applied");
                }
                fs.log("log", s);
            }
            catch (IOException e)
            {
                fs.log("log", "region " + i + ": " + e);
            }
        }
        fs.log("log", dirty.size() + " entries changed in the current transaction");
    }

    synchronized void close()
    {
        // A second close does nothing.
        if (closed)
            return;
        closed = true;
        for (int i = 0; i < regions.length; i++)
        {
            try
            {
                // A region that fails to sync or close does not stop the others from being closed.
                regions[i].sync();
                regions[i].close();
            }
            catch (IOException e)
            {
            }
        }
    }
}

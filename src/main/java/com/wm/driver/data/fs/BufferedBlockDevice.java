package com.wm.driver.data.fs;

import com.wm.io.IBlockDevice;
import com.wm.util.BasisIOException;

import java.io.IOException;

/**
 * A buffered RandomAccessFile workalike that performs all
 * reads and writes in memory buffer chunks until flush() or
 * close() is called.
 */
public abstract class BufferedBlockDevice implements IBlockDevice {
	private static final String BUNDLE = "com.wm.driver.data.fs.resources.FSDataExcpMsgs";

    static final int DEF_BLOCK_SIZE = 4096;
    
    static final int MODE_NONE  = 0;
    static final int MODE_READ  = 1;
    static final int MODE_WRITE = 2;
    
    static final int OPEN_READONLY  = 0;
    static final int OPEN_READWRITE = 1;
    
    /**
     * Buffer grows in prepWrite when a single write needs more than its current size.
     */
    private byte[] buf = new byte[DEF_BLOCK_SIZE];
    private int bufPos = 0;              // current buffer position
    /**
     * Invariant: bufPos + bufRem == bufLen while reading; while writing bufRem is the free space
     * left in buf.
     */
    private int bufRem = 0;              // bytes remaining in buffer
    private int bufLen = 0;              // total bytes in buffer
    private int bufMode = MODE_NONE;     // read/write/none
    /**
     * Logical position relative to offset; the device position is pos + offset once the buffer is
     * flushed.
     */
    private long pos;      // unbuffered file position
    private long offset;
    private long length;
    private String name;

    public String toString() {
        String nm = getClass().getName();
        nm = nm.substring(nm.lastIndexOf(".") + 1);
        return "<[" + nm + "]:" + offset + ":" + length + ":" + pos + ">";
    }
    
    /**
     * Opens the specified block device for reading or random access.
     */
    public BufferedBlockDevice(String file, String mode) throws IOException {
        this(file, mode, 0, 0);
    }

    /**
     * Opens the specified block device for reading or random access, using
     * the given offset and length, which can be 0 to include the entire device.
     */
    public BufferedBlockDevice(String file, String mode, long off, long len) throws IOException {

    	name = file;
    	if(mode==null || !(mode.equals("rw") || mode.equals("r")))
        	throw new BasisIOException("BAF.0005.0097",BUNDLE, new String[] { mode });

        bd_open(file, mode.equals("r") ? OPEN_READONLY : OPEN_READWRITE);
        pos = 0;
        offset = off;
        // For a new empty device, writing one byte at the last position makes it len + offset
        // bytes long before any seek inside it.
        if (len > 0) {
			if (bd_length() == 0) {
	        	// Space has not been allocated for the device. Do it now before we try to seek within it.
				byte[] ba = new byte[1];
				ba[0] = 0;
				bd_seek(len + offset - 1);
				bd_write(ba, 0, 1);
				bd_fsync();
			}
            length = len;
        } else {
        	// Get the length from the device and adjust it by the device offset.
        	length = bd_length() - off;
        }
        // Probing happens when no length was given and the device reports none beyond the offset.
        if (length == 0) {
        	// Length unknown: probe the device by seeking and reading single bytes
        	long probePos = DEF_BLOCK_SIZE;
        	byte[] b = new byte[1];
        	// Double the position until the device can no longer be read
        	do {
        		// Starts at 8192 and doubles: 8192, 16384, 32768 ... until a seek fails or a read
        		// hits end of data.
        		probePos *= 2;
        		try {
        			bd_seek(probePos);
        		} catch (Exception e) {
        			break;
        		}
        	} while (bd_read(b, 0, 1) >= 0);
        	// Step back until a readable position is found
        	do {
        		// Steps back 65535 bytes at a time until a byte reads; failing below zero means
        		// nothing could be found.
        		probePos -= 65535;
        		if (probePos < 0)
        			throw new BasisIOException("BAF.0005.0098",BUNDLE);
        		try {
        			bd_seek(probePos);
        		} catch (Exception e) {}
        	} while (bd_read(b, 0, 1) < 0);
        	// Advance byte by byte to the end of the device
        	do {
        		probePos++;
        		try {
        			bd_seek(probePos);
        		} catch (Exception e) {
        			break;
        		}
        	} while (bd_read(b, 0, 1) >= 0);
        	// The loop stops one past the last readable byte, so length counts bytes through
        	// probePos - 1.
        	length = probePos - 1;
        }
        // Leaves the device at logical position 0 of this region.
        bd_seek(off);
        
    }

    public abstract void bd_open(String file, int mode) throws IOException;
    public abstract void bd_fsync() throws IOException;
    public abstract void bd_fdatasync() throws IOException;
    public abstract int bd_read(byte[] buffer, int offset, int length) throws IOException;
    public abstract int bd_write(byte[] buffer, int offset, int length) throws IOException;
    public abstract void bd_seek(long position) throws IOException;
    public abstract long bd_length() throws IOException;
    public abstract void bd_close() throws IOException;
    
    /**
     * Prepares buffer for read operation. The buffer will
     * be flushed if necessary, and the file position will
     * be advanced/retreated to the current logical position,
     * if necessary.
     *
     * @return      the number of bytes remaining in the buffer
     */
    private int prepRead(int reqd) throws IOException {
        // Reuses the buffer only when already reading and enough bytes remain; otherwise it
        // refills from pos.
        if (bufMode != MODE_READ || reqd > bufRem) { // not in buffer
            flush();
            int remain=reqd, read;
            // Reads at least a full block so later small reads come from the buffer; stops early
            // at end of data.
            while (remain>0 && (read=bd_read(buf, 0, Math.max(remain, DEF_BLOCK_SIZE)))>0) {
                remain-=read;
            }
            bufLen = reqd-remain;
            bufPos = 0;
            bufRem = bufLen;
            bufMode = MODE_READ;
        }
        // Failing here means the device ended before reqd bytes were available.
        if (bufRem<reqd)
			throw new BasisIOException("BAF.0005.0099",BUNDLE, new String[] { reqd +"" });
        return bufRem;
    }

    /**
     * Prepares buffer for write operation. The buffer will
     * be flushed if necessary, and the file position will
     * be advanced/retreated to the current logical position,
     * if necessary. The buffer will be enlarged if necessary.
     */
    private int prepWrite(int len) throws IOException {
        if (bufMode != MODE_WRITE || bufRem < len) { // not in buffer
            flush(); // seeks if needed
            // A write bigger than the buffer replaces it with one exactly that size.
            if (buf.length < len)
                buf = new byte[len];
            bufLen = buf.length;
            bufPos = 0;
            bufRem = bufLen;
            bufMode = MODE_WRITE;
        }
        if (bufRem<len)
        	throw new BasisIOException("BAF.0005.0100",BUNDLE);
        return bufRem;
    }


    /**
     * Returns the block device offset in bytes.
     */
    public final long getOffset() throws IOException {
        return offset;
    }

    /**
     * Returns the block device length in bytes.
     */
    public final long getLength() throws IOException {
        return length;
    }

    /**
     * Returns the current position in the block device, in bytes.
     */
    public final long getPosition() throws IOException {
        return pos;
    }
    
    /**
     * Sets the current position in the block device, in bytes.
     *
     * @param	newpos    the new position
     */
    public final void setPosition(long newpos) throws IOException {
        if (newpos==pos)
			return;
        // Flushing first writes pending bytes at the old position, or drops read-ahead that no
        // longer matches.
        flush();
        bd_seek(newpos + offset);
        pos = newpos;
    }
    
    /**
     * Seeks the given number of bytes in the block device. Equivalent
     * to setPosition(getPosition()+bytes)
     *
     * @param   bytes   the number of bytes to seek
     */
    public final void seek(long bytes) throws IOException {
		if(bytes==0) return;
        flush();
        bd_seek(pos + bytes + offset);
        pos += bytes;
    }

    /**
     * Flushes the buffer and syncs the block device. This ensures that
     * written bytes have actually reached the device (or at least that they
     * are being managed by the operating system and/or device and should
     * be written in all expediency).
     */
    public final void sync() throws IOException {
        flush();
        bd_fsync();
    }

    /**
     * Flushes the buffer and syncs the block device. This ensures that
     * written data has actually reached the device (or at least that they
     * are being managed by the operating system and/or device and should
     * be written in all expediency).  Unlike sync(), this call does not
     * guarantee that file metadata has been saved.
     */
    public final void syncData() throws IOException {
        flush();
        bd_fdatasync();
    }

    /**
     * Reads and returns a single byte from the block device, as an
     * integer.
     */
    public final int read() throws IOException {
        prepRead(1);
        bufRem--;
        pos++;
        return buf[bufPos++] & 0xff;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int offset, int len) throws IOException {
        // Returns at most what is buffered, so one call may read fewer than len bytes.
        int maxRead = Math.min(prepRead(1), len);
        System.arraycopy(buf, bufPos, b, offset, maxRead);
        bufRem -= maxRead;
        bufPos += maxRead;
        pos += maxRead;
        return maxRead;
    }

    public final void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public final void readFully(byte[] b, int offset, int len) throws IOException {
        int read = 0;
        // Loops because read returns only the buffered bytes each time.
        while(read < len)
            read += read(b, offset + read, len - read);
    }

    public final boolean readBoolean() throws IOException {
        prepRead(1);
        bufRem--;
        pos++;
        return buf[bufPos++]!=0;
    }

    public final byte readByte() throws IOException {
        prepRead(1);
        bufRem--;
        pos++;
        return buf[bufPos++];
    }

    public final char readChar() throws IOException {
        return (char)readShort();
    }

    public final short readShort() throws IOException {
        prepRead(2);
        bufRem-=2;
        pos+=2;
        return (short)(
            ((buf[bufPos++] & 0xff) <<  8) |
            ((buf[bufPos++] & 0xff) <<  0));
    }

    public final int readInt() throws IOException {
        prepRead(4);
        bufRem-=4;
        pos+=4;
        return
            ((buf[bufPos++] & 0xff) << 24) |
            ((buf[bufPos++] & 0xff) << 16) |
            ((buf[bufPos++] & 0xff) <<  8) |
            ((buf[bufPos++] & 0xff) <<  0);
    }

    public final long readLong() throws IOException {
        prepRead(8);
        bufRem-=8;
        pos+=8;
        return
            (((long)buf[bufPos++] & 0xffL) << 56L) |
            (((long)buf[bufPos++] & 0xffL) << 48L) |
            (((long)buf[bufPos++] & 0xffL) << 40L) |
            (((long)buf[bufPos++] & 0xffL) << 32L) |
            (((long)buf[bufPos++] & 0xffL) << 24L) |
            (((long)buf[bufPos++] & 0xffL) << 16L) |
            (((long)buf[bufPos++] & 0xffL) <<  8L) |
            (((long)buf[bufPos++] & 0xffL) <<  0L);
    }

    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public final int readUnsignedByte() throws IOException {
        return readByte() & 0xff;
    }

    public final int readUnsignedShort() throws IOException {
        return readShort() & 0xffff;
    }

    public final String readUTF() throws IOException {
        byte[] b = new byte[readUnsignedShort()];
        readFully(b);
        return new String(b, "UTF8");
    }

    public final void write(int b) throws IOException {
        prepWrite(1);
        bufRem--;
        pos++;
        buf[bufPos++] = (byte)b;
    }
    
    public final void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public final void write(byte[] b, int offset, int len) throws IOException {
    	int written = 0;
        while (written<len) {
			// Copies as much as fits in the free buffer space; prepWrite flushes when it is full.
			int maxWrite = Math.min(prepWrite(1), len-written);
            System.arraycopy(b, offset+written, buf, bufPos, maxWrite);
            written += maxWrite;
            bufPos += maxWrite;
            bufRem -= maxWrite;
            pos += maxWrite;
        }
    }

    public final void writeBoolean(boolean b) throws IOException {
        prepWrite(1);
        bufRem--;
        pos++;
        buf[bufPos++] = (byte) (b?1:0);
    }

    public final void writeByte(int b) throws IOException {
        prepWrite(1);
        bufRem--;
        pos++;
        buf[bufPos++] = (byte)b;
    }

    public final void writeBytes(String s) throws IOException {
        byte[] b = s.getBytes("UTF8");
        write(b);
    }

    public final void writeChar(int c) throws IOException {
        writeShort(c);
    }

    public final void writeChars(String s) throws IOException {
        // Reserves room for all chars at once so the string is not split across two flushes.
        prepWrite(s.length()*2);
        for (int i=0;i<s.length();i++)
            writeChar(s.charAt(i));
    }

    public final void writeShort(int s) throws IOException {
        // Two bytes, high byte first, so readShort reads them back in the same order.
        prepWrite(2);
        buf[bufPos++] = (byte)((s >> 8) & 0xff);
        buf[bufPos++] = (byte)((s >> 0) & 0xff);
        bufRem-=2;
        pos+=2;
    }

    public final void writeInt(int i) throws IOException {
        prepWrite(4);
        buf[bufPos++] = (byte)((i >> 24) & 0xff);
        buf[bufPos++] = (byte)((i >> 16) & 0xff);
        buf[bufPos++] = (byte)((i >>  8) & 0xff);
        buf[bufPos++] = (byte)((i >>  0) & 0xff);
        bufRem-=4;
        pos+=4;
    }

    public final void writeLong(long l) throws IOException {
        prepWrite(8);
        buf[bufPos++] = (byte)((l >> 56L) & 0xffL);
        buf[bufPos++] = (byte)((l >> 48L) & 0xffL);
        buf[bufPos++] = (byte)((l >> 40L) & 0xffL);
        buf[bufPos++] = (byte)((l >> 32L) & 0xffL);
        buf[bufPos++] = (byte)((l >> 24L) & 0xffL);
        buf[bufPos++] = (byte)((l >> 16L) & 0xffL);
        buf[bufPos++] = (byte)((l >>  8L) & 0xffL);
        buf[bufPos++] = (byte)((l >>  0L) & 0xffL);
        bufRem-=8;
        pos+=8;
    }

    public final void writeFloat(float f) throws IOException {
        writeInt(Float.floatToIntBits(f));
    }

    public final void writeDouble(double d) throws IOException {
        writeLong(Double.doubleToLongBits(d));
    }

    public final void writeUTF(String s) throws IOException {
        byte[] b = s.getBytes("UTF8");
        writeShort(b.length);
        write(b);
    }

    public final int skipBytes(int b) throws IOException {
        // Throws if fewer than b bytes remain, so skipping never passes the end of data.
        prepRead(b);
        seek(b);
        return b;
    }

    /**
     * Flushes pending output to the file. This advances the
     * file pointer and resets the internal buffer.
     */
    public final void flush() throws IOException {
        if (bufMode==MODE_WRITE) {
			// Repeats because bd_write may write fewer bytes than asked.
			for(int writ = 0; writ < bufPos; writ += bd_write(buf, writ, bufPos - writ));
            bufPos = 0;
            bufLen = 0;
            bufRem = buf.length;
        } else if (bufMode==MODE_READ) {
            // Puts the device back to the logical position, discarding bytes read ahead into the
            // buffer.
            bd_seek(pos + offset);
        }
        bufMode = MODE_NONE;
    }

    public final void close() throws IOException {
        // Flushing before the sync is needed so buffered writes reach the device before it closes.
        flush();
        bd_fsync();
        bd_close();
    }
    
    private long probeLength() throws IOException {
        return pos-1;
    }
    
}

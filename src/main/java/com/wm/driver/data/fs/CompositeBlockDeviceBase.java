/*
 * Builds the whole byte and typed I/O API on three hooks: readBytes and writeBytes move bytes
 * inside the current segment, and leftInSegment tells how many remain. available asks the subclass
 * to re-map through setPosition when a segment is used up. The read and write loops then split
 * each request at segment ends and pass nextSegment when more bytes follow. Typed values go
 * through these loops in big-endian order using one shared 8-byte buffer. A transfer never grows
 * the device: once no segment holds bytes at the position, readFully and write throw.
 */
package com.wm.driver.data.fs;

import com.wm.io.IBlockDevice;
import com.wm.util.BasisIOException;

import java.io.IOException;

/**
 * A block device made of segments: subclasses move bytes within the current segment
 * (readBytes/writeBytes) and tell how much of it is left; this class spans reads and writes over
 * segment ends and gives the typed reads and writes on top.
 */
public abstract class CompositeBlockDeviceBase implements IBlockDevice
{
    private static final String BUNDLE = "com.wm.driver.data.fs.resources.FSDataExcpMsgs";

    /**
     * Holds the bytes of one typed value; all typed calls on this device reuse it, so its contents
     * last only until the next such call.
     */
    private final byte[] scratch = new byte[8];

    /**
     * Reads at most leftInSegment() bytes of the current segment.
     */
    protected abstract int readBytes(byte[] ba, int offset, int length, boolean nextSegment) throws IOException;

    /**
     * Writes at most leftInSegment() bytes into the current segment.
     */
    protected abstract void writeBytes(byte[] ba, int offset, int length, boolean nextSegment) throws IOException;

    /**
     * The bytes left in the current segment from the position.
     */
    protected abstract long leftInSegment();

    /**
     * The bytes left in the current segment, moving onto the segment of the position first when
     * none is at hand.
     */
    private int available(int wanted) throws IOException
    {
        // Capping at wanted keeps the int cast in range.
        long left = leftInSegment();
        if (left <= 0)
        {
            // Re-setting the same position makes the subclass choose the segment that holds it,
            // e.g. the next extent after an end was reached.
            setPosition(getPosition());
            left = leftInSegment();
        }
        // Zero or less means no segment has bytes at this position; the callers treat that as the
        // end.
        return (int) Math.min(left, wanted);
    }

    public int read() throws IOException
    {
        // Goes through readFully, so at the end of the device this throws instead of returning -1.
        readFully(scratch, 0, 1);
        return scratch[0] & 0xff;
    }

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // A zero-length request returns 0 even at the end, before the end check can give -1.
        if (len == 0)
            return 0;
        if (getPosition() >= getLength())
            return -1;
        int n = available(len);
        if (n <= 0)
            return -1;
        // Returns at most what the current segment holds, so one call may read fewer than len
        // bytes; nextSegment is set when it does.
        return readBytes(b, off, n, n < len);
    }

    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        // Loops over segments until len bytes are in. Reading 6 bytes with 4 left in a segment
        // moves 4, re-maps, then moves 2.
        while (len > 0)
        {
            int n = available(len);
            // The error carries the count still unread.
            if (n <= 0)
                throw new BasisIOException("BAF.0005.0099", BUNDLE, new String[] { Integer.toString(len) });
            n = readBytes(b, off, n, n < len);
            off += n;
            len -= n;
        }
    }

    public void write(int b) throws IOException
    {
        scratch[0] = (byte) b;
        write(scratch, 0, 1);
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            // Splits a write at segment ends the same way as readFully; a write past the last
            // segment throws rather than growing the device.
            int n = available(len);
            if (n <= 0)
                throw new BasisIOException("BAF.0005.0100", BUNDLE);
            // n bytes are counted as written, since writeBytes returns nothing.
            writeBytes(b, off, n, n < len);
            off += n;
            len -= n;
        }
    }

    public boolean readBoolean() throws IOException
    {
        return read() != 0;
    }

    public byte readByte() throws IOException
    {
        return (byte) read();
    }

    public int readUnsignedByte() throws IOException
    {
        return read();
    }

    public short readShort() throws IOException
    {
        readFully(scratch, 0, 2);
        // Big-endian: bytes 0x01 0x02 give 258. The masks stop sign extension before the halves
        // are combined.
        return (short) (((scratch[0] & 0xff) << 8) | (scratch[1] & 0xff));
    }

    public int readUnsignedShort() throws IOException
    {
        return readShort() & 0xffff;
    }

    public char readChar() throws IOException
    {
        return (char) readShort();
    }

    public int readInt() throws IOException
    {
        readFully(scratch, 0, 4);
        // The high byte first; each byte is masked so a value like 0x80 does not fill the upper
        // bits with ones.
        return ((scratch[0] & 0xff) << 24) | ((scratch[1] & 0xff) << 16) | ((scratch[2] & 0xff) << 8)
                | (scratch[3] & 0xff);
    }

    public long readLong() throws IOException
    {
        // Masked to 32 bits so a negative low half such as -1 adds only 0xffffffff and leaves the
        // high word intact.
        long hi = readInt() & 0xffffffffL;
        long lo = readInt() & 0xffffffffL;
        return (hi << 32) | lo;
    }

    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    public String readUTF() throws IOException
    {
        // A 2-byte unsigned length, 0 to 65535, followed by that many bytes decoded as UTF-8.
        byte[] b = new byte[readUnsignedShort()];
        readFully(b);
        return new String(b, "UTF8");
    }

    public int skipBytes(int n) throws IOException
    {
        // Moves the position directly and always reports n bytes skipped, even past the end.
        seek(n);
        return n;
    }

    public void writeBoolean(boolean v) throws IOException
    {
        write(v ? 1 : 0);
    }

    public void writeByte(int v) throws IOException
    {
        write(v);
    }

    public void writeShort(int v) throws IOException
    {
        // The same big-endian order that readShort reads; only the low 16 bits of v are kept.
        scratch[0] = (byte) (v >> 8);
        scratch[1] = (byte) v;
        write(scratch, 0, 2);
    }

    public void writeChar(int v) throws IOException
    {
        writeShort(v);
    }

    public void writeInt(int v) throws IOException
    {
        scratch[0] = (byte) (v >> 24);
        scratch[1] = (byte) (v >> 16);
        scratch[2] = (byte) (v >> 8);
        scratch[3] = (byte) v;
        write(scratch, 0, 4);
    }

    public void writeLong(long v) throws IOException
    {
        // The high word goes first, to match readLong.
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v) throws IOException
    {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) throws IOException
    {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeBytes(String s) throws IOException
    {
        // Writes the UTF-8 bytes of the string with no length before them.
        write(s.getBytes("UTF8"));
    }

    public void writeChars(String s) throws IOException
    {
        // Each char goes out as two big-endian bytes.
        for (int i = 0; i < s.length(); i++)
            writeChar(s.charAt(i));
    }

    public void writeUTF(String s) throws IOException
    {
        byte[] b = s.getBytes("UTF8");
        // The length is the UTF-8 byte count, not the char count, as readUTF expects.
        writeShort(b.length);
        write(b);
    }
}

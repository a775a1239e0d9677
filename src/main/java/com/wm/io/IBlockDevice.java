package com.wm.io;

import java.io.IOException;

/**
 * A device of bytes read and written at a position, with the typed reads and writes of a
 * RandomAccessFile. Positions are counted from the start of the device.
 */
public interface IBlockDevice
{
    public long getLength() throws IOException;

    public long getPosition() throws IOException;

    public void setPosition(long pos) throws IOException;

    /**
     * Moves the position by the given number of bytes.
     */
    public void seek(long bytes) throws IOException;

    public void sync() throws IOException;

    /**
     * Like sync, without the promise that the device's metadata is saved.
     */
    public void syncData() throws IOException;

    public void flush() throws IOException;

    public void close() throws IOException;

    /**
     * As in RandomAccessFile: the byte as 0 to 255, or -1 at the end.
     */
    public int read() throws IOException;

    public int read(byte[] b) throws IOException;

    /**
     * May read fewer than len bytes; -1 at the end.
     */
    public int read(byte[] b, int off, int len) throws IOException;

    public void readFully(byte[] b) throws IOException;

    /**
     * Fills exactly len bytes or throws EOFException.
     */
    public void readFully(byte[] b, int off, int len) throws IOException;

    public boolean readBoolean() throws IOException;

    public byte readByte() throws IOException;

    public char readChar() throws IOException;

    /**
     * Multi-byte values are big-endian, high byte first.
     */
    public short readShort() throws IOException;

    public int readInt() throws IOException;

    public long readLong() throws IOException;

    public float readFloat() throws IOException;

    public double readDouble() throws IOException;

    public int readUnsignedByte() throws IOException;

    public int readUnsignedShort() throws IOException;

    /**
     * Modified UTF-8 after a two-byte length, as writeUTF writes it.
     */
    public String readUTF() throws IOException;

    /**
     * May skip fewer than n bytes; returns the number skipped.
     */
    public int skipBytes(int n) throws IOException;

    public void write(int b) throws IOException;

    public void write(byte[] b) throws IOException;

    public void write(byte[] b, int off, int len) throws IOException;

    public void writeBoolean(boolean v) throws IOException;

    public void writeByte(int v) throws IOException;

    /**
     * Writes only the low byte of each char.
     */
    public void writeBytes(String s) throws IOException;

    public void writeChar(int v) throws IOException;

    /**
     * Two bytes per char, high byte first.
     */
    public void writeChars(String s) throws IOException;

    public void writeShort(int v) throws IOException;

    public void writeInt(int v) throws IOException;

    public void writeLong(long v) throws IOException;

    public void writeFloat(float v) throws IOException;

    public void writeDouble(double v) throws IOException;

    public void writeUTF(String s) throws IOException;
}

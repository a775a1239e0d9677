package com.wm.driver.data.fs.raf;

import com.wm.driver.data.fs.BufferedBlockDevice;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class is used in RAFBlockDevice to
 * override the default Buffered I/O 
 * implementation from {@link BufferedBlockDevice}
 * 
 * @see RAFBlockDeviceGroup
 * @see BufferedBlockDevice
 */

final class BufferedRandomAccessBlockDev extends BufferedBlockDevice {

    private RandomAccessFile raf;
    private long origLength;
    private String name;

    public BufferedRandomAccessBlockDev(String file, String mode)
            throws IOException {
        this(file, mode, 0,0);
    }

    public BufferedRandomAccessBlockDev(String file, String mode, long off, long len)
            throws IOException {
	super(file, mode, off, len);
        name = file;
        // Records where the device region ends in the file: the region length plus its starting
        // offset.
        origLength = getLength() + getOffset();
    }

    // These are called from BufferedBlockDevice. The split is so that
    // the buffer operations are identical (but not shared) between the
    // different block device implementations (raf, nativeio, etc).

    public void   bd_open(String filename, int mode) throws IOException {
        // A mode of 0 opens the file read-only; any other value opens it for reading and writing.
        raf = new RandomAccessFile(filename, mode==0?"r":"rw");
    }

    public void   bd_fsync() throws IOException {
        // Flushes both data and metadata to the device through the file descriptor.
        raf.getFD().sync();
    }

    public void   bd_fdatasync() throws IOException {
        // RandomAccessFile has no data-only sync, so this performs a full sync.
        bd_fsync();
    }

    public int    bd_read(byte[] b, int off, int len) throws IOException {
        return raf.read(b, off, len);
    }
    
    public int    bd_write(byte[] b, int off, int len) throws IOException {
        raf.write(b, off, len);
	// RandomAccessFile.write either writes all bytes or throws, so the full count is returned.
	return len;
    }

    public void   bd_seek(long offset) throws IOException {
        raf.seek(offset);
    }

    public long   bd_length() throws IOException {
        return raf.length();
    }

    public void   bd_close() throws IOException {
        raf.close();
    }
}

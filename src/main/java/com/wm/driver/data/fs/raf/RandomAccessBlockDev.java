package com.wm.driver.data.fs.raf;

import com.wm.io.IBlockDevice;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Extends RandomAccessFile and Implement basic Block Device access methods.
 * The block device covers the region of the file starting at a given offset.
 */

final class RandomAccessBlockDev extends RandomAccessFile implements IBlockDevice {

    // offset from start of file into this block device
    long offset;
    // length from offset for this block device
    long len;

    public RandomAccessBlockDev(String file, String mode) throws IOException {
        // A length of 0 makes the device cover the file from the offset to its current end.
        this(file, mode, 0, 0);
    }

    public RandomAccessBlockDev(String file, String mode, long offset, long len)
        throws IOException {
        super(file, mode);
	this.offset = offset;
	// Only an empty file is extended to offset+len. For example, offset 100 and len 400 set the
	// file to 500 bytes. An existing file keeps its size, and len becomes length minus offset.
	if (len > 0  && this.length() == 0) {
	    setLength(len + offset);
	    this.len = len;
	} else {
	    this.len = this.length() - offset;
	}
    }

    public String toString() {
        try {
            return "<FBD:"+offset+","+len+","+getPosition()+">";
        } catch (Exception e) {
            return "FBD: "+e;
        }
    }

    public long getLength() throws IOException {
	return len;
    }

    public long getPosition() throws IOException {
	// Positions are relative to the start of the device region, not the start of the file.
	return getFilePointer() - offset;
    }

    public void setPosition(long pos) throws IOException {
	super.seek(pos+offset);
    }

    /*
     * Override seek to handle seeks to the file from the current position.
     */
    public void seek(long index) throws IOException {
	// Unlike RandomAccessFile.seek, this seek is relative to the current pointer, for example
	// seek(10) at 50 moves to 60; use setPosition for absolute moves.
	super.seek(getFilePointer()+index);
    }

    public void sync() throws IOException {
        getFD().sync();
    }

    public void syncData() throws IOException {
        sync();
    }

    /**
     * Writes go straight to the file, so there is nothing to flush.
     */
    public void flush() throws IOException {
    }
}

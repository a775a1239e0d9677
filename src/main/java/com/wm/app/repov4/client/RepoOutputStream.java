/*
 * Writes bytes to a repository stream by gathering them in a fixed-size buffer and storing each
 * full buffer as the next numbered segment through RepoStream. Construction either creates the
 * stream or, in append mode, checks the existing one and marks it pending. The write, flush and
 * close paths share the buffer, offset and segment counter. Each path saves them before touching
 * the repository and, when a repository call fails, restores them and rolls back, so the position
 * is left as it was. Commits happen in flush, in close and at the end of an array write; a
 * single-byte write commits only when it fills a segment.
 */
package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoStream;
import com.wm.app.repov4.RepoStreamIOException;
import com.wm.app.repov4.RepositoryException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The O/S used to upload binary data into the repository.
 *
 * 
 */
public class RepoOutputStream extends OutputStream implements IRepoStream {
	//--------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------

    private static String EXCP034 = "BAR.0010.0034";
    private static String EXCP034MSG = "Directory: key \"{2}\" is not a repository stream";
    private static String EXCP200 = "BAR.0012.0200";
    private static String EXCP200MSG = "Stream: Invalid length key type: {2}";
    private static String EXCP201 = "BAR.0012.0201";
    private static String EXCP201MSG = "Stream: DataException: {2} - {3}";
    private static String EXCP202 = "BAR.0012.0202";
    private static String EXCP202MSG = "Stream: Invalid Object: {2} missing {3}";
    private static String EXCP203 = "BAR.0012.0203";
    private static String EXCP203MSG = "Stream: Invalid Segments key type: {2}";
    private static String EXCP208 = "BAR.0012.0208";
    private static String EXCP208MSG = "Stream: {2} closed";
    private static String EXCP209 = "BAR.0012.0209";
    private static String EXCP209MSG = "Stream: Error Writing OutputStream: {2}";
    private static String EXCP210 = "BAR.0012.0210";
    private static String EXCP210MSG = "Stream: Error Flushing OutputStream: {2}";
    private static String EXCP211 = "BAR.0012.0211";
    private static String EXCP211MSG = "Stream: Error Closing OutputStream: {2}";


    //--------------------------------------------------------------------------
    // Data
    //--------------------------------------------------------------------------

    // the stream object to write to
    private RepoStream _rs = null;

    // flag to indicate stream has been closed
    private boolean _streamClosed = false;

    // this stream object name, used for exception messages
    private String _name;

    // flag indicating if the stream is for append or over write mode
    private boolean _append = false;

    // the stream object memebers
    private long _currentSegment = -1;
    /**
     * Sized once to the segment size; _outOffset counts the bytes it holds and is below its length
     * between calls.
     */
    private byte _outBuffer[];
    private int _outOffset = 0;

	//--------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------

	/**
	 * Constructor for OutputStream used to write binary data to the repository.
	 */
    public RepoOutputStream(String oname, IRepoData idata, RepoDirectory directory, IRepoSession txn, boolean append, int segmentSize) throws RepositoryException {
		_name = oname;
		if (segmentSize == 0) {
		    segmentSize = RepoStream.SEGMENT_SIZE;
		}
		_append = append;
		// Every stored segment is at most this many bytes.
		_outBuffer = new byte[segmentSize];
		_rs = new RepoStream(oname, idata, directory, txn);
		
		// for putstream, create/replace an stream object
		if (!_append) {
		    _rs.create();
		} else {
		    // Append mode needs an existing stream: check verifies it, then setPending flags it
		    // before any data goes in.
		    _rs.check();
		    _rs.setPending();
		}
	}

	
    //--------------------------------------------------------------------------
    // IRepoStream Implementation
    //--------------------------------------------------------------------------

    public boolean isComplete() throws RepositoryException {
        return _rs.isComplete();
    }

    public long getLength() throws RepositoryException {
        return _rs.getLength();
    }

    public String getStatus() throws RepositoryException {
        return _rs.getStatus();
    }


    //--------------------------------------------------------------------------
    // Client Methods: OUTPUT STREAM
    //--------------------------------------------------------------------------

    public void write(int outdata) throws IOException {
        // Single-byte writes go through flush, so filling a segment commits at once; otherwise the
        // byte waits uncommitted in the buffer.
        write(outdata, false);  
    }

    public void write(byte[] outdata) throws IOException {
        write(outdata, 0, outdata.length);
    }

    public void write(byte[] outdata, int offset, int length) throws IOException {
        // The position is saved so the whole array write can be undone together if any segment
        // store or the final commit fails.
        int saved_outOffset = _outOffset;
        long saved_currentSegment = _currentSegment;
        byte[] saved_outBuffer = _outBuffer;
        try {
            for (int i = 0; i < length; i++) {
                // With array set, full segments are stored by doFlush without a commit, and the
                // one commit below covers them all. Example: with segment size 4 and a fresh
                // overwrite stream, 10 bytes are stored as segments 0 and 1, leaving 2 bytes
                // buffered with _outOffset 2.
                write(outdata[offset + i], true);
            }
        } catch (IOException ex) {
            // Restoring the saved reference brings back the bytes buffered before this call,
            // because doFlush swaps in a new array rather than clearing the old one.
            _outBuffer = saved_outBuffer;
            _outOffset = saved_outOffset;
            _currentSegment = saved_currentSegment;
            try {
                _rs.rollback();
            } catch (RepositoryException ex2) {}
            throw ex;
        }
        try {
            _rs.commit();
        } catch (RepositoryException ex) {
            _outBuffer = saved_outBuffer;
            _outOffset = saved_outOffset;
            _currentSegment = saved_currentSegment;
            throw new RepoStreamIOException(EXCP209, new String[]{_name}, EXCP209MSG, ex);
        }
    }

    private void write(int outdata, boolean array) throws IOException {

        // fail if the stream is closed
        if (_streamClosed) {
            String p[] = new String[] { _name };
            throw new RepoStreamIOException(EXCP208, p, EXCP208MSG);
        }
        
        // write and flush as needed
        _outBuffer[_outOffset] = (byte) outdata;
        // The cast has kept the low 8 bits, so 0x1FF is stored as 0xFF. When that byte fills the
        // last slot, the offset is raised to the buffer length so the whole segment is stored. On
        // failure it is lowered back, so the next write lands in the last slot again.
        if (_outOffset == (_outBuffer.length - 1)) {
            try {
                _outOffset++;
                if (!array) {
                    flush();
                } else {
                    doFlush();
                }
            } catch (IOException ex) {
                _outOffset--;
                throw ex;
            } catch (RepositoryException ex) {
                _outOffset--;
                throw new RepoStreamIOException(EXCP209, new String[]{_name}, EXCP209MSG, ex);
            }
        } else {
            _outOffset++;
        }
    }

    public void flush() throws IOException {

        // fail if the stream is closed
        if (_streamClosed) {
            String p[] = new String[] { _name };
            throw new RepoStreamIOException(EXCP208, p, EXCP208MSG);
        }

        byte[] saved_outBuffer = _outBuffer;
        int saved_outOffset = _outOffset;
        long saved_currentSegment = _currentSegment;
        try {
            doFlush();
            // The commit runs even when nothing was buffered and doFlush did nothing.
            _rs.commit();
        } catch (RepositoryException ex) {
            _outBuffer = saved_outBuffer;
            _outOffset = saved_outOffset;
            _currentSegment = saved_currentSegment;
            try {  // ignore exceptions
                _rs.rollback();
            } catch (RepositoryException ex2) {}
            throw new RepoStreamIOException(EXCP210, new String[]{_name}, EXCP210MSG, ex);
        }
    }

    public void close() throws IOException {

        // fail if the stream is closed
        if (_streamClosed) {
            String p[] = new String[] { _name };
            throw new RepoStreamIOException(EXCP208, p, EXCP208MSG);
        }

        byte[] saved_outBuffer = _outBuffer;
        int saved_outOffset = _outOffset;
        long saved_currentSegment = _currentSegment;
        try {
            doFlush();
            // Buffered bytes are stored, the stream is marked closed and closed, and all of it
            // commits as one transaction before the flag is set, so a failed close restores the
            // position and may be retried.
            _rs.setClosed();
            _rs.close();
            _rs.commit();
            _streamClosed = true;
        } catch (RepositoryException ex) {
            _outBuffer = saved_outBuffer;
            _outOffset = saved_outOffset;
            _currentSegment = saved_currentSegment;
            try {  // ignore exceptions
                _rs.rollback();
            } catch (RepositoryException ex2) {}
            throw new RepoStreamIOException(EXCP211, new String[]{_name}, EXCP211MSG, ex);
        }
    }


    //--------------------------------------------------------------------------
    // Internal Methods
    //--------------------------------------------------------------------------

    private void doFlush() throws RepositoryException {
        // if there is a segment to flush
        if (_outOffset > 0) {
            // Nothing is written when the buffer is empty, so flush and close add no empty
            // segment.
            try {
                // load the stream object
                _rs.getStreamObject();
                
                // if this is appending, continue after the stream's last segment number (an
                // empty stream has no segment yet)
                if (_currentSegment == -1 && _append && _rs.iGetLength() > 0) {
                    // Example: appending to a stream whose iGetSegments returns 3 sets
                    // _currentSegment to 3, so the first new segment goes to index 4; an empty
                    // stream or overwrite mode starts at index 0.
                    _currentSegment = _rs.iGetSegments();
                }
        
                // write data to the stream
                byte[] newSeg = new byte[_outOffset];
                // Only the filled part is copied, so a final 100 bytes in a 4096-byte buffer is
                // stored as a 100-byte segment.
                System.arraycopy(_outBuffer, 0, newSeg, 0, _outOffset);
                _rs.writeSegment(_currentSegment + 1, newSeg);
                _currentSegment++;
                _outOffset = 0;
                _outBuffer = new byte[_outBuffer.length]; // clear the buffer            
            } catch (RepositoryException ex) {
                // The rollback happens here before rethrowing; the public callers then restore
                // their saved position.
                _rs.rollback();
                throw ex;
            }
        }
    }
}

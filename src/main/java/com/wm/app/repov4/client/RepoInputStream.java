/*
 * Reads a repository stream one byte at a time, pulling one stored segment at a time through
 * RepoStream. read() serves bytes from the segment buffer it holds. When no segment is held or the
 * current one is used up, it calls readNextSegment, which loads the stream object, fetches the
 * next segment and commits. If the fetch fails, it rolls back instead. Repository failures come
 * out as IOExceptions, and the pending-EOF case has its own exception type. After close, every
 * read, and any second close, fails.
 */
package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoStream;
import com.wm.app.repov4.RepoStreamIOException;
import com.wm.app.repov4.RepoStreamPendingEOFException;
import com.wm.app.repov4.RepositoryException;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream used to read a stream of bytes from the repository.
 *
 */
public class RepoInputStream
    extends InputStream
    implements IRepoStream
{
    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------

    private static String EXCP031 = "BAR.0010.0031";
    private static String EXCP031MSG = "Directory: illegal transaction state, {2} not allowed in active transaction";
    private static String EXCP206 = "BAR.0012.0206";
    private static String EXCP206MSG = "Stream: EOF - Pending stream";
    private static String EXCP208 = "BAR.0012.0208";
    private static String EXCP208MSG = "Stream: {2} closed";
    private static String EXCP212 = "BAR.0012.0212";
    private static String EXCP212MSG = "Stream: Error Reading InputStream: {2}";
    private static String EXCP213 = "BAR.0012.0213";
    private static String EXCP213MSG = "Stream: Error Closing InputStream: {2}";

    
    //--------------------------------------------------------------------------
    // Data
    //--------------------------------------------------------------------------

    // flag to indicate stream has been closed
    private boolean _streamClosed = false;

    // the stream oject name, used for exception messages
    private String _name;

    // the stream object to read from
    private RepoStream _rs = null;

    // the stream object memebers
    private long _currentSegment = -1;
    /**
     * The current segment's bytes: null before the first read and after a fetch that found no next
     * segment; _inOffset is the index of the next byte to return from it.
     */
    private byte _inBuffer[];
    private int _inOffset = 0;
    /**
     * Counts bytes returned by read; available() subtracts it from _totalBytes.
     */
    private long _bytesRead = 0;
    private long _totalBytes = 0;
    private long _segments = 0;


    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    /**
     * Constructor for InputStream used to retrieve binary data from the repository.
     */
    public RepoInputStream(String oname, IRepoData idata, RepoDirectory directory, IRepoSession txn) throws RepositoryException {
        _name = oname;
        _rs = new RepoStream(oname, idata, directory, txn);
        
        // confirm that idata is a stream
        _rs.check();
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
    // Client Methods: INPUT STREAM
    //--------------------------------------------------------------------------

    public int read() throws IOException {

        // fail if the stream is closed
        if (_streamClosed) {
            String p[] = new String[] { _name };
            throw new RepoStreamIOException(EXCP208, p, EXCP208MSG);
        }
        
        int ret = -1;
        try {
            // A segment is fetched only when none is held or every byte of the held one has
            // already been returned.
            if (_inBuffer == null || _inOffset == _inBuffer.length) {
                readNextSegment();
            }
            if (_inBuffer != null) {
                // Masking with 0xFF maps the signed byte to 0..255, so a stored byte of -1 returns
                // 255 and cannot be mistaken for end of stream.
                ret = (_inBuffer[_inOffset] & 0xFF);
                _inOffset++;
                _bytesRead++;
            } else {
                ret = -1;
            }
        } catch (RepositoryException ex) {
        	// A pending-EOF failure keeps its own exception type; every other repository error is
        	// wrapped with the stream name.
        	if (ex.getId().equals(EXCP206)){
        		throw new RepoStreamPendingEOFException(EXCP206, EXCP206MSG);
        	}
            throw new RepoStreamIOException(EXCP212, new String[]{_name}, EXCP212MSG, ex);
        }
        return ret;
    }

    public void close() throws IOException {
        
        // fail if the stream is closed
        if (_streamClosed) {
            String p[] = new String[] { _name };
            throw new RepoStreamIOException(EXCP208, p, EXCP208MSG);
        }

        try {
            _rs.close();
        } catch (RepositoryException ex) {
            throw new RepoStreamIOException(EXCP213, new String[]{_name}, EXCP213MSG, ex);
        }
        // The flag is set only after the repository close succeeds, so a failed close can be tried
        // again, while calling close after a successful one throws.
        _streamClosed = true;
    }
    
    public boolean markSupported() {
        return false;
    }
    
    public int available() {
        try {
            // If the length lookup fails, the last known length in _totalBytes is used.
            _totalBytes = _rs.getLength();
        } catch (RepositoryException ex) {
        }
        // Example: 3,000,000,000 total bytes with none read exceeds an int, so Integer.MAX_VALUE
        // is returned.
        if ((_totalBytes - _bytesRead) > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) (_totalBytes - _bytesRead);
        }
    }


    //--------------------------------------------------------------------------
    // Internal Methods
    //--------------------------------------------------------------------------

    private void readNextSegment() throws RepositoryException {
        try {
            // load the stream object
            _rs.getStreamObject();

            // initialize properties
            _totalBytes = _rs.iGetLength();
            _segments = _rs.iGetSegments();

            // read next segment
            _inBuffer = _rs.getSegment(_currentSegment + 1);
            _inOffset = 0;
            if (_inBuffer != null) {
                // The segment index advances only when a segment came back, so after a null fetch
                // the next read asks for the same index again.
                _currentSegment++;
            }

            // commit the directory transaction
            _rs.commit();
        } catch (RepositoryException ex) {
            // Each fetch runs in its own transaction: committed on success, rolled back here
            // before the error goes up to read.
            _rs.rollback();
            throw ex;
        }
    }
}

package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoStream;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryException;
import com.wm.data.DataException;
import com.wm.util.data.MLong;

/**
 * Stores a byte stream as child entries of one repository object: a status, a segment count, a
 * total length, and one byte-array child per segment keyed by its number. While stream mode is set
 * on the Repository, its public calls are refused.
 */
public class RepoStream implements IRepoStream {

	// context information stored in repo object for shared cursors
	protected static String REPOSTREAM_ATTRIBUTES_KEY = "$$$REPO_Stream_Attributes";
	protected static String REPOSTREAM_STATUS_KEY = "Stream_Status";
	protected static String REPOSTREAM_SEGMENTS_KEY = "Stream_Segments";
	protected static String REPOSTREAM_LENGTH_KEY = "Stream_Length";
	
	// size for our segments written to repository objects as children
	protected static int SEGMENT_SIZE = 64 * 1024;
	
	// RepoStream internal errors
	private static String EXCP034 = "BAR.0010.0034";		// directory: key is not stream
	private static String EXCP034MSG = "Directory: key \"{2}\" is not a repository stream";
	private static String EXCP200 = "BAR.0012.0200";		// invalid total byte length
	private static String EXCP200MSG = "Stream: Invalid length key type: {2}";
	private static String EXCP201 = "BAR.0012.0201";		// data exception
	private static String EXCP201MSG = "Stream: DataException: {2}";
	private static String EXCP202 = "BAR.0012.0202";		// invalid stream object missing keys
	private static String EXCP202MSG = "Stream: Invalid Object: {2} missing {3}";
	private static String EXCP203 = "BAR.0012.0203";		// invalid key type
	private static String EXCP203MSG = "Stream: Invalid Segments key type: {2}";
	private static String EXCP204 = "BAR.0012.0204";		// missing segment
	private static String EXCP204MSG = "Stream: Segment {2} not found in {3}";
	private static String EXCP205 = "BAR.0012.0205";		// invalid key type
	private static String EXCP205MSG = "Stream: Invalid Status key type: {2}";
	private static String EXCP206 = "BAR.0012.0206";		// stream pending no data yet
	private static String EXCP206MSG = "Stream: EOF - Pending stream";
	private static String EXCP207 = "BAR.0012.0207";		// stream already open for output
	private static String EXCP207MSG = "Stream: {2} already open for output";	
	
	private String _name = null;					// stream name
	private RepoDirectory _directory = null;
	private IRepoSession _session = null;
	private IRepoData _idata = null;
	private String _status = "Pending";
	private boolean _complete = false;				// completion flag	
	private long _totalBytes = 0;
	private long _segments = 0;
	private boolean _remote = true;	

	public RepoStream(String name, IRepoData idata,
			RepoDirectory directory, IRepoSession session) {
		_name = name;
		_idata = idata;
		_session = session;
		_directory = directory;
	}

	/*---------------------------------------------------------------------
	 * isComplete
	 * Question if the stream is complete.  Will commit during processing.
	 * @return true if streaming complete, false otherwise
	 *---------------------------------------------------------------------
	 */
	public boolean isComplete() throws RepositoryException {
		// The stream object is revalidated first so that the value returned reflects the stored
		// keys rather than an older cached value, and the read is then committed.
		this.getStreamObject();
		this.commit();
		return iIsComplete();
	}

	/*---------------------------------------------------------------------
	 * getStatus
	 * Get the status of the stream. Will commit during processing.
	 * @return status as String
	 *---------------------------------------------------------------------
	 */
	public String getStatus() throws RepositoryException {
		this.getStreamObject();
		this.commit();
		return iGetStatus();
	}

	/*---------------------------------------------------------------------
	 * getLength
	 * Get the total number of bytes in this stream. Will commit during 
	 * processing. 
	 * @return length or byte count as long
	 *---------------------------------------------------------------------
	 */
	public long getLength() throws RepositoryException {
		this.getStreamObject();
		this.commit();
		return iGetLength();
	}

	/**************************************************
	 * Internal Only Routines
	 **************************************************/

	/*---------------------------------------------------------------------
	 * iIsComplete - returns the cached complete flag
	 *---------------------------------------------------------------------
	 */
	boolean iIsComplete() throws RepositoryException {
		return _complete;
	}

	/*---------------------------------------------------------------------
	 * iGetSegments
	 * Returns the number of segments recorded.
	 */
	long iGetSegments() throws RepositoryException {
		return _segments;
	}

	/*---------------------------------------------------------------------
	 * iGetLength 
	 * Returns the total length of the stream in bytes.
	 */
	long iGetLength() throws RepositoryException {
		return _totalBytes;
	}

	/*---------------------------------------------------------------------
	 * iGetStatus
	 * Returns the current status of the stream.
	 * @return String status
	 */
	String iGetStatus() throws RepositoryException {
		return _status;
	}

	/*---------------------------------------------------------------------
	 * getSegment
	 * Returns the byte array (block segment) of the requested ordinal segment number,
	 * ensuring the stream exists.
	 * @param long segment number requested
	 * @returns byte[] a byte array of data
	 * @throws RepositoryException
	 *---------------------------------------------------------------------
	 */
	byte[] getSegment(long segment)
		throws RepositoryException
	{
		return this.readSegment(segment);
	}
	
	/*---------------------------------------------------------------------
	 * commit
	 * Commit any changes to the session.
	 * @throws RepositoryException
	 *---------------------------------------------------------------------
	 */
	void commit()
		throws RepositoryException
	{
		_session.commit();
	}

	/*---------------------------------------------------------------------
	 * rollback
	 * Rollback session changes.
	 * @throws RepositoryException
	 *---------------------------------------------------------------------
	 */
	void rollback()
		throws RepositoryException
	{
		_session.rollback();
	}
	
	/*---------------------------------------------------------------------
	 * check 
	 * Internal sanity check to verify the current cursor is located at the correct 
	 * stream object and it is still a valid stream object for us.  Will throw an
	 * exception otherwise.
	 *---------------------------------------------------------------------
	 */
	void check() throws RepositoryException {
		this.getStreamObject ();
	}

	/*---------------------------------------------------------------------
	 * close
	 * Close the stream communications.
	 * @throws RepositoryException
	 *---------------------------------------------------------------------
	 */
	void close()
		throws RepositoryException
	{
		// This clears stream mode on the owning Repository, which allows its public API calls
		// again.
		this._session.getRepository().setStream(false);
	}
	
	/*---------------------------------------------------------------------
	 * create
	 * Create a shared cursor and set the REPOSTREAM_XXX keys.
	 * @throws RepositoryException
	 *---------------------------------------------------------------------
	 */
	void create ()
		throws RepositoryException
	{
		
		IRepoDataSharedCursor cursor = _idata.getSharedCursor(false);

		// set basic stream information
		try {
			// The keys are written in this fixed order: attributes, status, segments, length.
			// writeSegment later appends segment children after the last of these. A new stream
			// starts Pending with zero segments and zero length.
			cursor.insertAfter(REPOSTREAM_ATTRIBUTES_KEY, _name, false);
			cursor.insertAfter(REPOSTREAM_STATUS_KEY, "Pending", false);
			cursor.insertAfter(REPOSTREAM_SEGMENTS_KEY, new MLong(0), false);
			cursor.insertAfter(REPOSTREAM_LENGTH_KEY, new MLong(0), false);
			// The cursor is destroyed but nothing is committed here, so the caller decides when
			// the new stream keys become durable.
			cursor.destroy();
		} catch (DataException ex) {
			if (cursor != null)
				cursor.destroy();
			throw new RepositoryException(ex);
		} 			
	}

	/*---------------------------------------------------------------------
	 * setClosed  
	 * Set the completed flag
	 * @throws RepositoryException
	 *---------------------------------------------------------------------
	 */
	void setClosed ()
		throws RepositoryException
	{
		IRepoDataSharedCursor cursor = null;

		try {

			// get stream object
			this.getStreamObject();
			cursor = _idata.getSharedCursor(false);

			// mark the stream complete
			try {
				cursor.first(REPOSTREAM_STATUS_KEY, false);
				cursor.setValue("Complete", false);
				cursor.destroy();
				// Marking the stream Complete is committed at once, so readers that call
				// getStreamObject see the end of the stream.
				_session.commit();
			} catch (DataException ex) {
				String[] p = { this._name };
				throw new RepositoryException(EXCP201, p, ex);
			}
			
		} catch (RepositoryException ex) {
			// A failure in the rollback is ignored so that the original exception is the one
			// rethrown.
			try { _session.rollback(); } catch (RepositoryException rex) {}
			if (cursor != null)
				cursor.destroy();
			throw ex;
		} 			
	}

	/*---------------------------------------------------------------------
	 * setPending 
	 * Set the pending flag
	 * @throws RepositoryException
	 *---------------------------------------------------------------------
	 */
	void setPending ()
		throws RepositoryException
	{
		IRepoDataSharedCursor cursor = null;

		try {

			// get stream object
			this.getStreamObject();
			cursor = _idata.getSharedCursor(false);

			// mark the stream pending, unless it is already open for output
			try {
				// Only a Complete stream may be reset to Pending. Any other status means a writer
				// still has it open, and EXCP207 is raised.
				if (!this._status.equals("Complete")) {
					String[] p = { this._name };
					throw new RepositoryException(EXCP207, p, EXCP207MSG);					
				}
				cursor.first(REPOSTREAM_STATUS_KEY, false);
				cursor.setValue("Pending", false);
				// This does not commit, unlike setClosed. The Pending status becomes durable with
				// a later commit.
				cursor.destroy();
			} catch (DataException ex) {
				String[] p = { this._name };
				throw new RepositoryException(EXCP201, p, ex);
			}
			
		} catch (RepositoryException ex) {
			try { _session.rollback(); } catch (RepositoryException rex) {}
			if (cursor != null)
				cursor.destroy();
			throw ex;
		} 			
	}

	/*---------------------------------------------------------------------
	 * writeSegment
	 * Record the write of a single segment.
	 * @param long segment number to be written
	 * @param byte[] the actual block segment data to write into the repository
	 * @throws RepositoryException
	 *---------------------------------------------------------------------
	 */
	void writeSegment (long segment, byte[] buffer)
		throws RepositoryException
	{
		IRepoDataSharedCursor cursor = null;

		try {

			// get stream object
			this.getStreamObject();
			cursor = _idata.getSharedCursor(false);

			// set the length values
			try {

				// update segments and length
				cursor.first(REPOSTREAM_SEGMENTS_KEY, false);
				// The segment count is set to the segment number as given, so callers number
				// segments from 1 upward, in order, for the count to match the children written.
				cursor.setValue(new MLong(segment), false);
				cursor.first(REPOSTREAM_LENGTH_KEY, false);
				// The new length is the total cached by getStreamObject plus this buffer, so
				// getStreamObject must run first in this method. For example, two full segments
				// give 131072 bytes, and a third 1000-byte buffer records 132072.
				cursor.setValue(new MLong(_totalBytes+buffer.length), false);
				// Segment children are appended after the last entry, so the stream keys stay at
				// the front and segments follow in write order.
				cursor.last(false);

				// insert the segment
				cursor.insertAfter(""+segment, buffer, false);

				cursor.destroy();
				
			} catch (DataException ex) {
				String[] p = { this._name };
				throw new RepositoryException(EXCP201, p, ex);
			}

		} catch (RepositoryException ex) {
 			// On any failure, pending session changes are rolled back and stream mode is cleared
 			// so that Repository API calls work again. After a connection failure, the flag is
 			// left unchanged.
 			try { _session.rollback(); } catch (RepositoryException rex) {}
			try {
				if (!(ex instanceof RepositoryConnFailedException)) {
					_session.getRepository().setStream(false);
				}
			} catch (RepositoryException rex) {}
			if (cursor != null)
				cursor.destroy();

			throw ex;
		} 			
	}

	/*---------------------------------------------------------------------
	 * readSegment
	 * @param long segment number
	 * @return byte[] containing segment data
	 * Read the requested segment number.  Ensures the stream exists.
	 * @throws RepositoryException
	 *---------------------------------------------------------------------
	 */
	private byte[] readSegment (long segment)
		throws RepositoryException
	{
		
		byte[] ret = null;
		IRepoDataSharedCursor cursor = null;
		Object oLong = null;
		boolean gotKey = false;

		try {

			// get stream object
			this.getStreamObject();

			// verify segment exists
			try {
				// Only segment numbers up to the recorded count are looked up. A higher number
				// means end of data when the stream is Complete, and this method then returns
				// null. While the stream is still Pending, a higher number raises EXCP206, so a
				// reader can retry later.
				if (segment <= _segments) {

					cursor = _idata.getSharedCursor(false);
					gotKey = cursor.first(""+segment, false);
					if (!gotKey) {
						String[] p = { ""+segment, _name };
						throw new RepositoryException(EXCP204, p, EXCP204MSG);
					} else {
						Object oSeg = cursor.getValue(false);
						// A key that exists but does not hold a byte array is reported the same
						// way as a missing segment.
						if (!(oSeg instanceof byte[])) {
							String[] p = { ""+segment, _name };
							throw new RepositoryException(EXCP204, p, EXCP204MSG);
						}
						ret = (byte[])oSeg;
					}

				} else if (!_complete) {
					throw new RepositoryException(EXCP206, null, EXCP206MSG);
				}
				
			} catch (DataException ex) {
				String[] p = { this._name };
				throw new RepositoryException(EXCP201, p, ex);
			}

		} catch (RepositoryException ex) {
			// The cursor is destroyed here only on the error path. The success path destroys it
			// after the outer try, and the cursor stays null when no lookup was made.
			if (cursor != null)
				cursor.destroy();
			try { _session.rollback(); } catch (RepositoryException rex) {}
			try {
				if (!(ex instanceof RepositoryConnFailedException)) {
					_session.getRepository().setStream(false);
				}
			} catch (RepositoryException rex) {}
			throw ex;
		} 			

		
		if (cursor != null)
			cursor.destroy();
		return ret;
	}	

	/*---------------------------------------------------------------------
	 * getStreamObject
	 * Validate the object is still a valid Repo object and a valid
	 * stream object.
	 * @throws RepositoryException
	 *---------------------------------------------------------------------
	 */
	void getStreamObject ()
		throws RepositoryException
	{
		IRepoDataSharedCursor cursor = null;
		Object value = null;
		MLong mLong = null;
		boolean gotKey = false;
		Object stream = null;

		try {
			
			// find object
			stream = _directory.get(_name, false);

			try {

				// validate it is an object
				if (! (stream instanceof IRepoData)) {
					String[] p = { _name };
					throw new RepositoryException(EXCP034, p, EXCP034MSG);
				}

				// validate it is a stream
				cursor = _idata.getSharedCursor(false);
				// The attributes key marks the object as a stream. It is checked first so that an
				// ordinary object fails with EXCP202 before its other keys are read.
				gotKey = cursor.first(REPOSTREAM_ATTRIBUTES_KEY, false);
				if (!gotKey) {
					String[] p = { _name, REPOSTREAM_ATTRIBUTES_KEY };
					throw new RepositoryException(EXCP202, p, EXCP202MSG);
				}

				// get and validate status
				gotKey = cursor.first(REPOSTREAM_STATUS_KEY, false);
				if (!gotKey) {
					String[] p = { _name, REPOSTREAM_STATUS_KEY };
					throw new RepositoryException(EXCP202, p, EXCP202MSG);					
				}
				value = cursor.getValue(false);
				if (!(value instanceof String)) {
					String[] p = { _name };
					throw new RepositoryException(EXCP205, p, EXCP205MSG);
				}
				// The cached status, complete flag, length and segment count are refreshed on
				// every call. The i-prefixed getters return whatever the most recent call left
				// here.
				_status = (String)value;
				_complete = _status.equals("Complete");

				// get and validate total length
				gotKey = cursor.first(REPOSTREAM_LENGTH_KEY, false);
				if (!gotKey) {
					String[] p = { _name, REPOSTREAM_LENGTH_KEY };
					throw new RepositoryException(EXCP202, p, EXCP202MSG);
				}
				value = cursor.getValue(false);
				if (!(value instanceof MLong)) {
					String[] p = { _name };
					throw new RepositoryException(EXCP200, p, EXCP200MSG);
				}
				mLong = (MLong)value;
				_totalBytes = mLong.longValue();

				// get and validate segments
				gotKey = cursor.first(REPOSTREAM_SEGMENTS_KEY, false);
				if (!gotKey) {
					String[] p = { this._name, REPOSTREAM_SEGMENTS_KEY };
					throw new RepositoryException(EXCP202, p, EXCP202MSG);
				}
				value = cursor.getValue(false);
				if (!(value instanceof MLong)) {
					String[] p = { _name };
					throw new RepositoryException(EXCP203, p, EXCP203MSG);
				}
				mLong = (MLong)value;
				_segments = mLong.longValue();

				cursor.destroy();

			} catch (DataException ex) {
				String[] p = { this._name };
				throw new RepositoryException(EXCP201, p, ex);
			}

		} catch (RepositoryException ex) {
			// Every failure while validating rolls back the session and leaves stream mode, except
			// after a connection failure, and the original exception is then rethrown.
			if (cursor != null)
				cursor.destroy();
			try { _session.rollback(); } catch (RepositoryException rex) {}
			try {
				if (!(ex instanceof RepositoryConnFailedException)) {
					_session.getRepository().setStream(false);
				}
			} catch (RepositoryException rex) {}
			throw ex;
		} 			

	}	

}

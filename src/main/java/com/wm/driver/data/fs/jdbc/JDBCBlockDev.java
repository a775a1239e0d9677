package com.wm.driver.data.fs.jdbc;

import com.wm.driver.data.fs.CompositeBlockDeviceBase;
import com.wm.driver.data.fs.FSData;
import com.wm.util.BasisIOException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * An implementation of <code>IBlockDevice</code> using <code>CompositeBlockDeviceBase</code>
 * to translate from bytes to blocks. This implementation uses in-memory caching, and implements
 * its own sweeper thread to periodically clean up the cache.
 */
public final class JDBCBlockDev extends CompositeBlockDeviceBase
{

    /* Constants */
    private static final String SEGMENT_SIZE = "1024";      // default 1K
    /**
     * Segment number -1 addresses the header row; it is never written back and leftInSegment
     * treats it as having no room.
     */
    private static final int NO_SEGMENT = -1;               // used for seeking header
    private static final String MAX_CACHE = "1024";         // default 1MB, or 1K segments
    private static final String INTERVAL = "90000";         // default 1.5 minutes
    private static final String AGE = "15000";             // default 15 seconds
    private static final boolean DEBUG = false;
    private static final String BUNDLE = "com.wm.driver.data.fs.resources.FSDataExcpMsgs";

    private long _offset;                // start of table

    private long _len;                   // end of block

    private String _table;                // table for this device

    private String _driver;               // JDBCdriver

    private String _url;                  // JDBC URL.

    // additional Properties
    private String _uid;           // User

    private String _pwd;           // Password

    private int _maxConnRetry;          // retry count for the DB connection

    private int _connRetryInterval;     // interval between retry of DB connection

    private Properties _prop;

    private int _segmentSize;          // size of segment in bytes

    private int _maxCache;             // max number of Segments

    private long _interval;

    private long _age;
    private Hashtable _cachedSegments; // where data is cached

    private TableSweeper _sweeperThread;

    private PrintWriter _logFile;

    /* Current Block Stuff */
    private byte[] _segment; // Current Cached data Set


    private boolean _segmentDirty = false;  // true if cache differs from segment

    private JDBCConnection _conn;  // Current JDBC Connection

    private boolean _connClosed = false;

    /* block offset & length */
    private long _finalSegment;		// save final segment for reading the size

    private long _currentSegment = NO_SEGMENT; // Current data segment

    private int _segmentOffset = 0;         // offset within segment

    // File system passed on to the JDBC connections
    private FSData fs;

    /**
     * Create a new block device on top of an existing, readable table.
     * Calls this(fs, table, mode, 0, 0, prop, false).
     *
     * @param fs the File system
     * @param table the table
     * @param mode open mode: "r" for reading, or "rw" for reading and writing
     * @prop  user properties
     * @throws  <code>IOException</code> if the table does not exist or cannot be read
     */
    public JDBCBlockDev (FSData fs, String table, String mode, Properties prop)
    throws IOException
    {
        this(fs, table, mode, 0, 0, prop, false);
    }


    /**
     * Create a new block device on top of an existing, readable table,
     * but define a starting offset and ending offset to limit the size of the block device.
     *
     * @param fs the File System
     * @param table the table
     * @param mode open mode: "r" for reading, or "rw" for reading and writing
     * @param offset where block 0 starts in the table
     * @param len where the block device should end (0 to read to the end of the table)
     * @prop  user properties
     * @throws <code>IOException</code> if the table does not exist or cannot be read
     */
    public JDBCBlockDev (FSData fs, String table, String mode, long offset, long len, Properties prop)
    throws IOException
    {
        this(fs, table, mode, offset, len, prop, false);
    }

    /**
     * Create a new block device on top of an existing, readable table,
     * but define a starting offset and ending offset to limit the size of the block device.
     *
     * @param fs the File System
     * @param table the table
     * @param offset where block 0 starts in the table
     * @param len where the block device should end (0 to read to the end of the table)
     * @param mode open mode: "r" for reading, or "rw" for reading and writing
     * @prop  user properties
     * @create create the table if it cannot be read
     * @throws <code>IOException</code> if the table does not exist or cannot be read
     */
    public JDBCBlockDev (FSData fs, String table, String mode, long offset, long len, Properties prop, boolean create)
    throws IOException
    {
        this.fs = fs;
        _table = table;
        _prop = prop;
        // Properties are mandatory because the driver and URL come only from them.
        if (prop ==null) throw new BasisIOException("BAF.0005.0077", BUNDLE);

        _driver = prop.getProperty("fsdata.jdbc.jdbcdriver");
        if (_driver == null || _driver.trim().length() == 0)
            throw new BasisIOException("BAF.0005.0078", BUNDLE);

        _url = prop.getProperty("fsdata.jdbc.dburl");
        if (_url == null || _url.trim().length() == 0)
            throw new BasisIOException("BAF.0005.0079", BUNDLE);

        _uid = prop.getProperty("fsdata.jdbc.user");
        _pwd = prop.getProperty("fsdata.jdbc.password");

        // Numeric settings fall back to the string defaults above; a non-numeric value throws
        // NumberFormatException out of the constructor.
        _interval = new Long(prop.getProperty("fsdata.jdbc.sweeperInterval", INTERVAL)).longValue();
        _age = new Long(prop.getProperty("fsdata.jdbc.sweeperAge", AGE)).longValue();
        _segmentSize = new Integer(prop.getProperty("fsdata.jdbc.segmentSize", SEGMENT_SIZE)).intValue();
        _maxCache = new Integer(prop.getProperty("fsdata.jdbc.maxCache", MAX_CACHE)).intValue();

        String logFileName = prop.getProperty("fsdata.jdbc.errorLog");

        // With the default of 0 retries, reconnect makes exactly one attempt.
        _maxConnRetry = new Integer(prop.getProperty("fsdata.jdbc.maxConnRetry", "0")).intValue();
        _connRetryInterval = new Integer(prop.getProperty("fsdata.jdbc.connRetryInterval", "0")).intValue();


        if (logFileName != null)
        {
            try
            {
                // Create a log directory.

                File ldir = new File("logs");
                ldir.mkdirs();

                // Create the error log

                File log = new File(ldir, _table+logFileName);
                FileWriter f = new FileWriter(log);
                _logFile = new PrintWriter(f);

            }
            catch(IOException e)
            {
                logException("JDBCBlockDevice Constructor", e);
                throw e;
            }

        }

        debugLog("Interval:" + _interval + "\n" +
                 "Age:" + _age + "\n" +
                 "segmentSize:" + _segmentSize + "\n" +
                 "maxCache:" + _maxCache);

        // The cache must exist before reconnect and readSegment, which store segments in it.
        _cachedSegments = new Hashtable(_maxCache);

        // open or create the mentioned table and Seek the header.

        _conn = reconnect();
        try
        {
            // Reading the header doubles as an existence test: on SQL failure it throws, and only
            // then is the table created when create is set.
            readSegment(NO_SEGMENT);
        }
        catch(IOException ex)
        {
            // check the create flag

            if(!create)
                throw ex;
            try
            {
                _conn.createTable(_table);
            }
            catch(SQLException ex2)
            {
                logException("Create table", ex2);
                throw new BasisIOException("BAF.0005.0080", BUNDLE, new String [] {_table});
            }
        }

        // A non-zero offset is not supported
        if(offset != 0)
        {
            throw new BasisIOException("BAF.0005.0081", BUNDLE, new String [] {_table, "" + offset});

        }

        _offset = offset;
        // With len 0 the length comes from the table, e.g. last key 9 and segment size 1024 give
        // 10240 bytes.
        _len  = (len > 0) ? len : length()-offset;
        // Last segment index holding byte _len-1; 10240 bytes in 1024-byte segments gives segment
        // 9.
        _finalSegment  = (_len -1) / _segmentSize;
        // Reading the final segment makes sure its row exists, since readSegment inserts a blank
        // row for a missing key.
        readSegment(_finalSegment);
        // The sweeper is created last; readSegment interrupts it when the cache fills, so earlier
        // reads rely on the cache staying below maxCache.
        _sweeperThread = new TableSweeper();

        // Startup the sweeper thread.

        _sweeperThread.start();
    }

    /**
     * return the length of the current block
     *
     * @returns extent this will return the length of the table
     **/
    public long length()
    {
        long length = 0;
        try
        {
            _conn.getLastKey(_table);
            int lastSeg = _conn.getLastKey(_table);

            // A table without rows (last key -1) reports as empty; one holding only segment 0 has
            // one segment.
            if (lastSeg >= 0)
                length = ((lastSeg +1) * (_segmentSize)) + _offset;


        }
        catch(SQLException ex)
        {
            logException("Length", ex);
            return length;
        }
        return length;
    }
    /**
     * Provides a "toString()" method for use in debugging log statements.
     * @returns a string representation of this JDBCBlockDevice
     */
    public String toString()
    {

        try
        {
            return "<FBD:" + _offset + "," + _len + "," + getPosition() + ">";
        }
        catch(Exception e)
        {
            logException("To String", e);
            return "FBD: " + e;
        }

    }

    /* CBD Methods */
    /**
     * Abstract method to implement to provide bulk read access to the database.
     * @param ba the byte array to fill
     * @param offset the offset into the byte array
     * @param length the maximum number of bytes to read
     * @param nextSegment not used
     * @return the number of bytes actually read
     */
    protected int readBytes(byte[] ba, int offset, int length, boolean nextSegment)
    throws IOException
    {

        // Callers must keep length within leftInSegment; no bounds are checked against the segment
        // array.
        for (int i = 0; i < length; i++)
        {
            ba[offset + i] = _segment[_segmentOffset];
            _segmentOffset++;
        }

        // End of Segment reached, update the pointer
        if (leftInSegment() == 0 && _currentSegment != _finalSegment)
        {
            seek(0L);
        }

        return length;
    }


    /* CBD Methods */
    /**
     * Abstract method to implement to provide the bulk write - this moves
     * the bytes into the cached byte array and updates the database.
     * at the end of current segment it writes the current segment data
     * and increments the current segment pointer.
     * @param ba the byte array to written
     * @param offset the offset into the byte array
     * @param length the maximum number of bytes to write
     * @param nextSegment not used
     */
    protected void writeBytes(byte[] ba, int offset, int length, boolean nextSegment)
    throws IOException
    {

        // write data to cache byte stream
        for (int i = 0; i < length; i++)
        {
            _segment[_segmentOffset] = ba[offset + i];
            _segmentOffset++;
        }
        _segmentDirty = true;

        // End of Segment reached, update the pointer
        if (leftInSegment() == 0)
        {
            // Writing past the final segment grows the device by 500 segments, e.g. 512000 more
            // bytes at 1024 per segment; reading the new final segment creates its row before
            // returning to the current one.
            if(_currentSegment == _finalSegment)
            {
                // write it to the datastore
                long savecurrent = _currentSegment;
                // Update the Length, Final Segment & Read that segment again.
                _len += (_segmentSize * 500);
                _finalSegment += 500;
                readSegment(_finalSegment);
                readSegment(savecurrent);
            }
            else seek(0);
        }
    }
    /**
     * Method to get the number of bytes until we overflow the current segment
     * @return <code>long</code>
     */
    protected  long leftInSegment()
    {
        if (_currentSegment == NO_SEGMENT) return 0; // header
        else return (_segmentSize - _segmentOffset);
    }

    /**
     * Method to get the number of bytes in the block device.
     * @return the length of the JDBCBlockDevice
     */
    public long getLength() throws IOException
    {
        return _len;
    }

    /**
     * Method to get the current read/write position (offset) in the block device.
     * @return the current Segment Offset
     */
    public long getPosition() throws IOException
    {
        // The header position reports 0 rather than a negative offset.
        return ((_currentSegment != NO_SEGMENT) ? (_currentSegment * _segmentSize) + _segmentOffset - _offset : 0);
    }

    /**
     * Method to set the current read/write position (offset) in the block device.
     * @param pos the exact offset location position to be set.
     */
    public void setPosition(long pos) throws IOException
    {
        // Position is split into segment and offset, e.g. position 2050 with 1024-byte segments is
        // segment 2, offset 2.
        int relOffset = (int)((pos+_offset)%_segmentSize);
        long relSegment = (pos + _offset) / _segmentSize;

        if (relSegment != _currentSegment)
        {
            // Save the Previous Segment
            if (_currentSegment != NO_SEGMENT)
                writeSegment();
            readSegment(relSegment);
        }

        _segmentOffset = relOffset;
        // Set after readSegment so a failed read leaves the old position intact.
        _currentSegment = relSegment;
    }

    /**
     * Method to move the current read/write position (offset) in the block device
     * by some number of bytes.
     * @param index the amount to change the current position's offset by
     */
    public void seek(long index) throws IOException
    {
        setPosition(getPosition() + index);

    }

    /**
     * Method to write the current segment and commit it to the database.
     */
    public void sync() throws IOException
    {
        writeSegment();
        try
        {
            _conn.commit();
        }
        catch(SQLException ex)
        {
            logException("Sync Commit", ex);
            throw new BasisIOException("BAF.0002.0000", BUNDLE, ex);
        }
    }

    /**
     * Method to write the current segment and commit it. Same as <code>sync</code>
     */
    public void syncData() throws IOException { sync(); }



    /**
     * Method to write the current segment and commit it. Same as <code>sync</code>
     */
    public void flush() throws IOException { sync(); }

    /**
     * Method to close the JDBCBlockDevice.  First writes the last segment
     * and closes the connection.
     */
    public void close() throws IOException
    {

        try
        {
            if (!_connClosed)
            {
                // The non-short-circuit & evaluates isAlive even when the thread is null.
                if (_sweeperThread != null & _sweeperThread.isAlive())
                {
                    _sweeperThread.close();
                    _sweeperThread.interrupt();
                }

                // The final sync happens after the sweeper is stopped, and only once because
                // _connClosed guards repeat closes.
                sync();
                _conn.close();
                _connClosed = true;

            }

            if (_logFile != null)
            {
                _logFile.close();
            }

        }
        catch(SQLException ex)
        {
            logException("Close", ex);
            if (_logFile != null)
                _logFile.close();

            throw new BasisIOException("BAF.0002.0000", BUNDLE, ex);
        }
    }

    /**
     * Method to drop an extent.
     *
     */
    public void drop() throws IOException
    {
        // Drop is retried after reconnecting at most maxConnRetry + 1 times; reconnect throws once
        // its own retries are used up, which also ends the loop.
        int attempts = 0;
        while(true)
        {
            try
            {
                _conn.dropTable(_table);
                break;
            }
            catch(SQLException ex)
            {
                logException("Drop Table", ex);
                if (attempts++ > _maxConnRetry)
                    throw new BasisIOException("BAF.0002.0000", BUNDLE, ex);
                _conn = reconnect();
            }
        }

    }
    private void writeSegment() throws IOException
    {
        // check for overflow the previously given length
        if (_currentSegment > _finalSegment)
            throw new BasisIOException("BAF.0005.0082", BUNDLE, new String []{_table, "" + _currentSegment});

        // check for dirty segment
        if (_currentSegment != NO_SEGMENT && _segmentDirty)
        {
            int attempts = 0;
            while(true)
            {
                try
                {
                    String skey = Long.toString(_currentSegment);

                    // Rows are replaced by delete then insert, committed together; a failure
                    // reconnects and repeats the whole pair.
                    _conn.deleteBlob(skey);
                    _conn.insertBlob(skey, _segment);

                    _conn.commit();
                    _segmentDirty = false;
                    break;
                }
                catch(SQLException ex)
                {
                    logException("Write Segment", ex);
                    if (attempts++ > _maxConnRetry)
                        throw new BasisIOException("BAF.0002.0000", BUNDLE, ex);
                    _conn = reconnect();
                }
            }
        }
    }

    private void readSegment(long key)  throws IOException
    {

        // Reads beyond the final segment are rejected, so callers must grow _finalSegment first,
        // as writeBytes does.
        if(key > _finalSegment)
            throw new BasisIOException("BAF.0005.0083", BUNDLE, new String [] {_table, "" + key});

        String skey = Long.toString(key);

        // The lock is shared with the sweeper, so a segment cannot be evicted while it is being
        // looked up or loaded.
        synchronized(_cachedSegments)
        {
            Segment cs = (Segment)_cachedSegments.get(skey);

            if(cs == null)
            {
                // Create the new cache byte segment.

                byte[] seg;
                int attempts = 0;

                while(true)
                {
                    try
                    {

                        JDBCResultSet rs = _conn.selectBlob(skey);

                        // extract the corresponding record from the db

                        if(rs.next())
                        {
                            seg = rs.getBytesStream("dataBlob");
                            // Stored rows must have exactly the configured segment size; a changed
                            // segmentSize setting makes existing tables unreadable.
                            if(seg.length != _segmentSize)
                                throw new BasisIOException("BAF.0005.0084", BUNDLE, new String [] {_table + "" + seg.length, ""+ _segmentSize});
                        }
                        else
                        {
                            seg = new byte[_segmentSize];

                            // Insert the new Segment in the Db ONLY if it is not a Header

                            if(key != NO_SEGMENT)
                            {
                                _conn.insertBlob(skey, seg);
                            }

                        }

                        rs.close();
                        _conn.commit();

                        cs = new Segment(skey, seg);
                        _cachedSegments.put(skey, cs);
                        // Reaching maxCache wakes the sweeper early; it still evicts only segments
                        // older than the configured age.
                        if(_cachedSegments.size() >= _maxCache)
                        {
                            //Signal the sweeper thread

                            _sweeperThread.interrupt();
                        }
                        break;
                    }
                    catch(SQLException ex)
                    {
                        // Header failures are not retried, which is how a missing table is
                        // reported to the constructor.
                        if(key == NO_SEGMENT)
                            throw new BasisIOException("BAF.0005.0085", BUNDLE, new String[] {_table}, ex);
                        logException("Read Segment", ex);
                        if (attempts++ > _maxConnRetry)
                            throw new BasisIOException("BAF.0002.0000", BUNDLE, ex);
                        _conn = reconnect();
                    }
                }
            }

            // set the current time

            cs.setLastAccess();

            // assign the segment array
            _segment = cs.segData;
        }
    }
    /* Class Segment to hold the segments */
    class Segment
    {
        byte[] segData;
        long lastAccess;
        String segKey;
        public Segment(String key, byte[] data)
        {
            setLastAccess();
            this.segKey = key;
            this.segData = data;
        }

        public byte[] getData()
        {
            return segData;
        }

        public String getKey()
        {
            return segKey;
        }

        public void setLastAccess()
        {
            lastAccess = System.currentTimeMillis();
        }
    }

    private JDBCConnection reconnect() throws IOException
    {

        JDBCConnection jdbcConn = null;
        int retry = 0;

        // One initial attempt plus _maxConnRetry retries, sleeping connRetryInterval seconds
        // between them; interrupts during the sleep are ignored.
        while (retry <= _maxConnRetry)
        {
            try
            {
                if (retry != 0) Thread.sleep ( _connRetryInterval * 1000);
            }
            catch (InterruptedException ex)
            {}

            try
            {
                retry++;
                jdbcConn = new JDBCConnection(this.fs, _driver, _url, _uid, _pwd, _table, _prop);
            }
            catch(Exception ex)
            {
                logException("Reconnect", ex);
                continue;
            }
            break;
        }
        if (jdbcConn == null) throw new BasisIOException("BAF.0005.0086", BUNDLE, new String[] {_table});
        // Logging is skipped on the first connection, when no previous connection exists.
        if (_conn != null) log("Reconnected ", "attempts:" + retry);
        return jdbcConn;
    }

    /**
     * This method is responsible for sweeping up the cache.  Its use is to prevent excessive
     * use of resources.  Cache entries are removed once their age exceeds the limit.
     * The age is determined by its last access.
     *
     */
    class TableSweeper extends Thread
    {
        boolean _close;
        private long  _lastSweep;

        public TableSweeper()
        {
            super();
            this._close = false;
            this.setName(_table + "TableSweeper");

            // Required or else you won't be able to kill the JVM

            this.setDaemon(true);

        }
        public void close()
        {
            this._close = true;
        }
        public void run()
        {
            long _currentTime;

            while(!_close)
            {
                try
                {
                    // An interrupt cuts the sleep short but sweeping still waits until at least
                    // _age has passed since the last sweep.
                    Thread.sleep(_interval);
                }
                catch (InterruptedException ex)
                {
                    // Interrupt just means that we exceeded the max cache
                }

                _currentTime = System.currentTimeMillis();

                // Let's check the current time to see if we are ready to sweep
                if((_lastSweep + _age) > _currentTime)
                    continue;

                // We made it, so let's update the last Check
                _lastSweep = _currentTime;

                // Now synchronize the cache, so that we can go through it...
                synchronized(_cachedSegments)
                {
                    Enumeration entries = _cachedSegments.elements();

                    while(entries.hasMoreElements())
                    {
                        // Lets Check age of the last access.
                        Segment e = (Segment)entries.nextElement();
                        if((e.lastAccess + _age) < _currentTime)
                        {    // Remove the item from cache.

                            // Removing by key during enumeration of a Hashtable is tolerated here
                            // because its element enumeration is not fail-fast.
                            _cachedSegments.remove(e.segKey);
                        }
                    }
                }
            }
        }
    }

    // Used for logging and debugging.

    private void debugLog(String msg)
    {
        if(DEBUG) log("### ", msg);
    }

    private void log(String prefix, String msg)
    {
        if (_logFile != null)
        {
            _logFile.println(_table + ": " + prefix + msg);
            _logFile.flush();
        }
        else
            System.out.println(_table + ": " + prefix + msg);
    }

    private void logException(String meth, Exception e)
    {
        if (e instanceof SQLException)
        {
            SQLException except = (SQLException)e;
            while(except != null)
            {
                log( meth + " Exception: ", "[SQLState=" + except.getSQLState() + ", " +
                     "Error Code=" + except.getErrorCode() + "] " + except.getMessage());
                except = except.getNextException();
            }
        }
        else
        {
            log( meth + " Exception: ", e.getMessage());
        }
    }
}

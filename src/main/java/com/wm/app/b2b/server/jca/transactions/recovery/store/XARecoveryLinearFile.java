package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.transactions.recovery.ITXStatus;
import com.wm.app.b2b.server.jca.transactions.recovery.XAPersistenceException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The flow of a transaction logging with LinearFile would be a follows:
 * 
 * A new transaction should start writing to a new file. If the transaction
 * writes to the previous file and then the previous file will be killed and a
 * new one created (pooled file creation). For example : A pool of 2
 * simultaneous files can be maintained. If file1 is in use and a new
 * transaction arrives, it would use file2 to write its logs. When the first
 * file's size reaches a particular time, file3 should be used to write the
 * subsequent logs.
 * 
 * Advantages for this model: - File creation costs avoided - A lot of files
 * will not be created at a given point of time - Much less concurrency related
 * sophistication is needed Caution: - Concurrency should be synchronized
 * instead of just using simple ones. For example JDBC read may read the
 * recovery logs when the DB is entering retry. So they should be synchronized.
 */
public class XARecoveryLinearFile implements XARecoveryPersistence {


    /* Singleton class instance  */
    private static XARecoveryLinearFile xaRecovery = null;

    /* Declaration of SimpleFilePool */
    private SimpleFilePool _filePool = null;

    /* Counter used to generate unique ID's when readxxx methods are called */
    private static int READ_COUNTER = 0;

    /**
     * A very simple pooling of files. This pool manages the list of files
     * through the PooledFileEntry implementation. It would provide a file from the
     * pool when a transaction has to write.
     * 
     * There is a happy and a not so happy path in the use of this simple file
     * pooler. 
     * 
     * 
     * If the last transaction in a file has finished, the writeAllocate for
     * the next transaction should kill the old file and create a new file
     * All read allocates should be kept away during this phase.
     * After this phase, any amount of simultaneous writes can happen as long
     * as it does not collide with a read. 
     * For example: see the writeAllocate method for details.
     */
    private class SimpleFilePool {

        /* number of transactions logged */
        int _numTxnsLogged = 0;

        /* maximum limit of txns after which it should create new file */
        final int MAX_TXNS = 2000;

        /* Pool of pooled/usable files */
        List<PooledFileEntry> pool = new ArrayList<PooledFileEntry>();

        /* Locking manager */
        LockManager lMgr = new LockManager();

        /* Current file */
        PooledFileEntry _currentFile = null;

        /**
         * The directory is relative to the working directory unless the store group path is
         * absolute.
         */
        private File _dir = new File(Configurator.getDefaultStoreDBGroup()
                + File.separator + "logs");

        /* transaction to used pooled file mapping */
        private Map<String, PooledFileEntry> txnFileMap = new HashMap<String, PooledFileEntry>();

        /**
         * The constructor looks at the current available files and puts it in
         * its pool. After this stage, it reads all the pending transactions
         * and creates a new file and writes it as current 
         * 
         * @throws XAPersistenceException
         */
        SimpleFilePool() throws XAPersistenceException {
            // A relative path with no parent is moved under the server home directory before the
            // directories are created.
            if (!_dir.exists()) {
                File parentDir = null;
                if (_dir.getParent() != null) {
                    parentDir = new File(_dir.getParent());
                } else {
                    _dir = new File(Server.getHomeDir() + File.separator
                            + Configurator.getDefaultStoreDBGroup()
                            + File.separator + "logs");
                    parentDir = new File(Server.getHomeDir() + File.separator
                            + Configurator.getDefaultStoreDBGroup());
                }

                // mkdir creates only one level, so the parent is made first, and any deeper
                // missing ancestor makes it fail.
                if (!parentDir.exists()) {
                    boolean parentDirCreated = parentDir.mkdir();
                    if (!parentDirCreated) {
                        throw new XAPersistenceException(
                                "Directory for log files not created. ");
                    }
                }
                boolean dirCreated = _dir.mkdir();
                if (!dirCreated) {
                    throw new XAPersistenceException(
                            "Directory for log files not created.");
                }
            }

            // Create the pool of files in the directory
            File[] files = _dir.listFiles();
            // listFiles returns null when the directory cannot be read. Every file found is opened
            // as a log, whatever its name.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    PooledFileEntry pfeOld = new PooledFileEntry(files[i]
                            .getAbsolutePath());
                    pool.add(pfeOld);
                }
            }

            // Read all the transactions from the pooled files (only pending ones will be returned)

            String readDummyTxnId = getDummyTxnIDForRead();
            // Startup replays every existing file to find transactions that were never completed.
            PooledFileEntry[] entries = readAllocate(readDummyTxnId);
            for (int i = 0; i < entries.length; i++) {
                XATransactionRecord[] pendingRecords = entries[i]
                        .readAllRecords();
                // Associate the file with the pending records
                if ((pendingRecords != null) && (pendingRecords.length > 0)) {
                    List<String> pendingXids = new ArrayList<String>();
                    for (int k = 0; k < pendingRecords.length; k++) {
                        pendingXids.add(pendingRecords[k].getXid());
                    }
                    // The pending list replaces the empty one so the file is not killed while it
                    // still holds these transactions, and the file position moves to the end so
                    // new lines are appended.
                    entries[i].initialize(pendingXids);

                    // Map the transactions to the Pooled file
                    for (int j = 0; j < pendingRecords.length; j++) {
                        // A transaction still pending after a restart keeps writing to its old
                        // file and not to the current one.
                        txnFileMap.put(pendingRecords[j].getXid(), entries[i]);
                    }

                    // There are pending entries, so needs to be a part of the
                    // data structures
                    returnReadAllocate(readDummyTxnId, entries[i]);

                } else {
                    // All the entries have been processed. Kill that file per chance.
                    entries[i].kill();
                    // A file with no pending records is deleted and dropped from the pool, so only
                    // files that still matter survive a restart.
                    pool.remove(entries[i]);
                    returnReadAllocate(readDummyTxnId, entries[i]);
                }
            }

            // Finally create a new file with a long which is little similar to
            // a timestamp
            pool.add(new PooledFileEntry(_dir.getAbsolutePath() + File.separator + "File"
                    + System.currentTimeMillis() + ".dat"));
            // A fresh file is always made at startup, and new transactions go there.
            _currentFile = pool.get(pool.size() - 1);

        }

        /**
         * reads have a read lock on all the files
         * 
         * @param id
         * @return
         * @throws XAPersistenceException
         */
        synchronized PooledFileEntry[] readAllocate(String id)
                throws XAPersistenceException {
            // A read takes a lock on every file, so a reader waits until no writer holds any file.
            for (PooledFileEntry pfe : pool) {
                lMgr.acquireLock(id, pfe, Lock.LockType.READ);
            }
            return pool.toArray(new PooledFileEntry[pool.size()]);
        }

        /**
         * Writes follow this happy and not so happy path.
         * Happy.
         * First check for valid pooled file in the map. 
         * If present use that for writing logs for txn
         * 
         * Writes would be write locked to the current writable file
         * 
         * Kill Old file only when the following conditions are met
         * 1. There are no transactions logged in those files
         * 
         * When a new transaction arrives when a new transaction
         * arrives:
         * It should try to get a write lock on the new file 
         * while returning the write allocate, the write lock should 
         * be released. once that happens, the writes can continue on the 
         * previous file and keep writing.
         * 
         * 
         * @param xid
         * @throws XAPersistenceException
         */
        synchronized PooledFileEntry writeAllocate(String xid)
                throws XAPersistenceException {
            // Check if the old entries are still pending. 
            // If present return that file and do not change the current file.
            PooledFileEntry pfe = txnFileMap.get(xid);
            // A known transaction always goes back to the file it started in, so its lines stay
            // together and replay can find all of them.
            if (pfe == null) {
                // There are only new records
                // Kill old file when there are no pending transactions
                if (_numTxnsLogged == MAX_TXNS) {
                    // After MAX_TXNS new transactions the pool rolls over. Files whose
                    // transactions have all finished are deleted, and a new current file is
                    // started.
                    String readDummyTxnId = getDummyTxnIDForRead();
                    for (int i = 0; i < pool.size(); i++) {
                        pfe = pool.get(i);
                        // Get all the pending transactions for these
                        // files
                        if (pfe.getXids().size() == 0) {
                            // The read lock is taken first so the file is not deleted while a
                            // writer or reader still holds it.
                            lMgr.acquireLock(readDummyTxnId, pfe, Lock.LockType.READ);
                            if (pfe.getXids().size() != 0) {
                                // A writer that held the file has logged to it in the meantime.
                                lMgr.releaseLock(readDummyTxnId, pfe);
                                continue;
                            }
                            pfe.kill();
                            pool.remove(pfe);
                            lMgr.releaseLock(readDummyTxnId, pfe);
                            // The next entry has shifted into this index
                            i--;
                        }

                    }
                    // Create a new file
                    _numTxnsLogged = 0;
                    // The name is built from the current time in milliseconds, so two rollovers in
                    // the same millisecond would open the same file.
                    _currentFile = new PooledFileEntry(_dir
                            .getAbsolutePath()
                            + File.separator
                            + "File"
                            + System.currentTimeMillis() + ".dat");
                    pool.add(_currentFile);
                } else {
                    // Only transactions new to the pool are counted, and the count is taken under
                    // this monitor.
                    _numTxnsLogged++;
                }
                pfe = _currentFile;
                // The mapping stays until returnWriteFileConnection, which only deleteRecords
                // calls.
                txnFileMap.put(xid, pfe);
            }

            // lock this file and allow writes to the same
            lMgr.acquireLock(xid, pfe, Lock.LockType.WRITE);
            return pfe;
        }

        /**
         * Releases the read lock on this file
         * 
         * @throws XAPersistenceException
         */
        void returnReadAllocate(String id, PooledFileEntry pfe) throws XAPersistenceException {
            lMgr.releaseLock(id, pfe);
        }

        /**
         * Releases the write lock on this file. Unlocks current file and other
         * files.
         * 
         * @throws XAPersistenceException
         */
        void returnWriteAllocate(String xid, PooledFileEntry pfe) throws XAPersistenceException {
            lMgr.releaseLock(xid, pfe);
        }

        /**
         * @throws XAPersistenceException
         */
        synchronized void returnWriteFileConnection(PooledFileEntry pfe, String xid)
                throws XAPersistenceException {
            // Removes the mapping of the transaction to its file
            txnFileMap.remove(xid);
        }

        void destroy() throws XAPersistenceException {
            // A timestamp names this reader, and it cannot collide with the "READ" counter ids.
            String readDummyTxnId = "READDestroy" + System.currentTimeMillis();
            PooledFileEntry[] files = readAllocate(readDummyTxnId);
            for (PooledFileEntry fileEntry : files) {
             // Files that still have pending records are closed but kept on disk for recovery.
             // Finished files are deleted.
             fileEntry.destroy();
             lMgr.releaseLock(readDummyTxnId, fileEntry);
            }
        }
    }

    /**
     * Just a simple reference to a file to check who else out there using the
     * same file. Used to figure out when to delete the files during the time
     * of Destroy.
     */
    private class PooledFileEntry {

        /* RandomAccessFile for this file */
        private RandomAccessFile _raf;

        /* List of transactions currently using this file */
        private List<String> xids;

        private String _fileName;

        boolean _destroyed = false;

        /**
         * Constructor attaches a RandomAccessFile to the given file.
         * 
         * @param fileName
         * @throws XAPersistenceException
         */
        PooledFileEntry(String fileName) throws XAPersistenceException {

            try {
                // In "rwd" mode each write of the contents is flushed to the device before it
                // returns, which makes log lines durable.
                _raf = new RandomAccessFile(fileName, "rwd");
                _fileName = fileName;
                xids = new Vector<String>(5);
            } catch (IOException e) {
                throw new XAPersistenceException(e);
            }
        }

        /*
         * Returns the name of this reference. The name is unique across all
         * PooledFileEntry.
         */
        public String getName() {
            return _fileName;
        }

        /**
         * Destroys the persistence associated with this. This can be loosely
         * thought of as File destroyer.
         * 
         * @throws XAPersistenceException
         */
        public void destroy() throws XAPersistenceException {
            try {
                XATransactionRecord[] records = this.readAllRecords();
                if ((records == null) || (records.length == 0)) {
                    _raf.close();
                    File file = new File(_fileName);
                    file.delete();
                } else {
                    _raf.close();
                }
            } catch (IOException e) {
                throw new XAPersistenceException(e);
            } finally {
                // Any later insert or update is refused once the file is closed, even if closing
                // failed.
                _destroyed = true;
            }
        }

        public void kill() throws XAPersistenceException {

            try {
                _raf.close();
                File file = new File(_fileName);
                // The return value of delete is not checked, so a file that could not be removed
                // stays and is loaded again at the next startup.
                file.delete();

            } catch (IOException e) {
                throw new XAPersistenceException(e);
            } finally {
                _destroyed = true;
            }
        }

        public List getXids() {
            return xids;
        }

        /**
         * @param xid
         */
        public void release(String xid) {
            // The transaction no longer has pending records in this file
            xids.remove(xid);
        }

        public synchronized void insertRecords(String id, String[] resources, int state)
                throws XAPersistenceException {

            if (_destroyed) {
                throw new XAPersistenceException(new Exception("Pool Destroyed"));
            }

            // One line is written per call: the state word, the id, then the resources, separated
            // by spaces. Ids and resources must not contain spaces or newlines, or the parse in
            // readAllRecords goes wrong.
            StringBuilder logStrBuilder = new StringBuilder();
            logStrBuilder.append(ITXStatus.constantToString(state)).append(' ')
                    .append(id).append(' ');
            for (int i = 0; i < resources.length; i++) {
                if (i != (resources.length - 1)) {
                    logStrBuilder.append(resources[i]).append(' ');
                } else {
                    logStrBuilder.append(resources[i]);
                }
            }
            logStrBuilder.append('\n');
            try {
                // writeChars writes two bytes per character, big-endian. readAllRecords decodes
                // the file as UTF-16 for this reason.
                _raf.writeChars(logStrBuilder.toString());
                // The id is added on every insert, and release removes only one copy, so repeated
                // inserts for one id keep the file alive.
                xids.add(id);
            } catch (IOException e) {
                throw new XAPersistenceException(e);
            }
        }

        public synchronized void updateRecord(final String id, final int state)
                throws XAPersistenceException {

            if (_destroyed) {
                throw new XAPersistenceException(new Exception("Pool Destroyed"));
            }

            StringBuilder logStrBuilder = new StringBuilder();

            logStrBuilder.append(ITXStatus.constantToString(state)).append(' ')
                    .append(id).append('\n');

            try {
                synchronized (this) {
                    _raf.writeChars(logStrBuilder.toString());
                }
            } catch (IOException e) {
                throw new XAPersistenceException(e);
            }
        }

        public synchronized void initialize(List<String> xidsPending) throws XAPersistenceException {
            try {
                this.xids = xidsPending;
                // The position moves to the end so new lines are appended after the lines already
                // logged and not written over them.
                _raf.seek(_raf.length());
            } catch (IOException e) {
                throw new XAPersistenceException(e);
            }
        }

        public XATransactionRecord[] readAllRecords() throws XAPersistenceException {
            XATransactionRecord[] records = null;
            String recordStr = null;

            try {
                List<XATransactionRecord> recordsLst = new ArrayList<XATransactionRecord>(
                        20);
                Map<String, XATransactionRecord> mapXARecords = new HashMap<String, XATransactionRecord>();
                // The caller's write position is saved here and restored after the scan, so a read
                // between writes does not make the next write land in the wrong place.
                long initialState = _raf.getFilePointer();
                _raf.seek(0);
                FileChannel fc = _raf.getChannel();
                // 1024 bytes is 512 two-byte characters per read.
                int length = 1024;
                int res = 1;
                String previousLeftOver = "";
                int beginIndex = 0;
                while (res > 0) {

                    // Read from the file using the FileChannel/ByteBuffer
                    // mechanism.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(length);
                    res = fc.read(byteBuffer);
                    // Need to flip the ByteBuffer since it was just written
                    // into.
                    byteBuffer.flip();
                    // The buffer is read as big-endian UTF-16, matching writeChars. A read that
                    // ends with an odd byte drops that byte.
                    CharBuffer cb = byteBuffer.asCharBuffer();

                    recordStr = cb.toString();

                    // Find if the last character is '\n' (means end of
                    // current record) or record is not finised yet
                    int lastIndexNewLine = recordStr.lastIndexOf("\n");

                    // If there, then it means last record is not written
                    // fully and will be continued in next character. Hence,
                    // should considered next read till record end (indicated
                    // by '\n')
                    String processStr = null;
                    // Text up to the last newline is parsed now. The rest, including that newline,
                    // is kept and put in front of the next chunk.
                    if (lastIndexNewLine != -1) {
                        processStr = previousLeftOver
                                + recordStr.substring(beginIndex,
                                        lastIndexNewLine);
                        previousLeftOver = recordStr.substring(lastIndexNewLine,
                                recordStr.length());
                    } else {
                        // A chunk with no newline is appended to the leftover from earlier
                        // chunks, which is carried into the next read.
                        previousLeftOver = previousLeftOver + recordStr;
                        processStr = null;
                    }

                    // Start processing whatever is decided i.e. processStr
                    if ((processStr != null) && !processStr.equals("")) {

                        // Each token is one record
                        StringTokenizer strTokenizer = new StringTokenizer(
                                processStr, "\n");
                        // Every line is one record. Empty lines are skipped by the tokenizer.
                        while (strTokenizer.hasMoreTokens()) {
                            int i = 0;
                            String token = strTokenizer.nextToken();
                            // Each token separates itself with space

                            StringTokenizer txnDataTokenizer = new StringTokenizer(
                                    token, " ");
                            String cmd = null;
                            String txnID = null;
                            XATransactionRecord record = null;
                            while (txnDataTokenizer.hasMoreTokens()) {
                                if (i == 0) {
                                    cmd = txnDataTokenizer.nextToken();
                                } else if (i == 1) {
                                    txnID = txnDataTokenizer.nextToken();
                                    // TX_LOGGED starts a record. TX_COMMITTED and TX_COMPLETED change a record
                                    // that was already started, and resource tokens attach to that
                                    // started record. A line with TX_COMMITTED or with resources whose
                                    // start line is missing throws a NullPointerException.
                                    if (cmd.equals(ITXStatus
                                            .constantToString(ITXStatus.TX_LOGGED))) {
                                        record = new XATransactionRecord(txnID);
                                        record
                                                .setGlobalTXStatus(ITXStatus.TX_LOGGED);
                                        mapXARecords.put(txnID, record);
                                    } else if (cmd
                                            .equals(ITXStatus
                                                    .constantToString(ITXStatus.TX_COMMITTED))) {
                                        record = mapXARecords.get(txnID);
                                        record
                                                .setGlobalTXStatus(ITXStatus.TX_COMMITTED);
                                    } else if (cmd
                                            .equals(ITXStatus
                                                    .constantToString(ITXStatus.TX_COMPLETED))) {
                                        record = mapXARecords.get(txnID);
                                        if (record != null) {
                                            record
                                                    .setGlobalTXStatus(ITXStatus.TX_COMPLETED);
                                        }
                                    }
                                } else { // should be resources
                                    String resource = txnDataTokenizer
                                            .nextToken();
                                    record = mapXARecords.get(txnID);
                                    record.addXAResource(resource);
                                }
                                i++;
                            }
                            // TX_COMPLETED marks the transaction complete, so its record is dropped.
                            // Only unfinished transactions are returned.
                            if ((record != null)
                                    && (record.getGlobalTXStatus() == ITXStatus.TX_COMPLETED)) {
                                mapXARecords.remove(txnID);
                            }
                        }
                    }
                }

                // The method returns null, not an empty array, when no transactions are pending.
                if (mapXARecords.size() > 0) {
                    records = mapXARecords.values().toArray(new XATransactionRecord[mapXARecords.size()]);
                }
                _raf.seek(initialState);
                return records;
            } catch (IOException e) {
                throw new XAPersistenceException(e);
            }

        }

        public XATransactionRecord readRecord(final String xid)
                throws XAPersistenceException {

            XATransactionRecord recordRet = null;

            // Each lookup rescans the whole file.
            XATransactionRecord[] records = this.readAllRecords();
            if (records != null) {
                for (XATransactionRecord record : records) {
                    if (record.getXid().equals(xid)) { // found value
                        recordRet = record;
                        break;
                    }
                }
            }
            return recordRet;
        }

        public String[] readXids() throws XAPersistenceException {
            List<String> xidLst = null;
            String[] retVal = null;

            XATransactionRecord[] records = this.readAllRecords();
            if (records != null) {
                xidLst = new ArrayList<String>(3);
                for (XATransactionRecord record : records) {
                    xidLst.add(record.getXid());
                }
            }

            if (xidLst != null) {
                retVal = xidLst.toArray(new String[xidLst.size()]);
            }
            return retVal;
        }

    }

    /**
     * Maps the file entries in the pool and the locks associated with those.
     */
    private class LockManager {

        Map<PooledFileEntry, Lock> lockMap;

        LockManager() {
            this.lockMap = new HashMap<PooledFileEntry, Lock>();
        }

        /**
         * Tries to acquires a lock on the passed pooled file entry
         */
        void acquireLock(String txnId, PooledFileEntry pfe, Lock.LockType lockType) {
            // The first get is made without the lock. The second check under the monitor stops two
            // threads from each installing a Lock for the same file.
            Lock lockObj = lockMap.get(pfe);
            if (lockObj == null) {
                synchronized (this) {
                    lockObj = lockMap.get(pfe);
                    if (lockObj == null) {
                        lockObj = new Lock();
                        lockMap.put(pfe, lockObj);
                    }
                }
            }

            lockObj.acquire(txnId, lockType);
        }

        /**
         * Releases the lock held by the transaction on the passed pooled file entry
         */
        void releaseLock(String txnId, PooledFileEntry pfe) {

            Lock lockObj = lockMap.get(pfe);

            // This throws a NullPointerException if the file was never locked.
            lockObj.release(txnId);
        }

    }

    /**
     * Implements a locking mechanism with multiple reads and writes granted
     * per file
     */
    private static class Lock {

        /**
         * WRITE -> Will allow only one transaction to write to a file.
         * READ -> Will allow only multiple reads and no writes to a file all
         * at once.
         * 
         */
        private enum LockType {
            READ, WRITE
        };

        LockType _lockType;

        List<String> _holders = new ArrayList<String>(5);

        int _readsWaiting = 0;

        /**
         * Gets the lock to specified type at that time. If the type is read
         * and nobody else has any write locks, it will get the read lock If
         * the type is write and nobody else has any write locks, it will get
         * the write lock else it will wait in queue and get at a later time
         */
        synchronized void acquire(String txnId, LockType lockType) {
            while (_holders.size() > 0) { // Already some one has the lock
                // only allow a write lock to wait when
                // 1. A lock request comes with write lock
                // 2. Current lock is held only by write lock.
                // 3. There are multiple reads waiting for this resource
                // 4. Current lock is read lock
                if ((_lockType != lockType) || (_lockType == LockType.READ)
                        || (_readsWaiting == 0)) {
                    try {
                        if (lockType == LockType.READ) {
                            _readsWaiting++;
                        }
                        // Interrupts are swallowed, and the wait then loops again.
                        wait();
                    } catch (InterruptedException e) {
                    }
                } else {
                    // somebody is holding the write lock for that file.
                    break;
                }
            }
            // A holder that asks again is not added twice, so one release frees it.
            if (!_holders.contains(txnId)) {
                _holders.add(txnId);
            }

            // The check is on the previous lock type, not on whether this caller waited, so
            // _readsWaiting can go negative.
            if (_lockType == LockType.READ) {
                _readsWaiting--;
            }
            _lockType = lockType;
        }

        synchronized void release(String txnId) {
            if (_holders.contains(txnId)) {
                // The lock is freed and waiters are woken only when the last holder leaves.
                if (_holders.size() == 1) {
                    _holders.remove(txnId);
                    _lockType = null;
                    notifyAll();
                } else {
                    _holders.remove(txnId);
                }
            }
        }
    }

    /**
     * Constructor which initializes the pool of files.
     * @throws XAPersistenceException 
     */
    private XARecoveryLinearFile() throws XAPersistenceException {
        _filePool = new SimpleFilePool();
    }

    /**
     * Acquires singleton instance of this class. Calls class constructor to
     * initialize the PooledFile's.
     * 
     * @throws XAPersistenceException
     */
    public static XARecoveryLinearFile init() throws XAPersistenceException {
        // Double-checked locking on a field that is not volatile. The publication relies on the
        // class monitor taken during first creation.
        if (xaRecovery == null) {
            synchronized (XARecoveryLinearFile.class) {
                if (xaRecovery == null) {
                    xaRecovery = new XARecoveryLinearFile();
                }
            }
        }
        return xaRecovery;
    }

    /**
     * Destroys the singleton instance and associated with this class. 
     * @throws XAPersistenceException 
     */
    public void destroy() throws XAPersistenceException {
         _filePool.destroy();
         synchronized (XARecoveryLinearFile.class) {
             if (xaRecovery == this) {
                 xaRecovery = null;
             }
         }
    }

    /**
     * This particular method is called to when a transaction is completed. The
     * usable file associated to this transaction uses this to remove the a
     * record associated with this transaction and wipes out the reference to
     * all the associated records of that file.
     */
    public void deleteRecords(final String id) throws XAPersistenceException {
        PooledFileEntry pfe = _filePool.writeAllocate(id);
        try {
            // The completed state is written first, then the pool mapping and the pending entry are
            // removed, so a crash in between only leaves a finished line for replay to skip.
            pfe.updateRecord(id, ITXStatus.TX_COMPLETED);
            pfe.release(id);
        } finally {
            _filePool.returnWriteAllocate(id, pfe);
        }
        // Only after this can a new line for the same id be written into the current file rather
        // than into the old one.
        _filePool.returnWriteFileConnection(pfe, id);
    }

    /**
     * Logs a new transaction together with its resources.
     */
    public void insertRecords(String id, String[] resources, int state) throws XAPersistenceException {
        PooledFileEntry pfe = _filePool.writeAllocate(id);
        try {
            pfe.insertRecords(id, resources, state);
        } finally {
            _filePool.returnWriteAllocate(id, pfe);
        }
    }

    /**
     * Updates the status of a transaction.
     */
    public void updateRecord(String id, int state) throws XAPersistenceException {
        PooledFileEntry pfe = _filePool.writeAllocate(id);
        try {
            pfe.updateRecord(id, state);
            // Only the completed state frees the file for deletion, and updateRecord leaves the id in
            // txnFileMap.
            if (state == ITXStatus.TX_COMPLETED) {
                // garbage collects the files
                pfe.release(id);
            }
        } finally {
            _filePool.returnWriteAllocate(id, pfe);
        }
    }

    /**
     * Returns all the records of transactions that are not completed.
     * 
     * returns null if no records are present.
     */
    public XATransactionRecord[] readAllRecords() throws XAPersistenceException {
        XATransactionRecord[] records = null;
        List<XATransactionRecord> recordsLst = new ArrayList<XATransactionRecord>();

        String dummyReadTxnID = getDummyTxnIDForRead();
        PooledFileEntry[] pfes = _filePool.readAllocate(dummyReadTxnID);

        try {
            for (PooledFileEntry pfe : pfes) {
                XATransactionRecord[] recs = pfe.readAllRecords();
                if (recs != null) {
                    for (XATransactionRecord rec : recs) {
                        recordsLst.add(rec);
                    }
                }

                // The read lock on each file is released as soon as that file has been scanned, so
                // writers waiting on earlier files can go on.
                _filePool.returnReadAllocate(dummyReadTxnID, pfe);
            }
        } finally {
            // Locks still held after a failed scan are released here; releasing a lock that is
            // no longer held does nothing.
            for (PooledFileEntry pfe : pfes) {
                _filePool.returnReadAllocate(dummyReadTxnID, pfe);
            }
        }

        if (recordsLst.size() != 0) {
            records = recordsLst.toArray(new XATransactionRecord[recordsLst.size()]);

        }
        return records;
    }

    /**
     * Reads a record associated with a particular transaction.
     */
    public XATransactionRecord readRecord(String xid) throws XAPersistenceException {
        String dummyReadTxnID = getDummyTxnIDForRead();
        XATransactionRecord rec = null;
        PooledFileEntry[] pfes = _filePool.readAllocate(dummyReadTxnID);

        boolean recordFetched = false;

        for (PooledFileEntry pfe : pfes) {
            if (!recordFetched) {
                // Once a record is found, later files are not scanned, but their read locks are
                // still released.
                rec = pfe.readRecord(xid);
            }
            if (rec != null) {
                recordFetched = true;
            }

            _filePool.returnReadAllocate(dummyReadTxnID, pfe);
        }

        return rec;
    }

    /**
     * Reads all the valid xid's associated with the XARecoveryPersistence.
     */
    public String[] readXids() throws XAPersistenceException {
        String dummyReadTxnID = getDummyTxnIDForRead();
        List<String> recordsLst = new ArrayList<String>();
        PooledFileEntry[] pfes = _filePool.readAllocate(dummyReadTxnID);

        for (PooledFileEntry pfe : pfes) {
            XATransactionRecord[] recs = pfe.readAllRecords();
            if (recs != null) {
                for (XATransactionRecord rec : recs) {
                    recordsLst.add(rec.getXid());
                }
            }

            _filePool.returnReadAllocate(dummyReadTxnID, pfe);
        }

        String[] recordsReturn = null;
        if (recordsLst.size() != 0) {
            recordsReturn = recordsLst.toArray(new String[recordsLst.size()]);
        }
        return recordsReturn;
    }

    /**
     * In order to get write lock. We need to have unique read ids whenever the
     * readXXX calls occur. This method is called from all readXXX methods in
     * this class
     * 
     * @return a unique id for a read
     */
     private synchronized String getDummyTxnIDForRead() {
        // Unique per call, and these ids must never equal a real transaction id, or a holder would
        // be shared.
        READ_COUNTER++;
        return "READ" + READ_COUNTER;

    }

}

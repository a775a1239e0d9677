package com.wm.driver.data.fs;

import com.wm.data.IData;
import com.wm.io.IBlockDevice;
import com.wm.passman.PasswordManager;
import com.wm.txn.ITransaction;
import com.wm.txn.ITransactionResource;
import com.wm.txn.TransactionException;
import com.wm.util.BasisException;
import com.wm.util.BasisRuntimeException;
import com.wm.util.data.IntHashtable;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.LatchedSemaphore;
import com.wm.util.text.Strings;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <code>FSData</code> class provides both the administrative interface for
 * creating/deleting/reconfiguring a persisted heterogeneous object hierarchy.
 * It also provides the interface for the server to manage memory/transactions
 * on these objects while the hierarchy is in use.
 */
public final class FSData extends Debuggable {

	/**
	 * Maps "dbGroup/dbName" to the most recently constructed instance and its signature. A newer
	 * FSData for the same name replaces the entry, so older instances stop matching in
	 * isFSDataActive.
	 */
	private static Hashtable _fsdataCache = new Hashtable();
	private String _fsdataCacheKey = null;
	long _fsdataCacheSig = -1L;
	@Override
	public int getDebugMask() { return 0x40; }

	protected static String BUNDLE = "com.wm.driver.data.fs.resources.FSDataExcpMsgs";

    private static String MSG0070 = "BAF.0003.0070";
    private static String MSG0072 = "BAF.0000.0072";
    private static String MSG0073 = "BAF.0000.0073";
    private static String MSG0074 = "BAF.0003.0072";

	final static int s_magic_v1 = 726363019;
	final static int s_magic = -1955902677;
	final static short s_ver = 5; // current version
	/**
	 * 3 ints (12) + long (8) + 2 shorts (4) + long (8) = 32 bytes, the size written by
	 * superLogWrite and read by superLogRead.
	 */
	final static int s_log_len = 32;

	final static int s_log_extents = 8;
    final static int s_super_len = 256;

    final static long s_kb = 1024;
    final static long s_meg = 1024 * s_kb;
    final static long s_gig = 1024 * s_meg;

	final static int max_block_len = 64 * 1024;

   //  maximum non-consecutive empty blocks to check before allocation completes
    final static int max_empty_seek = 10;
    // max members of one transaction
    final static int max_open_txns = 10;

	// fixed index entries
	final static int next_meta_entry = 0;
	final static int root_dir_entry = 1;

	final static int entriesPerObject = 3;

	final static String dataExtName = "data";
	final static String logExtName = "log";
	final static String defaultDbName = "FSD";
	final static String defaultDbGroup = ".";
	short dbversion;

	int firstEmptyEntry;
	int firstNullEntry;
	int freeEntries;
	long freeBytes;
	short logExtents;
	
    // before-image of the superblock log region
    private int  tempfirstEmptyEntry;
    private int  tempfirstNullEntry;
    private int  tempfreeEntries;
    private long tempfreeBytes;
    private short  tempdataExtents;
    private short  templogExtents;
    private long tempdevLength;

    private int  saveTempfirstEmptyEntry;
    private int  saveTempfirstNullEntry;
    private int  saveTempfreeEntries;
    private long saveTempfreeBytes;
    private short  saveTempdataExtents;
    private short  saveTemplogExtents;
    private long saveTempdevLength;

	private int idxEntries;
	private short dataThreshold;
	private short dataMaxExtents;
	private short indexThreshold;
	private short indexMaxExtents;
	private int treeThreshold;

	private long metaOffset;
	private long dataOffset;
	private long devLength;
	private long logOffset = 0;

	private long createdTimeStamp;
	private short dataExtents = 1;

    // precalculated minimum freesize based on threshold
	private long minimumFree;
	private long[] idxSegOffsets;
    // precalculated minimum free index based on threshold
	private long minimumIndexFree;

	long logStartTime = System.currentTimeMillis();

    /**
     * Must stay just past the end of the fields written by superWriteFully (78 bytes). Moving it
     * would overwrite treeThreshold or the closed flag at 80.
     */
    final static int s_tailregion_offset = 78;
    final static int s_closedflag_offset = 80;

	short offlineLogRegionId;
	short closedFlag;	// used to keep track if the fsdata was closed properly

	boolean multiTXN; // allow multiple members per txn?
	boolean allowTXNWait = false;	// flag to allow process to wait for txn instead of
					// having a TransactionException fail the txn start
	private boolean validate = false;
	private Hash ehash = new Hash();
	TXN txn; // the active transaction
	private int nextTXN;
	CompositeBlockDevice dev;
	BlockDeviceGroup bdg;
	BlockDeviceGroup lbdg;
	String dbName;
	String dbGroup = defaultDbGroup;
	String logGroup;
	FSDLog log;

	FSDEntry.FSDEntryRef RDE; // root directory entry
	FSDEntry FEE; // first empty entry
	FSDEntry FNE; // first null entry

	int treeThresholdDflt = Integer.MAX_VALUE;
    private String blockDevice = "RAF";

	private Properties fsdProp;
	private Object emptyLock   = new Object();
    private Object nullLock   = new Object();
    private Object txnLock   = new Object();
    private Object lnkLock   = new Object();

	private LatchedSemaphore quiesceGate = new LatchedSemaphore(true);
    private boolean quiesceWorkToDo = false;
    private boolean inQuiesceProcessing = false;

	private Vector dirsNeedingHashTree = new Vector();

    private boolean dataExtentRequired = false;
    private boolean indexExtentRequired = false;
	boolean mounted = false;
	private long len;

	/** free cache handler */
	private FreeCacheHandler cacheHandler = null;

	private PasswordManager _pwMgr;



	/**
	 * Both arguments are ignored; the default group is used for data and log.
	 */
	private FSData(String devName, String logName) throws IOException {
		this (devName, defaultDbGroup, defaultDbGroup);
	}

	private FSData(String dbName, String dbGroup, String logGroup) throws IOException {
		this.dbName = dbName;
		this.dbGroup = dbGroup;
		this.logGroup = logGroup;

        String txwait = System.getProperty("fsdata.allowtxnwait");
        allowTXNWait = (txwait != null && txwait.equalsIgnoreCase("true"));

		String mt = System.getProperty("fsdata.multitxn");
		multiTXN = (mt != null && mt.equalsIgnoreCase("true"));

		//save our instance so we can detect when our caller has changed out from under us
		_fsdataCacheKey =  dbGroup + "/" + dbName;
		_fsdataCacheSig = System.currentTimeMillis();
		synchronized(_fsdataCache) {
			_fsdataCache.put(_fsdataCacheKey,new FSDataCacheEntry(this,_fsdataCacheSig));
		}
		// Always true here, because the field initializer is null. Each instance therefore starts
		// its own daemon thread, and close() stops it.
		if (cacheHandler == null) {
			cacheHandler = new FreeCacheHandler();
			cacheHandler.setDaemon(true);
			cacheHandler.setName("FSData Free Cache Handler");
			cacheHandler.start();
		}

	}

	/**
	 * True only while this object is still the registered instance for its key and sig is the
	 * signature it registered with.
	 */
	boolean isFSDataActive(long sig) {
		boolean rc = false;
		synchronized(_fsdataCache) {
			FSDataCacheEntry ent = (FSDataCacheEntry)_fsdataCache.get(_fsdataCacheKey);
			if (ent != null) rc = ent.matches(this,sig);
		}
		return rc;
	}

	public void setPasswordManager(PasswordManager pswdMgr) {
		_pwMgr = pswdMgr;
	}

	public PasswordManager getPasswordManager() {
		return _pwMgr;
	}

	/**
	 * put the given old cache node on our free queue.
	 * @param  ent old cache node
	 */
	 void putCacheNode(FSDEntry ent) {
		if (cacheHandler != null) {
			cacheHandler.putCacheNode(ent);
		}
	}



	String txnstate() {
		synchronized (txnLock) {
			if (txn != null) {
				return "<" + txn + ">";
			} else {
				return "<null : " + ctn() + ">";
			}
		}
	}

    /**
     * Joins the current transaction when it allows joining, or starts a new one. Blocks on the
     * quiesce gate unless quiesce work is running. Quiesce work calls startTXN itself while the
     * gate is reset, so waiting there would deadlock it.
     */
    ITransaction startTXN() throws TransactionException {
        synchronized (txnLock) {
            try {
                synchronized (quiesceGate) {
                	if (!inQuiesceProcessing) {
                		quiesceGate.semWait();
                	}
                }
            } catch (InterruptedException ex) {
                throw new TransactionException(MSG0070);
            }
            // Without fsdata.allowtxnwait, a busy non-joinable transaction fails immediately
            // instead of waiting for commitTXN1 to clear txn and notify txnLock.
            while (txn != null && !txn.canJoin()) {
                try {
                    if (allowTXNWait) {
                        txnLock.wait();// joining the current txn not allowed
                    } else {
                       throw new TransactionException(MSG0074);
                    }
                } catch (InterruptedException ex) {
                    throw new TransactionException(MSG0070);
                } catch (TransactionException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new TransactionException(ex);
                }
            }
            if (txn == null) {
				txn = new TXN(nextTXN++);
			}
			txn.join();
            return txn;
        }
    }

	/**
	 * Requires a transaction in progress. Called outside one, it is treated as fatal rather than
	 * logging changes that nothing will commit.
	 */
	void addToTXN(FSDEntry entry) {
		synchronized (txnLock) {
			if (txn == null) {
				throw fatal("BAF.0001.0036"); // "addToTxn,txn=null"
			}
			log.addToDirty(entry);
		}
	}

	public int getInitialEntries() {
		return idxEntries;
	}

	public long getInitialSize() {
		if (dev != null) {
			return dev.getPhysicalDeviceLength();
		} else {
			return 0L;
		}
	}

	public int getTotalEntries() {
		// Each index segment holds the same number of entries. For example, 3 segments of 1000
		// entries give 3000.
		return idxSegOffsets.length * idxEntries;
	}

	public int getFreeEntries() {
		return freeEntries;
	}

	// exclude the index space from the total
	public long getTotalBytes() {
		return devLength - dataOffset;
	}

	public long getFreeBytes() {
		return freeBytes;
	}

	public long getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public long getTreeThreshold() {
		return treeThreshold;
	}

	/**
	 * Runs close() during garbage collection; any exception there is dropped.
	 */
	@Override
	public void finalize() {
		try {
			close();
		} catch (Exception e) {
		}
	}

	/**
	 * The order matters: the log is closed and the handler stopped before the closed flag is
	 * written and the device synced. The cached entries are invalidated last, so later writes
	 * through them cannot reach the closed device. Calling close() again is a no-op while
	 * unmounted.
	 */
	public void close() throws IOException, FSException {

		if (!mounted) {
			return;
		}
		log.close();
		if (cacheHandler != null) {
			cacheHandler.shutdown();
			cacheHandler = null;
		}
		mounted = false;

		closedFlag = 1;
		superWriteClosedFlag(); // flush the "not open" flag to the superblock

		synchronized (dev) {
			dev.sync();
			dev.close();
			bdg = null;
		}

        ehash.kill(); // remove the entries so we can't change their values later
		log = null;
	}

	/**
	 * Used on failed opens. Unlike close(), it neither writes the closed flag nor touches the log
	 * or the handler.
	 */
	private void closeDev() throws IOException, FSException {

		if (mounted && dev != null) {
			synchronized (dev) {
				dev.sync();
				dev.close();
				bdg = null;
				mounted = false;
			}
		}
	}

	public IData getData() {
		return RDE.getEntry().getDir();
	}

	public void setValidation(boolean validate) {
		this.validate = validate;
	}

	public void setMultiTXN(boolean set) {
		multiTXN = set;

	}

	public boolean isMultiTXN() {
		return multiTXN;
	}

    /**
     * Builds the label string only when validation is on.
     */
    private void validate(String op, Object val ) {
        if(validate) {
            validate(op +"("+val+")");
        }
    }

	private void validate(String op) {
		if (validate && !Validator.validate(this)) {
			warning("BAF.0000.0046", new String[]{""+op}); // validate*
			throw fatal("BAF.0001.0037"); // validation failure
		}
	}

	/**
	 * Creates and returns a recognized block device group.
	 * Defaults to using RAF block device group.
	 *
	 * @param  fs  the owning FSData, may be null
	 * @param  group  name of the device group
	 * @param  name name of the blockdevice (--dbName)
	 * @param  readOnly if true, open read only
	 * @param prop the property bundle for the open or create
	 * @return the methods of access to a raw block device
	 */
	@SuppressWarnings("unchecked")
    static BlockDeviceGroup createBDG(FSData fs, String group,String name,boolean readOnly, Properties prop ) throws FSException {
		Class[] constructorArgs = new Class[]{FSData.class,String.class,String.class,Boolean.TYPE,Properties.class};
		Object[] constructorParms = new Object[]{fs,group,name,new Boolean(readOnly),prop};
		String deviceType = "RAF";
		String pkg = "com.wm.driver.data.fs.";
		String groupClassBase = "BlockDeviceGroup";

		BlockDeviceGroup bdg =null;
		Constructor bdgConstructor = null;

		if (prop != null) {
			deviceType = prop.getProperty("fsdata.blockDevice","RAF");
		}

		Throwable excp;
		try {
			Class bdgClass =  Class.forName(pkg+deviceType.toLowerCase()+"."+deviceType.toUpperCase()+groupClassBase);
			bdgConstructor = bdgClass.getConstructor(constructorArgs);
			bdg = (BlockDeviceGroup)bdgConstructor.newInstance(constructorParms);
			return bdg;
		}
		catch (ClassNotFoundException ex) {
			throw new FSException("BAF.0000.0005", new String[]{deviceType}, "Unsupported BlockDevice specified: {2}");
		} catch (final NoSuchMethodException ex) {
			excp = ex;
		} catch (final InstantiationException ex) {
			excp = ex;
		} catch (final IllegalAccessException ex) {
			excp = ex;
		} catch (final InvocationTargetException ex) {
			// Reports the exception thrown inside the constructor, not the reflective wrapper.
			excp = ex.getTargetException();
		}
		throw new FSException("BAF.0000.0006", "BlockDevice Exception:", excp);

	}


	/**
	 * Opens the data extents, reads the superblock and index segments, opens or creates the log,
	 * then applies property overrides and writes the settings back. mounted is set first so a
	 * repeated call returns at once.
	 */
	private void mount(boolean initLog, long logsz) throws IOException, FSException {
		if (mounted) {
			return;
		}
		mounted = true;
// 	open data extents
		if (bdg == null) {
			bdg = createBDG(this,dbGroup,dbName+"data", false, fsdProp);
		}

		IBlockDevice[] devArray = bdg.getIBlockDevices();

		if (devArray.length == 0) {
			throw new FSException("BAF.0000.0007", "Unable to open FSData devices"); // FSData device
		}

        dev = new CompositeBlockDevice(devArray);

		if (!initLog) { // we haven't logged it yet
			log("device", dev.getClass().getName());
		}

// 	read in the superblock
        superReadFully();
	// Must follow superReadFully, since it needs metaOffset and idxEntries, and it must come
	// before any getEntry beyond the first segment.
	bootIndexSegments();

	// open up the log extents
	// If no log group is specified use the datagroup.  However, if multiple
	// groups were specified, take the first.
	if (logGroup == null || logGroup.trim().length() == 0) {
		logGroup = dbGroup;
	}
	StringTokenizer st = new StringTokenizer(logGroup, ";");
	// Only the first ';'-separated log group is used.
	logGroup = st.nextToken();
	lbdg = createBDG(this,logGroup,dbName+"log", false, fsdProp);

	IBlockDevice[] logs = lbdg.getIBlockDevices();

	if (logs == null || logs.length == 0) { // no log yet
	    if (initLog) { // don't have extent yet - must add it
			if (logsz == 0) {
				// Default log size is a quarter of the device. For example, a 400 MB device gets a
				// 100 MB log.
				logsz = devLength / 4;
			}
			lbdg.createIBlockDevice(logsz);
			logs = lbdg.getIBlockDevices();
			if (dbversion != 5) {
				dbversion = 5;
			}
	    } else { // mount it later when initLog==true;
		throw new FSException(MSG0072);
	    }
	}

	// Layouts before version 4 have one log extent. It is split into s_log_extents pieces, opened
	// once, then reopened as a linear log that is initialised from scratch, and the version is
	// raised to 5.
	if (dbversion < 4) { // older layout: split the first log extent
			String firstLog = lbdg.getFirstExtent();
			logs = lbdg.splitExtent(firstLog, s_log_extents);
			log = new FSDLog(this, logs, initLog, getLogLevel());

			log.close();
			initLog = true; // force it to initialize
			lbdg = createBDG(this,logGroup,dbName+"log", false, fsdProp);
			logs = lbdg.getIBlockDevices();
			dbversion = 5;

			log = new FSDLinearLog(this, logs, true, getLogLevel());
	} else {
			log = new FSDLinearLog(this, logs, initLog, getLogLevel());
			if (dbversion == 4) {
				dbversion = 5;
				log = new FSDLinearLog(this, logs, initLog, getLogLevel());
			}
	}

	// see if the user is trying to specify a new log size.  If so, delete and recreate.
	if (logsz != 0 && logsz != log.getLogSpace()) {
		log.close();
		lbdg.deleteExtents();
		lbdg = createBDG(this,logGroup,dbName+"log", false, fsdProp);
		lbdg.createIBlockDevice(logsz);
		logs = lbdg.getIBlockDevices();
		log = new FSDLinearLog(this, logs, initLog, getLogLevel());
	}

		// The superblock's extent count must match the extent files found. Otherwise offsets past
		// the first extent would point at the wrong device.
		if (dataExtents != bdg.getIBlockDevices().length) {
			throw new FSException("BAF.0000.0008", // Wrong # of Data Extents:{2} != {3}
					new String[]{""+dataExtents, ""+bdg.getIBlockDevices().length},
					"Wrong number of Data Extents:{2} != {3}");
		}

	// Entry 1 is always the root directory; FEE and FNE come from the superblock heads.
	RDE = getEntry(root_dir_entry).getForeignRef();
	FEE = getEntry(firstEmptyEntry);
	FNE = getEntry(firstNullEntry);

	// see if a max-number of data-extents was specified.
	short propDataMaxExtents= -1;
	short propIndexMaxExtents= -1;
	if (fsdProp != null) {
                // Make sure the property value for dataMaxExtents is a short
                try {
	      propDataMaxExtents = Short.parseShort(fsdProp.getProperty("fsdata.dataMaxExtents", "-1"));
                    } catch (NumberFormatException ex) {
                throw new FSException("BAF.0000.0009",
                    new String[]{fsdProp.getProperty("fsdata.dataMaxExtents")},
                    "Invalid dataMaxExtents specified:{2}");
        }
	// make sure property for indexMaxExtents is a short
        try {
          propIndexMaxExtents = Short.parseShort(fsdProp.getProperty("fsdata.indexMaxExtents", "-1"));
        } catch (NumberFormatException ex) {
               throw new FSException("BAF.0000.0010",
                 new String[]{fsdProp.getProperty("fsdata.indexMaxExtents")},
                 "Invalid indexMaxExtents specified:{2}");
         }
}

      // set numbers into the Database instance var.
      // use these rules:
      //  1.  If specified in the fsProps, use them.
      //  2.  If NOT specified in the fsProps, use the
      //      value already set in the db if set,
      //      or else use the default.
      //  3.  If the property was specified, make sure
      //      its value is reasonable.

      if (propDataMaxExtents == -1 && dataMaxExtents == 0) {
    		dataMaxExtents = 16;  // default & not set in DB yet, so use this value
		} else {
    	if(propDataMaxExtents != -1) { // must be positive
    			if (propDataMaxExtents <1 || propDataMaxExtents>32767) {
               throw new FSException("BAF.0000.0011", // Invalid dataMaxExtents:{2} must be between 1 and {3}
                 new String[]{""+propDataMaxExtents, "32767"},
                 "Invalid dataMaxExtents:{2} must be between 1 and {3}");
            }
    				dataMaxExtents = propDataMaxExtents;  // property overrides the stored value
    	}
		}

      if(propIndexMaxExtents == -1 && indexMaxExtents == 0) {
    		indexMaxExtents = 16;
      } else {
    	if(propIndexMaxExtents != -1) {
              if (propIndexMaxExtents <1 || propIndexMaxExtents>32767) {
            throw new FSException("BAF.0000.0012",
            // Invalid indexMaxExtents:{2} must be between 1 and {3}
              new String[]{""+propIndexMaxExtents, "32767"},
              "Invalid indexMaxExtents:{2} must be between 1 and {3}");
           }
    	   indexMaxExtents = propIndexMaxExtents;
    	}
	}

	// see if a threshold value was specified for the data extent
		short propDataThreshold= -1;
		short propIndexThreshold= -1;
	if (fsdProp != null) {
		  // make sure the value in the property for dataThreshold is a short
                  try {
			propDataThreshold= Short.parseShort(fsdProp.getProperty("fsdata.dataThreshold", "-1"));
		  } catch (NumberFormatException ex) {
                              throw new FSException("BAF.0000.0013",
                                 new String[]{fsdProp.getProperty("fsdata.dataThreshold")},
                                 "Invalid dataThreshold specified:{2}");
                  }
                  // make sure the value in the property for indexThreshold is a short
                  try {
                          propIndexThreshold= Short.parseShort(fsdProp.getProperty("fsdata.indexThreshold", "-1"));
                    } catch (NumberFormatException ex) {
                          throw new FSException("BAF.0000.0014",
                                new String[]{fsdProp.getProperty("fsdata.indexThreshold")},
                                "Invalid indexThreshold specified:{2}");
                    }
	}

// Thresholds are percentages of used space and must be within 50 to 99 when given as a property;
// the default is 85.
if(propDataThreshold==-1 && dataThreshold==0) {
                dataThreshold = 85; // neither property nor database value, so use default
    } else {
    	 if(propDataThreshold != -1){
    		 if (propDataThreshold < 50 || propDataThreshold > 99) {
                                      throw new FSException("BAF.0000.0015",
                                        new String[]{""+propDataThreshold},
                                        "Invalid dataThreshold:{2} must be between 50% and 99%");
                                }
    		 dataThreshold = propDataThreshold;
    	  }
    }

if(propIndexThreshold == -1 && indexThreshold == 0) {
                indexThreshold = 85; // neither property nor database value, so use default
} else {
 if(propIndexThreshold != -1) {
 if (propIndexThreshold < 50 || propIndexThreshold > 99) {
                                      throw new FSException("BAF.0000.0016",
                                        new String[]{""+propIndexThreshold},
                                        "Invalid indexThreshold:{2} must be between 50% and 99%");
                                }
 indexThreshold = propIndexThreshold;
}
}

		// see if a treeThreshold value was specified for the object.
        int propTreeThreshold;
        try {
            // A missing or unparsable treeThreshold leaves the stored value. A stored 0 falls back
            // to treeThresholdDflt (Integer.MAX_VALUE).
            propTreeThreshold = Integer.parseInt (fsdProp.getProperty("fsdata.treeThreshold", "-1"));
        }
        catch (final NumberFormatException e) {
            propTreeThreshold = -1;
        }
        if (propTreeThreshold != -1) {
            treeThreshold = propTreeThreshold;
        }
        // otherwise, if the db has no treeThreshold stored, use the default.
        else if (treeThreshold == 0) {
            treeThreshold = treeThresholdDflt;
        }

	// Persists the merged settings so the next mount sees them without properties.
	superWriteFully(); // now write our settings

	// Free-space floor that triggers a new data extent. For example, a threshold of 85 on a 100 MB
	// physical device gives (100-85)*100 MB/100 = 15 MB.
	minimumFree = (100-dataThreshold)*dev.getPhysicalDeviceLength()/100; // precalculate
	// Free-entry floor per index segment. For example, 1000 entries at threshold 85 give 150.
	minimumIndexFree = (100-indexThreshold)*idxEntries/100;

   }

	/**
	 * Zero-change calls re-run the threshold checks so a nearly full store is expanded right after
	 * open. quiesceWorkToDo is cleared before each pass because the work itself can set it again.
	 */
	private void expandIfNecessary() {
		changeFreeBytes(0);
		changeFreeEntries(0);

		while (quiesceWorkToDo) {
			quiesceWorkToDo = false;
			doQuiesceWork();
		}
	}

	// counts the null chain and aborts the process if it disagrees with freeEntries
	void checkFreeChain() {
		int cnt = 0;
                FSDEntry e = getEntry(firstNullEntry);
                while (e != null) {
			cnt++;
			e = e.getNext();
                }
		System.out.println("  nulls="+cnt+"/"+freeEntries);
		if (freeEntries != cnt) {
			Thread.dumpStack();
			System.exit(1);
		}
	}

        void dumpFreeChain() {
                FSDEntry e = getEntry(firstNullEntry);
                while (e != null) {
			System.out.println("  e="+e);
			e = e.getNext();
                }
        }

	/**
	 * Entry 0 of each index segment is a link entry. While it has type 0 and a non-zero block
	 * offset, that offset is the next segment's start. The next link entry is at index
	 * i*idxEntries; for example, with 1000 entries the third segment's link entry is index 2000.
	 */
	private void bootIndexSegments() {
		idxSegOffsets = new long[1];
		idxSegOffsets[0] = metaOffset;
		FSDEntry e = getEntry(next_meta_entry);
		while (e.getType() == 0) {
			long nextOffset = e.getBlockOffset();
			if (nextOffset == 0) {
				break;
			}
			int i = idxSegOffsets.length;
			long[] newArray = new long[i+1];
			System.arraycopy(idxSegOffsets, 0, newArray, 0, i);
			newArray[i] = nextOffset;
			idxSegOffsets = newArray;
			e = getEntry(i*idxEntries);
		}

	}

	void setLogExtents(short extents) throws IOException {
		logExtents = extents;
		superWriteShort();
	}

	void setDataExtents(short extents) throws IOException {
		dataExtents = extents;
		superWriteShort();
	}

	void setInitSize (long size) {
		len = size;
	}

	/**
	 * This routine initializes the requested block device.  It uses construction rather than RAF specific
	 * details to keep that as opaque to it as possible.  It does a series of sequential writes to create
	 * the index entries.
	 */
	void initialize(long logOffset, long metaOffset, long dataOffset, long logLength, int idxEntries) throws IOException, FSException {

	if (logOffset >0 && logOffset < s_super_len) {
		throw new FSException("BAF.0000.0017", new String[]{""+logOffset}, "Log offset:{2} inside Superblock"); // Log offset inside Superblock
	}
	if (logOffset > metaOffset) {
		throw new FSException("BAF.0000.0018",
			new String[]{""+logOffset, ""+metaOffset},
			"Log offset:{2} > Meta offset:{3}"); // Log offset > Meta offset
	}
	if (metaOffset > dataOffset) {
		throw new FSException("BAF.0000.0019",
			new String[]{""+metaOffset, ""+dataOffset},
			"Meta offset{2} > Data offset:{3}"); // Meta offset{2} > Data offset:{3}
	}
	this.metaOffset = metaOffset;
	this.dataOffset = dataOffset;

		bdg = createBDG(this,dbGroup,dbName+"data", false, fsdProp);
        IBlockDevice[] ibd = bdg.getIBlockDevices();

		if (ibd != null) {
			if (ibd.length != 0) {
				throw new FSException("BAF.0000.0020", "Error during create - Data store already exists"); // Error during create - DS already exists"
			}
		}
	// use the data group when no log group is given; only the first group is used
		if (logGroup == null || logGroup.trim().length() == 0) {
			logGroup = dbGroup;
		}
		StringTokenizer st = new StringTokenizer(logGroup, ";");
		logGroup = st.nextToken();
		lbdg = createBDG(this,logGroup,dbName+"log", false, fsdProp);
		IBlockDevice[] logs = lbdg.getIBlockDevices();

		if (logs != null && logs.length != 0) {
			throw new FSException(MSG0073); // Error during create - LS already exists"
		}

        bdg.createIBlockDevice(len);
        dev = new CompositeBlockDevice(bdg.getIBlockDevices());
// 	fill out super block
    	createdTimeStamp = System.currentTimeMillis();

		devLength = dev.getLength();

    	this.idxEntries = idxEntries;
    	// The root directory is counted here; entry 0 is subtracted below.
    	freeEntries = idxEntries - 1; // root directory entry.
    	freeBytes = getTotalBytes();

    	// set the last byte so that the whole device length is allocated.
    	dev.setPosition(devLength-1);
    	// Writing the last byte forces the whole device length to be allocated up front.
    	dev.write(0);

	idxSegOffsets = new long[1];
	idxSegOffsets[0] = metaOffset;

	// Write a single empty entry and Null entries for the rest of the index
	FSDEntry entry0 = new FSDEntry(this, next_meta_entry);
	entry0.writeToIndex();
	freeEntries--;

	// write root directory entry
	FSDEntry entry = new FSDEntry(this, root_dir_entry);
	entry.setType(3); // it's a directory
	entry.incRef();
	entry.setPrev(null);
	entry.setNext(null);
	entry.setDirHashNode(null);
	entry.setFirstDirNode(null);
	entry.setLastDirNode(null);
	entry.getState().change(3);
	entry.writeToIndex();
	entry.decRef();
	entry.incIndex(); // advance to the next index entry
	freeEntries--;

	firstEmptyEntry = entry.getIndex();

	// An entry's length is an int, so free space is split into entries of at most
	// Integer.MAX_VALUE bytes. For example, 10 MB of free space gives count 1 with sz equal to the
	// free bytes.
	int count = Math.max((int)(freeBytes/Integer.MAX_VALUE),1);
	int sz = (int)Math.min(freeBytes, Integer.MAX_VALUE);

	if (count == 1) {
		log("initEmpty", "writing 1 empty entry of " + css(sz) + " bytes");
	} else {
		log("initEmpty", "writing " + count + " empty entries of " + css(sz) + " bytes each");
	}


	// calculate the empty entries and writeToIndex()
	for (int i = 0; i < count; i++) {
	    // The empty entries are consecutive index slots chained to their neighbours, with null at
	    // both ends. sz is widened to long before multiplying to avoid int overflow.
	    entry.setBlockOffset(dataOffset + (i * (long)sz));
	    entry.setBlockLength(sz);
	    entry.setType(1);
	    if (i + 1 < count) {
		entry.setNextIndex(entry.getIndex() + 1);
	    } else {
				entry.setNext(null);
	    }
			if (i > 0) {
		entry.setPrevIndex(entry.getIndex() - 1);
	    } else {
				entry.setPrev(null);
	    }
			entry.getState().change(3);
			entry.writeToIndex();
			entry.incIndex();
	}

	firstNullEntry = entry.getIndex();

	// write all remaining entries as "Free Entries"
	entry.setType(0);
	entry.setBlockLength(0);
	entry.setBlockOffset(0);
	int lastE = getTotalEntries()-1;
	int firstE = entry.getIndex();
	log("initFree", "writing " + css(lastE - count) + " free meta-data entries");
	// Null-chain entries carry a prev index pointing at themselves for the first entry, and a next
	// index pointing at themselves for the last.
	while (entry.getIndex() <= lastE) {
	    int eidx = entry.getIndex();
	    if (eidx == firstE) {
		entry.setPrevIndex(firstE);
	    } else {
		entry.setPrevIndex(eidx - 1);
	    }
	    if (eidx == lastE) {
		entry.setNextIndex(lastE);
	    } else {
		entry.setNextIndex(eidx + 1);
	    }
	    entry.seekIndexEntry();
	    entry.write(dev);
	    entry.incIndex();
	}
	// Marks the reusable template entry as not belonging to any index slot.
	entry.setIndex(-1); // flag as deleted

		superWriteFully();
		dev.syncData();

		mount(true, logLength);
	}

    int getFirstEmptyEntry() {
	return firstEmptyEntry;
    }

    int getFirstNullEntry() {
	return firstNullEntry;
    }

    short getVersion() {
	return s_ver;
    }

    short getDataExtents() {
	return dataExtents;
    }

    short getDataMaxExtents() {
	return dataMaxExtents;
    }

    short getLogExtents() {
	return logExtents;
    }

    short getDataThreshold() {
	return dataThreshold;
    }

    short getIndexThreshold() {
	return indexThreshold;
    }

    short getIndexMaxExtents() {
	return indexMaxExtents;
    }

    int getIdxEntries() {
	return idxEntries;
    }

    int getIdxExtents() {
	return idxSegOffsets.length;
    }

    long getLogOffset() {
	return logOffset;
    }

    long getMetaOffset() {
	return metaOffset;
    }

    long getDataOffset() {
	return dataOffset;
    }

    long getDeviceLength() {
	return devLength;
    }

    /**
     * Each index entry is 23 bytes. For example, with 1000 entries per segment, index 2503 is in
     * segment 2 at idxSegOffsets[2] + 503*23 = +11569. An index beyond the known segments fails on
     * the array access.
     */
    long getIndexPos(int index) {
	int segs = idxSegOffsets.length;
	int seg = index/idxEntries;
	long inseg = index%idxEntries;

	if (seg >= idxSegOffsets.length) {
	    int x = 0; // index beyond the known segments
	}

	long pos = idxSegOffsets[seg] + (inseg * FSDEntry.LENGTH);
	return pos;
    }

	/** open, mount and return FSData.
    * @param prop -- the property bundle for the open or create
    * @param mount -- if true, mount the database
    * @throws IOException
    * @throws FSException
    */
	public static FSData open(Properties prop, boolean mount) throws IOException, FSException {
        String dn = prop.getProperty("fsdata.dbName", "FSD");
        String dg = prop.getProperty("fsdata.dbGroup", ".");
        String lg = prop.getProperty("fsdata.logGroup");
		return open(dn, dg, lg, mount, prop);
    }
	
	/** open, mount and return FSData.
    * @param prop -- the property bundle for the open or create
    * @throws IOException
    * @throws FSException
    */
	public static FSData open(Properties prop) throws IOException, FSException {
        // Mounting is the default; only fsdata.mount other than "1" skips it.
        String temp = prop.getProperty("fsdata.mount", "1");
        boolean mount = temp.equals("1");
		return open(prop, mount);
    }	

	/**
	 * Open, mount and return FSData.
	 * @param name File to open.
	 * @return Filesystem database that has been mounted and is ready for use.
	 * @throws IOException
	 * @throws FSException
	 */
	public static FSData open(String name) throws IOException, FSException {
		return open(name, defaultDbGroup, defaultDbGroup, true, new Properties());
	}

	/**
	 * Open, mount and return FSData.
	 * @param name File to open.
	 * @param logDevs Log device if different from data device.
	 * @return Filesystem database that has been mounted and is ready for use.
	 * @throws IOException
	 * @throws FSException
	 */
	public static FSData open(String name, String logDevs) throws IOException, FSException {
		return open(name, defaultDbGroup, logDevs, true, new Properties());
	}

	/**
	 * DefaultDbGroup open, mount and return FSData.
	 * @param name File to open.
	 * @param logDevs Log device if different from data device.
	 * @param mount If true, mount the file. If false, only create header info.
	 * @return Filesystem database that has been mounted and is ready for use.
	 * @throws IOException
	 * @throws FSException
	 */
	static FSData open(String name, String logDevs, boolean mount) throws IOException, FSException {
		return open(name, defaultDbGroup, logDevs, mount, new Properties());
	}

	/**
	 * DefaultDbGroup open, mount and return FSData.
	 * @param dn Name of Database
	 * @param dg Database Group
	 * @param lg Log Group
	 * @return Filesystem database that has been mounted and is ready for use.
	 * @throws IOException
	 * @throws FSException
	 */
	static FSData open(String dn, String dg, String lg) throws IOException, FSException {
		return open(dn, dg, lg, true, new Properties());
	}

	/**
	 * DefaultDbGroup open, mount and return FSData.
	 * @param dn Name of Database
	 * @param dg Database Group
	 * @param lg Log Group
	 * @param mount If true, mount the file. If false, only create header info.
	 * @return Filesystem database that has been mounted and is ready for use.
	 * @throws IOException
	 * @throws FSException
	 */
	static FSData open(String dn, String dg, String lg, boolean mount) throws IOException, FSException {
		return open(dn, dg, lg, mount, new Properties());
	}


    /**
     * Open, mount and return FSData.
     * @param name File to open.
     * @param dg Data group.
     * @param lg Log group.
     * @param mount If true, mount the file. If false, only create header info.
     * @param prop a Property bundle.
     * @return Filesystem database that has been mounted and is ready for use.
     * @throws IOException
     * @throws FSException
     */
    static FSData open(String name, String dg, String lg, boolean mount, Properties prop) throws IOException, FSException {

		// Validates the properties before anything is opened.
		FSDCheckData.checkLevel1(prop);

	FSData fs = new FSData(name, dg, lg);
		fs.fsdProp = prop;
		if (prop != null) {
			fs.blockDevice =  prop.getProperty("fsdata.blockDevice","RAF");
		}
    	FSDCheckData checkData = new FSDCheckData(fs);
		checkData.setProperties(prop);

		// The properties override the system-property values set by the constructor.
		String txwait = prop.getProperty("fsdata.allowtxnwait");
		fs.allowTXNWait = (txwait != null && txwait.equalsIgnoreCase("true"));

		String mt = prop.getProperty("fsdata.multitxn");
		fs.multiTXN = (mt != null && mt.equalsIgnoreCase("true"));

	try {
		if (mount) {
		    // fsdata.logSize is in megabytes. The default of 0 means that an open without the
		    // property keeps the existing log at its current size.
		    int ls = Integer.parseInt(prop.getProperty("fsdata.logSize", "0"));
			fs.mount(false, ls * s_meg);
		// The flag is read before it is overwritten, so checkLevel2 can see whether the last
		// session closed cleanly. Writing 0 then marks the store as open until close() writes 1.
		fs.superReadClosedFlag(); // open mount & read closedflag
		checkData.checkLevel2();
        fs.expandIfNecessary(); // open and expand
			fs.closedFlag = 0;
			fs.superWriteClosedFlag(); // flush the "opened" flag to the superblock
		}
		return fs;
	} catch (FSException e) {
		if (fs.log != null) {
			fs.log.close();
		}
		fs.closeDev();
		throw e;
	} catch (IOException e) {
		if (fs.log != null) {
			fs.log.close();
		}
		fs.closeDev();
		throw e;
	}
	}

	/**
	 * Create a new database using the given properties.
	 * @param prop Property bundle to drive creation of the dbase.
	 * @return Configured FSData Instance
	 * @throws IOException
	 * @throws FSException
	 */
	public static FSData create(Properties prop) throws IOException, FSException {
		String dn = prop.getProperty("fsdata.dbName", "FSD");
		String dg = prop.getProperty("fsdata.dbGroup", ".");
		String lg = prop.getProperty("fsdata.logGroup");
		int ds = Integer.parseInt(prop.getProperty("fsdata.dbSize", "5"));
		int abs = Integer.parseInt(prop.getProperty("fsdata.avgBlockSize", "400"));
		int ls = Integer.parseInt(prop.getProperty("fsdata.logSize", "0"));
		int ents = Integer.parseInt(prop.getProperty("fsdata.numObjects", "0"));
		int debug = Integer.parseInt(prop.getProperty("debuglevel", "0"));
		if (debug > 9) {
			debug = 6;
		}
		// Each object uses entriesPerObject (3) index entries. For example, 1000 objects reserve
		// 3000 entries.
		ents *= entriesPerObject;
		return create(dn, dg, ds, abs, ents, lg, ls, prop, debug);
	}


	/**
	 * Create new File with minimum
	 * @param name File to create.
	 * @param megs Initial size for filesystem.
	 * @return Filesystem database that has been mounted and is ready for use.
	 * @throws IOException
	 * @throws FSException
	 */
	public static FSData create(String name, int megs) throws IOException, FSException {
		return create(name, defaultDbGroup, megs, 400, 0, null, 0, new Properties(), 4);
	}

    /**
     * Create new File.
     * @param name File to create.
     * @param datagroup Data group for database.
     * @param megs Initial size for filesystem.
     * @param abs Total number of bytes allocated to an average data block.
     * @param ents Total entries to alocate in the index.
     * @param loggroup Log group.
     * @param logsz Size of the log file.
     * @param prop a Property bundle.
     * @param loglevel Storage server log level.
     * @return Filesystem database that has been mounted and is ready for use.
     * @throws IOException
     * @throws FSException
     */
    public static FSData create(String name, String datagroup, int megs, int abs, int ents, String loggroup, int logsz, Properties prop, int loglevel)
    throws IOException, FSException {
        // Creation goes through the admin tool with -q so nothing prompts. Sizes are passed in
        // bytes: megs * 1 048 576.
        new FSDataAdmin(new String[] {
            // -q runs without prompting
            "-q",
            "-c",
            "-abs", Integer.toString(abs),
            "-en", Integer.toString(ents),
            "-ll", Integer.toString(loglevel),
            "-sz", Long.toString(megs * s_meg),
            "-ls", Long.toString(logsz * s_meg),
            "-lg", loggroup,
            "-dg", datagroup,
            name }, prop).run();

        return open(name, datagroup, loggroup, true, prop);
    }

	/**
	 * Delete all DB files for the database.
	 * @param prop Property bundle to drive creation of the dbase.
	 * @throws FSException
	 */
	public static void delete(Properties prop) throws FSException {
		try {
			String dn = prop.getProperty("fsdata.dbName", "FSD");
			String dg = prop.getProperty("fsdata.dbGroup", ".");
			// Unlike open, a missing log group defaults to the data group here.
			String lg = prop.getProperty("fsdata.logGroup", dg);
			BlockDeviceGroup dgrp = createBDG(null,dg,dn+"data", false, prop);
			dgrp.deleteExtents();
			dgrp = createBDG(null,lg,dn+"log", false, prop);
			dgrp.deleteExtents();
		} catch (final IOException e) {
			throw new FSException(e.getMessage());
		} catch (final RuntimeException e) {
			throw e;
		}
	}


	/**
	 * Rename files of the database.
	 * @param prop Property bundle used to drive the files renaming of the dbase.
	 * @param newDbName new database name.
	 * @throws FSException
	 */
	public static void rename(Properties prop, String newDbName) throws FSException {
		try {
            String dn = prop.getProperty("fsdata.dbName", "FSD");
		    String dg = prop.getProperty("fsdata.dbGroup", ".");
            String lg = prop.getProperty("fsdata.logGroup", dg);

			BlockDeviceGroup dgrp = createBDG(null,dg,dn+"data", false, prop);
			dgrp.renameExtents(dn, newDbName);
            dgrp = createBDG(null,lg,dn+"log", false, prop);
			dgrp.renameExtents(dn, newDbName);
		} catch (final IOException e) {
            throw new FSException(e.getMessage());
        } catch (final RuntimeException e) {
		    throw e;
        }
	}


	public static boolean isDataRef(Object obj) {
		return obj instanceof FSDEntry.FSDEntryRef;
	}


    public static void main(String[] args) throws Exception {
        FSDataAdmin.main(args);
    }


	FSException error(String msg) {
		return new FSException(msg);
	}

	FSException error(String msg, String[] parms) {
		return new FSException(msg, parms);
	}

	FSException error(String msg, Exception e) {
		return new FSException(msg,e);
	}

	BasisRuntimeException fatal(String msg) {
		return fatal(new BasisRuntimeException(msg,BUNDLE));
	}

	BasisRuntimeException fatal(String msg, String[] parms) {
		return fatal(new BasisRuntimeException(msg,BUNDLE,parms));
	}

	/**
	 * At debug level 6 or more, this enters an interactive shell on the current thread before
	 * returning. The caller is expected to throw the result.
	 */
	BasisRuntimeException fatal(Exception e) {
	    if (LOG(6)) {
		log("fatality", "----------------------------------------------------");
		log(1, 64, "fatal", Strings.RED("thread: "+Thread.currentThread().getName()));
		log(1, 64, "fatal", Strings.RED(e.getMessage()));
				e.printStackTrace();
		log("fatality", "----------------------------------------------------");
		log("FSDataShell", "interactive debugging session");
		new FSDataShell(this).cmd();
	    }

		BasisRuntimeException ee = null;
		if (e != null) {
			if (e instanceof BasisRuntimeException) {
				ee = (BasisRuntimeException)e;
			} else {
				ee = new BasisRuntimeException("BAF.0001.0035",BUNDLE, e); // fatal, e:
			}
		} else {
			ee = new BasisRuntimeException("BAF.0001.0035",BUNDLE, new String[]{"null"}); // fatal, e:
		}
		return ee;
	}

	public boolean warning(String msg) {
		return warning((Exception)new BasisException(msg,BUNDLE,msg));
	}
	public boolean warning(String msg, String[] parms) {
		return warning((Exception)new BasisException(msg,BUNDLE,parms));
	}
	public boolean warning(String title, String msg) {
		return warning(title,(Exception)new BasisException(msg,BUNDLE,msg));
	}

	public boolean warning(Exception e) {
		return warning("warning", e);
	}

	static int lastWarn = 0;

	public boolean warning(String title, Exception e) {
		String s[] = lineSplit("["+e.getClass().getName()+"] '" + e.getMessage() + "' :: " + decomposeException(e));
		// alternate the highlight colour between consecutive warnings
		for (int i=0;i<s.length;i++) {
				log(title+"("+i+")", (lastWarn==1 ? Strings.YELLOW(s[i]) : Strings.yellow(s[i])));
		}
		// Alternates the highlight between consecutive warnings so adjacent multi-line warnings
		// can be told apart.
		lastWarn = 1-lastWarn;
		return false;
	}


	private void ck_match(String msg, int num1, int num2) throws FSException {
		if (num1 != num2) {
			throw error("BAF.0000.0034", new String[]{msg, ""+num1, ""+num2}); // database corruption 2,3
		}
	}

   /**
    *   Check to see if the information exists to make administrative
    * intention warnings (like -c, -d, -r) easier to make.
    * @param prop Property for the DB in use.
    * @return True if the data groups for the DB are not-empty.
    * @throws FSException
    */
   public static boolean checkDataDevices(Properties prop)  throws FSException{

       boolean exists = false;
       FSDCheckData.checkLevel1(prop);
       String baseName = prop.getProperty("fsdata.dbName", "FSD");
       String groupName = prop.getProperty("fsdata.dbGroup", ".");
       String logGroupName = prop.getProperty("fsdata.logGroup");
       BlockDeviceGroup rbd;
       IBlockDevice[] ibd;
       IBlockDevice[] libd;
       int i;

       rbd = createBDG(null,groupName,baseName+"data", false, prop);
       ibd = rbd.getIBlockDevices();
       // Any data extent present means the store exists. The opened devices are closed again
       // because only existence matters.
       if (ibd.length > 0) {
           for(i=0;i<ibd.length;i++) {
               try {
                   ibd[i].close();
               }
               catch(final IOException ex){
                   throw new FSException("BAF.0000.0021", "Exception during checkDataDevices:", ex);
               }
           }
           return true;
       }

       if (logGroupName == null || logGroupName.trim().length() < 1){
           logGroupName = groupName;
       }
       BlockDeviceGroup lrbd = createBDG(null,logGroupName,baseName+"log", false, prop);
       libd = lrbd.getIBlockDevices();
       if (libd.length > 0) {
           for(i=0;i<libd.length;i++) {
               try {
                   libd[i].close();
               }
               catch(final IOException ex){
                   throw new FSException("BAF.0000.0021", "Exception during checkDataDevices:", ex);
               }
           }
           return true;
       }
       return false;
   }

    private static String p(FSDEntry e) {
	if (e != null) {
	    return "<" + Integer.toString(e.getIndex()) + ">";
	} else {
	    return "<null>";
	}
    }

    void superWriteLogRegionId() throws IOException {
	synchronized (dev) {
	    dev.setPosition(s_tailregion_offset);
	    dev.writeShort(offlineLogRegionId);
	    dev.syncData();
	}
    }

    void superReadLogRegionId() throws IOException {
	synchronized (dev) {
	    dev.setPosition(s_tailregion_offset);
	    offlineLogRegionId = dev.readShort();
	}
    }

    void superWriteClosedFlag() throws IOException {
	synchronized (dev) {
	    dev.setPosition(s_closedflag_offset);
		dev.writeShort(closedFlag);
	    dev.syncData();
	}
    }

    void superReadClosedFlag() throws IOException {
	synchronized (dev) {
		dev.setPosition(s_closedflag_offset);
		closedFlag = dev.readShort();
	}
    }

    /**
     * Reads the magic, version and log region from offset 0. Versions newer than s_ver are
     * rejected; older ones are left for mount to upgrade.
     */
    void superReadShort() throws IOException, FSException{
	synchronized (dev) {
	    dev.setPosition(0);
	    ck_match("Magic mismatch", dev.readInt(), s_magic);
	    dbversion = dev.readShort();
	    if (dbversion > s_ver) {
		throw error("BAF.0000.0034", new String[]{"Version mismatch", ""+dbversion, ""+s_ver});
	    }
	    superLogRead(dev, false);
	}
    }

    /**
     * Must be called with the device positioned at the log region. The field order mirrors
     * superLogWrite.
     */
    void superLogRead(IBlockDevice dev,boolean temp) throws IOException {
	synchronized (dev) {
		if (!temp) {

				firstEmptyEntry = dev.readInt();
				firstNullEntry = dev.readInt();
				freeEntries = dev.readInt();
				freeBytes = dev.readLong();
				dataExtents = dev.readShort();
				logExtents = dev.readShort();
			devLength = dev.readLong();
		} else {
				tempfirstEmptyEntry = dev.readInt();
				tempfirstNullEntry = dev.readInt();
				tempfreeEntries = dev.readInt();
				tempfreeBytes = dev.readLong();
				tempdataExtents = dev.readShort();
				templogExtents = dev.readShort();
			tempdevLength = dev.readLong();
		}
	}

    }

    void superTempClear() throws IOException {
    	tempfirstEmptyEntry = -1;
   		tempfirstNullEntry = -1;
   		tempfreeEntries = -1;
   		tempfreeBytes = -1;
   		tempdataExtents = -1;
   		templogExtents = -1;
   		tempdevLength = -1;
    }

    void saveSuperTemp() throws IOException {
	    	saveTempfirstEmptyEntry = tempfirstEmptyEntry;
	   		saveTempfirstNullEntry = tempfirstNullEntry;
	   		saveTempfreeEntries = tempfreeEntries;
	   		saveTempfreeBytes = tempfreeBytes;
	   		saveTempdataExtents = tempdataExtents;
	   		saveTemplogExtents = templogExtents;
	   		saveTempdevLength = tempdevLength;
    }

    void restoreSuperTemp() throws IOException {
	    	tempfirstEmptyEntry = saveTempfirstEmptyEntry;
	   		tempfirstNullEntry = saveTempfirstNullEntry;
	   		tempfreeEntries = saveTempfreeEntries;
	   		tempfreeBytes = saveTempfreeBytes;
	   		tempdataExtents = saveTempdataExtents;
	   		templogExtents = saveTemplogExtents;
	   		tempdevLength = saveTempdevLength;
    }

    /**
     * Writes at the device's current position. A tempdevLength of 0 or less means nothing was
     * captured, as for a new database, and writes nothing.
     */
    void superTempWriteLog(IBlockDevice dev) throws IOException {
    	
	    if (tempdevLength > 0) {
	    	//If tempdevLength isn't set then its a new database so no need to write out the before images
            synchronized (dev) {
                  	dev.writeInt(tempfirstEmptyEntry);
            	   	dev.writeInt(tempfirstNullEntry);
            	   	dev.writeInt(tempfreeEntries);
            	   	dev.writeLong(tempfreeBytes);
            	   	dev.writeShort(tempdataExtents);
            	   	dev.writeShort(templogExtents);
                   	dev.writeLong(tempdevLength);
            }
	    }
    }

    /**
     * Only applies a captured before-image; otherwise the current values stay.
     */
    void superTempRead() {
    	
        if (tempdevLength > 0) {
        	// If it hasn't been set then just keep the current values 

            firstEmptyEntry = tempfirstEmptyEntry;
            firstNullEntry = tempfirstNullEntry;
            freeEntries = tempfreeEntries;
            freeBytes = tempfreeBytes;
            dataExtents = tempdataExtents;
            logExtents = templogExtents;
            devLength = tempdevLength;
        }
       
    }

    void superReadFully() throws IOException, FSException{
      synchronized (dev) {
      	superReadShort();

      	idxEntries = dev.readInt();
      	metaOffset = dev.readLong();
      	dataOffset = dev.readLong();
      	createdTimeStamp = dev.readLong();
      	dataThreshold = dev.readShort();
      	dataMaxExtents = dev.readShort();

      	indexThreshold = dev.readShort();
      	indexMaxExtents = dev.readShort();
		treeThreshold = dev.readInt();
      }
    }

    /**
     * Rewrites only the header and the 32-byte log region, leaving the rest of the superblock
     * untouched.
     */
    void superWriteShort() throws IOException{
	synchronized (dev) {
	    dev.setPosition(0);
	    dev.writeInt(s_magic);
	    dev.writeShort(s_ver);
	    superLogWrite(dev);
	}

    }

    void superLogWrite(IBlockDevice dev) throws IOException {
	synchronized (dev) {
	    dev.writeInt(firstEmptyEntry);
	    dev.writeInt(firstNullEntry);
	    dev.writeInt(freeEntries);
	    dev.writeLong(freeBytes);
	    dev.writeShort(dataExtents);
	    dev.writeShort(logExtents);
	    dev.writeLong(devLength);
	}
    }

    /**
     * Field order here must match superReadFully exactly.
     */
    void superWriteFully() throws IOException {
	synchronized (dev) {
	    superWriteShort();
	    dev.writeInt(idxEntries);
	    dev.writeLong(metaOffset);
	    dev.writeLong(dataOffset);
	    dev.writeLong(createdTimeStamp);
	    dev.writeShort(dataThreshold);
	    dev.writeShort(dataMaxExtents);
	    dev.writeShort(indexThreshold);
	    dev.writeShort(indexMaxExtents);
		dev.writeInt(treeThreshold);
	}
    }

    // ************************ FSDEntry management ********************************************

    FSDEntry findEntry(int index) {
	FSDEntry e = null;
	if (ehash != null) {
	    e = ehash.find(index);
	}
	return e;
    }

    /**
     * Loading failures are swallowed and give null, so callers must handle a missing entry.
     */
    FSDEntry getEntry(int index) {
	FSDEntry e = null;
	try {
	if (ehash != null) {
	    e = ehash.get(index);
	}
	} catch (final Exception ee) {}
	return e;
    }


    void releaseEntry(FSDEntry ent) {
	if (ehash != null) {
	    ehash.notify(ent);
	}
    }

    /** Increments the reference count of the given entry. */
    FSDEntry link(FSDEntry e) {
        synchronized (lnkLock) {
            e.incRef();
	}
        return e;
    }

    /**
     * Unlinks under lnkLock so reference counts and chains change together. Only when the whole
     * chain could be released are the collected entries decremented. Those reaching zero are
     * returned by type: data blocks (2) go to the empty chain, and directory, key/value and hash
     * entries (3, 4, 5) go to the null chain.
     */
    boolean unlink(FSDEntry e) {
	synchronized (lnkLock) {
	    Vector v = new Vector();
	    if (unlink(e, v, 1)) {
		Enumeration el = v.elements();
		while (el.hasMoreElements()) {
		    FSDEntry de = (FSDEntry)el.nextElement();
		    de.decRef();
		    if (de.getRefs() == 0) { // dropping down
			switch (de.getType()) {
			    case 2:
				returnEmpty(de);
			    break;
			    case 3:
			    case 4:
			    case 5:
				returnNullEntry(de);
			    break;
			    default:
				throw fatal("BAF.0001.0038", new String[]{""+de}); // type for de = be unlink
			}
		    }
		}
		return true;
	    } else { // couldnt release the whole chain.
		return false;
	    }
	}
    }


    /**
     * Here's where we unlink an element.  If we were successful, then we will return
     * successfully and the vector will be loaded with the object that we completely
     * unlinked.
     */
    private boolean unlink(FSDEntry e, Vector dlist, int maxC) {
	if (e != null) {
	    if (e.canUnlink(maxC)) {
		dlist.addElement(e);
		boolean canUnlink = true;
		if (e.getRefs() == 1) {
		    switch (e.getType()) {
			    // release the key and the data
			case 4:
		    		synchronized(e) {
					canUnlink = unlink(e.getKey(), dlist, 0);
					if (canUnlink) {
						canUnlink = unlink(e.getData(), dlist, 0);
					}
				}
			    break;
			// unlink hash index node of a directory!
			case 3:
			    synchronized(e) {
	    			e.setDirHashNode(null);
				FSDEntry e1 = e.getFirstDirNode();
				while (canUnlink && e1 != null) {
				    FSDEntry e2 = e1.getHashNode();
				    if (e2 != null) {
				    e1.setHashNode(null);
				    unlink(e2, dlist, 0);
					}
					// now remove the directory node
					canUnlink = unlink(e1, dlist, 0);
					e1 = e1.getNext();
				}
			    }
			    break;
			    case 5:
			    break;
			    case 2:
				unlink(e.getNext(), dlist, 0);
			    break;
			    default:
				throw fatal("BAF.0001.0039", new String[]{e.toString()});
		    }
		}
		return canUnlink;
	    } else { // cannot unlink
		return false;
	    }
	}
	return false;
    }


    /**
     * Takes the head of the null chain. The last null entry is never handed out, so the chain is
     * never empty and FNE is never null.
     */
    FSDEntry getNullEntry() throws FSException{
	FSDEntry entry;
	synchronized (nullLock) {
	    entry = FNE;
	    FSDEntry next = entry.getNext();
	    if (next == null) {
		throw error("BAF.0000.0026", new String[]{FNE.toString(), txnstate()}); // out of null entries
	    }

	    next.setPrev(null);
	    setFirstNull(next);
	    // The returned entry is reset with one reference and prev/next pointing at its own index.
	    entry.setAll(0, 1, 0, entry.getIndex(), entry.getIndex(), 0, 0, true);
	    changeFreeEntries( -1);
	}
	return entry;
    }

    /**
     * Pushes onto the head of the null chain. The entry is cleared first so a stale offset or
     * length cannot be mistaken for data space.
     */
    void returnNullEntry(FSDEntry entry) {
	entry.setType(0);
	entry.setPrev(null);
	entry.setBlockLength(0);
	entry.setBlockOffset(0L);
	synchronized (nullLock) {
	    entry.setNext(FNE);
	    FNE.setPrev(entry);
	    setFirstNull(entry);
	    changeFreeEntries(1);
	}
    }

    /**
     * Returns a used block to the empty chain, keeping the chain ordered by offset and
     * merging it with adjacent empty blocks.
     */
    private void returnEmpty(FSDEntry empty) {
	// The current first empty entry cannot be returned, since it is still on the empty chain.
	if (empty == FEE) {
	    throw fatal("BAF.0001.0040"); // fatal not-empty
	}
	empty.enforceType(2);

	empty.setPrev(null);
	empty.setNext(null);
	synchronized (emptyLock) {
	    // Free bytes are credited before merging, because merging only moves lengths between
	    // entries.
	    changeFreeBytes(empty.getBlockLength());
	    empty.setType(1); // no length checking
	    // search from beginning for insertion point.
	    FSDEntry prev = null;
	    FSDEntry next = null;
	    FSDEntry ptr = FEE;
	    // Finds neighbours by offset so the chain stays sorted ascending. For example, with
	    // empties at 100 and 500, a block at 300 gets prev=100 and next=500.
	    if (empty.getBlockOffset() > ptr.getBlockOffset()) {
		do {
		    next = ptr.getNext();
		    prev = ptr;
		    ptr = next;
		} while (ptr != null && empty.getBlockOffset() > ptr.getBlockOffset());
	    } else {
		next = ptr;
	    }
	    // at this point, next is the next entry, prev is the previous entry.

	    // merge with available empty entries (and if so, release them)
	    FSDEntry tmp;
	    // Merges backward into earlier adjacent blocks, then forward with later ones. Each
	    // absorbed entry goes back to the null chain. Afterwards prev and next are the surviving
	    // neighbours, or null.
	    while ((tmp = mergeEmptyBlocks(prev, empty, false)) != null && tmp != prev) {
		prev = tmp;
	    }
	    prev = tmp;
	    while ((tmp = mergeEmptyBlocks(empty, next, true)) != null && tmp != next) {
		next = tmp;
	    }
	    next = tmp;

	    // now, chain back in those that are left
	    if (prev != null) {
		empty.setPrev(prev);
		prev.setNext(empty);
	    } else {
		setFirstEmpty(empty);
	    }
	    if (next != null) {
		empty.setNext(next);
		next.setPrev(empty);
	    }
	}
    }

    private void validateEmptyChain() {
	FSDEntry ptr = FEE;
	long free = 0;
	while (ptr != null) {
	    System.out.println("validate:"+ptr);
	    free += ptr.getBlockLength();
	    ptr = ptr.getNext();
	}
	if (free != freeBytes) {
			Thread.dumpStack();
	    throw fatal("BAF.0001.0041", new String[]{""+free, ""+freeBytes}); // Bad empty
	}
    }

    /**
     * A null argument returns null and ends the caller's loop. Otherwise it returns the new
     * neighbour after a merge, or the unchanged neighbour when no merge happened. A merge happens
     * only when the blocks touch and the total still fits an int length. For example, [100,+50]
     * and [150,+20] become [100,+70].
     */
    private FSDEntry mergeEmptyBlocks(FSDEntry e1, FSDEntry e2, boolean fwd) {
	if (e1 == null || e2 == null) {
	    // return null so that the callers' merge loops terminate
	    return null;
	}

	// The chain must be sorted by offset; a reversal means corruption.
	if (e1.getBlockOffset() > e2.getBlockOffset()) {
	    throw fatal("BAF.0001.0042", new String[]{e1.toString(), e2.toString()}); // prev offset>next offset
	}

	// if they're adjacent, and they're not larger than an integral extent, merge them
	if (e1.getBlockOffset() + e1.getBlockLength() == e2.getBlockOffset()
	    && (long)e1.getBlockLength()+e2.getBlockLength() <= Integer.MAX_VALUE) {
	    // merge the next entry into e1 going forward
	    if (fwd) {
		FSDEntry next = e2.getNext();
		e1.setNext(next);
		if (next != null) {
		    next.setPrev(e1);
		}
		e1.setBlockLength(e1.getBlockLength()+e2.getBlockLength());
		returnNullEntry(e2);
		return next;
	    } else { // merge the previous entry into e2 going backward
		FSDEntry prev = e1.getPrev();
		e2.setPrev(prev);
		if ( prev != null) {
		    prev.setNext(e2);
		}
		e2.setBlockLength(e1.getBlockLength()+e2.getBlockLength());
		e2.setBlockOffset(e1.getBlockOffset());
		returnNullEntry(e1);
		return prev;
	    }
	} else {
	    return fwd?e2:e1;
	}
    }


    /** Writes the given bytes into a chain of data blocks and returns the first
     * block of the chain.
     */
    FSDEntry createDataChain(byte[] b) throws FSException {
	FSDEntry first = null;
	FSDEntry ptr = null;
	FSDEntry prev = null;
    int blklen;
	int offset = 0;


    // Only checks the total free bytes. Individual blocks may still come back shorter than asked,
    // so the loop writes whatever length each allocation returns.
    if (freeBytes < b.length) {
    	throw error("BAF.0000.0027",
			new String[]{""+freeBytes, ""+b.length});
	}

	int remain = b.length;

	while (remain > 0) {
	    // Each block is at most 64 KB. For example, 150 000 bytes become blocks of 65 536, 65 536
	    // and 18 928 when space allows.
	    ptr = allocDataBlock(Math.min(remain, max_block_len));
	    blklen = ptr.getBlockLength();
	    ptr.setPrev(prev);
	    if (prev != null) {
		prev.setNext(ptr);
	    } else { // become the first
		first = ptr;
	    }
	    try {
		ptr.data().writeData(0, b, offset, blklen);
		remain -= blklen;
		offset += blklen;
		prev = ptr; // store the last previous one
	    } catch (IOException e) {
			throw error("BAF.0000.0028");
	    }
	}
	return first;
    }

    /**
     * Allocate a chunk of storage without filling it :)
     */
    private FSDEntry allocDataBlock(int size) throws FSException {
	return allocDataBlock(size, max_empty_seek);
    }

    /**
     * First fit over at most maxSeek blocks that are too small, remembering the largest one seen.
     * If the end of the chain is reached, the largest is used and the request shrinks to its
     * length. A larger block is split: the front part moves to a new null entry and the remainder
     * stays on the empty chain. An exact fit is taken off the chain, but never when it is the only
     * empty block.
     */
    private FSDEntry allocDataBlock(int size, int maxSeek) throws FSException {
	FSDEntry entry;
	synchronized (emptyLock) {
	    FSDEntry prev = null;
	    FSDEntry next = null;
	    FSDEntry empty = FEE;
	    FSDEntry largest = null;
	    FSDEntry entry1 = empty;

	    empty.enforceType(1);
	    int count = 0;

	    // The walk can also stop on the seek limit with empty still pointing at a block shorter
	    // than size. In that case the block's full length is taken, which is shorter than asked.
	    while (empty != null && empty.getBlockLength() < size && count++ < maxSeek) {
		next = empty.getNext();
		if (largest == null || empty.getBlockLength() > largest.getBlockLength()) {
		    largest = empty;
		}
		if (next != null) {
		    empty = next;
		} else {
		    empty = null;
		}
	    }

	    if (empty == null) {
		// we are probably not going to be able to service this anyway.
		if (largest == null) {
		    throw error("BAF.0000.0029"); // Database full!
		} else {
		    // well, we'll at least try
		    empty = largest;
		    size = empty.getBlockLength();
		}
	    }

	    // at this point, we have a block - if necessary we need to split it.
	    if (empty.getBlockLength() > size) {
		FSDEntry nblock = getNullEntry(); // next available block
		nblock.setBlockLength(size);
		nblock.setPrev(null);
		nblock.setNext(null);
		nblock.setBlockOffset(empty.getBlockOffset());

		// For example, taking 400 bytes from [1000,+5000] returns [1000,+400] and leaves
		// [1400,+4600] in place.
		empty.setBlockOffset(empty.getBlockOffset()+size);
		empty.setBlockLength(empty.getBlockLength()-size);

		entry = nblock;
	    } else {

		// If the removed block was the chain head, the head moves to its neighbour.
		boolean reset = empty == FEE;
		prev = empty.getPrev();
		next = empty.getNext();

		if (next == null && prev == null) {
		    throw error("BAF.0000.0030");
		}

		// repoint both sides - even if they're not there
		if (prev != null) {
		    if (reset) {
			setFirstEmpty(prev);
			reset = false;
		    }
		    prev.setNext(next);
		}

		if (next != null) {
		    if (reset) {
			setFirstEmpty(next);
		    }
		    next.setPrev(prev);
		}
		empty.setNext(null);
		empty.setPrev(null);

		empty.incRef();
		entry = empty;
	    }

	    entry.setType(2);
	    // A freshly allocated data block starts with a clean data state.
	    entry.data().state.set(0);

	    changeFreeBytes(-entry.getBlockLength());
	}
	return entry;
    }

    /**
     * The head must be a type 0 (null) entry; null is fatal.
     */
    private void setFirstNull(FSDEntry fne) {
	if (fne == null) {
	    throw fatal("BAF.0001.0043"); // setFirstNull(null)
	}
	fne.enforceType(0);
	FNE = fne;
	firstNullEntry = fne.getIndex();
    }

    private void setFirstEmpty(FSDEntry fee) {
	if (fee == null) {
	    throw fatal("BAF.0001.0044"); // setFirstEmpty(null)
	}
	fee.enforceType(1);
	FEE = fee;
	firstEmptyEntry = fee.getIndex();
    }

	/**
	 * Free-space changes inside quiesce work do not request another data extent, so an extent
	 * being added cannot trigger another.
	 */
	private void changeFreeBytes(long diff) {
	freeBytes += diff;
        if (!inQuiesceProcessing && freeBytes < minimumFree) {
            dataExtentRequired = true;
            quiesceWorkToDo = true;
	}
	}

	/**
	 * Index growth is requested only while more segments are allowed.
	 */
	private void changeFreeEntries(long diff) {
	freeEntries += diff;
	//      check that index is nearly full and whether it can be expanded
	if (freeEntries < minimumIndexFree && idxSegOffsets.length < indexMaxExtents) {
            indexExtentRequired = true;
            quiesceWorkToDo = true;
	}
    }


    /**
     * Creates a hash index for the given directory entry.
     * at the time of directory converting to hash tree.
     * @exception FSException
     * @param dirRoot Element that is the head of the hash list
     */
    void createHashIndex(FSDEntry dirRoot) throws FSException, IOException {
	// Builds a balanced tree over all directory nodes of a directory (type 3 only). One hash node
	// is created per directory node, sorted by hash value, and the middle becomes the top.
	int ix, nodes;
	boolean debug = false;
	if (dirRoot.getType() != 3) {
	    return;
	}
	// calculate the number of directory nodes.
	ix = 0;
	nodes = 0;

	FSDEntry dirNode;
	for (dirNode = dirRoot.getFirstDirNode(); dirNode != null; dirNode = dirNode.getNext()) {
	    nodes++;
	}

	if (nodes > 0) {
	// allocate a hash list for the directory nodes.
	    FSDEntry hashNodes[];
	    hashNodes = new FSDEntry[nodes];

	    // create and save hash nodes of the directory nodes in the hashNodes array.
	    for (dirNode = dirRoot.getFirstDirNode(); dirNode != null; dirNode = dirNode.getNext()) {
		hashNodes[ix] = newHashNode(dirNode);
		ix++;
	    }

	    // sort the hash nodes for building the binary tree.
	    Arrays.sort(hashNodes, FSDEntry.sortByHashValue);

	    // create a dynamic binary tree for the directory nodes and return
	    // the index into hashNodes array of the hash top node
	    ix = organizeBinTree(hashNodes, 0, hashNodes.length);

	    // point the dirRoot hash top node reference to the hash top node of the tree
	    dirRoot.setDirHashNode(hashNodes[ix]);

	    if (debug) {
		System.out.println("FSData: hash index created,dr=" + dirRoot.getIndex());
		dumpHashTree(dirRoot.getDirHashNode());
	    }
	}
    }

    /**
     * Creates a new hash node for the given directory node
     * @exception FSException
     * @param dirNode the directory node to create the hash node for
     */
    FSDEntry newHashNode(FSDEntry dirNode) throws FSException, IOException {
	FSDEntry hashNode, keyNode;
	String keyString;

	try {
	    // create a new hash node.
	    hashNode = getNullEntry();

	    // initialize the hash node fields.
	    hashNode.setType(5);
	    hashNode.setParentHashNode(null);
	    hashNode.setHashDirNode(dirNode);

	    // point the directory node to the hash node.
	    dirNode.setDirHashNode(hashNode);

	    // A node without a key hashes as the empty string.
	    keyNode = dirNode.getKey();
	    if(keyNode != null){
		keyString = (String)keyNode.readAllData();
	    }
	    else{
		keyString = "";
	    }

	    // create and store the hashvalue of the hash node base on the key string.
	    hashNode.setHashValue(getTreeKey(keyString));

	    // return the hash node.
	    return hashNode;
	} catch (final FSDataCoderException e) {
	    throw new FSException("BAF.0000.0022", "Exception during newHashCode:", e);
	}
    }



    /**
     * The int multiply wraps, so any int result is possible; it scatters nearby hashCode values.
     */
    private int getTreeKey(Object key) {
	// should be in range 0x80000000 to 0x7fffffff
	int h = key.hashCode();

	//spread out the bits
	h *= 1918469687;
	return h;
    }

    /**
     * Structure the hashNodes array into a binary tree sequence.
     * The nearly equally left and right subtrees is determined by
     * the hashvalue of the top node of the subtree.
     * @param array     -- an array of directory nodes that need to be structure in the binary sequence
     * @param offset    -- the first index position in the array to start processing
     * @param length    -- the length in the array to process for each invoke of this method
     */
    private int organizeBinTree(FSDEntry[] array, int offset, int length) {
	// recursively builds a binary sequence subtree
	// with a nearly balanced subtree on the left and right branches.

	int relTop;	/* the index of the top node of the subtree associated with elements 0 to length-1 */
	int absTop;	/* the index of the top node of the subtree into the hashNodes array */
	int lenLeft;	/* the length in hashNodes array to process for the left subtree */
	int lenRight;	/* the length in hashNodes array to process for the right subtree */
	int i;

	// Determine the top node of the current subtree in relation to the avaiable length of the subtree
	// subtree elements -- 0 to length-1 . relTop will be the index at the center of the subtree
	// in relation to the starting position -- 0.
	relTop = length / 2;

	// In order to keep the hash nodes that have the same value grouped together, we must protect
	// the hash node pointer structure.
	// We determine if the node with the same value has been processed only if its is to the left
	// of the current top node.  Since the sort of the array is in sequential, the previous
	// neighbour node must have processed if it exists.
	while (relTop > 0 && array[relTop + offset].getHashValue() == array[relTop + offset - 1].getHashValue()) {
	    relTop--;
	}

	// calculate the absolute top position in the avariable array -- hashNodes.
	absTop = relTop + offset;

	// caiculate the length of the left subtree.
	lenLeft = relTop;
	if (lenLeft > 0) {
	// if the length of the left subtree is greater than 0, the route the subtree
	// by callig this method again to build it and save the top tree node to the
	// current top node left pointer field in the hashNodes array.
	// Then, save the top node of the subtree to the parentHashNode field in
	// the same array element

	    i = organizeBinTree(array, offset, lenLeft);
	    array[absTop].setLeftHashNode(array[i]);
	    array[i].setParentHashNode(array[absTop]);
	} else {
	// If the left subtree length equals 0, point to the left to itself and
	// end of routing the left subtree.

	    array[absTop].setLeftHashNode(array[absTop]);
	}

	// caiculate the length of the right subtree.
	lenRight = length - relTop - 1;
	if (lenRight > 0) {
	// if the length of the right subtree is greater than 0, the route the subtree
	// by callig this method again to buld it then save the top tree node to the
	// current top node right pointer field in the hashNodes array.
	// Then, save the top node of the subtree to the parentHashNode field in the
	// same array element
	    i = organizeBinTree(array, absTop + 1, lenRight);
	    array[absTop].setRightHashNode(array[i]);
	    array[i].setParentHashNode(array[absTop]);
	} else {
	// If the right subtree length equals 0, point to the right to itself and
	// end of routing the right subtree.
	    array[absTop].setRightHashNode(array[absTop]);
	}

	// Returns the the top of the hashNodes array.
	return absTop;
    }


    /**
     * Adds a hash node that is created from the new directory node to the dynamic binary tree.
     * @exception FSException
     * @param dirRoot Element that is the head of the hash list
     * @param dirNode The new directory node that needs to be added to the dynamic binary tree
     */
    void addHashNode(FSDEntry dirRoot, FSDEntry dirNode) throws FSException, IOException {

	FSDEntry hashNode, hashTop, node1, node2, node3, dirNode1;
	boolean debug = false;

	int side = 0;

	hashTop = dirRoot.getDirHashNode();
	// If the hash top node is null then exit the method.
	if (hashTop == null) return;

	// Create a new hash node for the directory node.
	hashNode = newHashNode(dirNode);
	int hashValue = hashNode.getHashValue();
	int before; int after;
	before = after = 0;

	if (debug) {
	    before = countHashTree(hashTop);
	}

	node1 = null;
	node2 = hashTop;
	while(node2 != null) {
	    int i = node2.getHashValue();
	    // start at the top node, see if hash value of the hash node being added is less than or
	    // greater than the hash value of the top node(node2).
	    if(hashValue < i)
		side = -1;
	    else if(hashValue > i)
		side = 1;
	    else
		side = 0;

	    if (side == 0) break;

	    node1 = node2;
	    if (side < 0)
		//if hash value is less than the top node, go to the left subnode of the top node.
		node2 = node2.getLeftHashNode();
	    else
		//if hash value is greater than the top node, go to the right subnode of the top node.
		node2 = node2.getRightHashNode();
	    // keep transversing down the binary tree until
	    // we find a leaf(parent) node or the same hash value node.
	}

	// If we find a parent(leaf) node, add the hash node to the parent node.
	// otherwise, match the directory node with the dirNode param.

	if (node2 == null) {
	    // This is a leaf(parent) node.
	    // Therefore, add the hash node as a child node depending on its
	    // being larger or smaller than the parent node.

	    // set the pointer in its parent node again the hash node.
	    if(side < 0)
		// hash value is less than the parent node, set the left subnode to the hash node.
		node1.setLeftHashNode(hashNode);
	    else
		// hash value is greater than the parent node, set the right subnode to the hash node.
		node1.setRightHashNode(hashNode);

	    // save the parent link(node1) into the hash node.
	    hashNode.setParentHashNode(node1);
	} else {
	    // they have the same key value.
	    // work out whether the inserted node should be before or after the matched node
	    // in the directory chain, and insert it.

	    // traverse from the new directory node back to the previous up to either
	    // the root directory node or matching hash node.
	    dirNode1 = dirNode;
	    // Walks back along the directory chain to the nearest earlier node with the same hash
	    // value. Every earlier directory node must already have a hash node.
	    do {
		dirNode1 = dirNode1.getPrev();
	    } while (dirNode1 != null &&
		     dirNode1.getDirHashNode().getHashValue() != hashValue);

	    if(dirNode1 != null){
		// 1st previous node with the same hash value is found.
		// This means that the neighbour hash node is to the left of the new hash node
		// going the directory nodes from left to right.
		// Therefore, insert the new hash node between the neighbour hash node and
		// its right subnode or automatically as its right subnode.

		node1 = dirNode1.getHashNode();
		node2 = node1.getRightHashNode();
		node1.setRightHashNode(hashNode);
		hashNode.setParentHashNode(node1);
		hashNode.setRightHashNode(node2);
		if (node2 != null) { // if right node is not null, reset its parent reference
		    node2.setParentHashNode(hashNode);
		}
	    } else {
		// the previous hash node with the same hash value is not found.
		// This means that the neighbour hash node is to the right of the new hash node
		// going the directory nodes from left to right.
		// Therefore, insert the neighbour hash node and all its subnodes as its left subnode,
		// then insert the new hash node to the parent of its neighbour in the proper position.

		node1 = node2.getParentHashNode();
		node3 = node2.getLeftHashNode();
		if (node1 == null) {
		    // The neighbour hash node is already the top node.
		    // Make the new hash node the new top node.
		    dirRoot.setDirHashNode(hashNode);
		} else {
		    // point the parent of the neighbour hash node to the new hash node.
		    int i = node1.getHashValue();
		    if(hashValue < i)
			node1.setLeftHashNode(hashNode);
		    else
			node1.setRightHashNode(hashNode);
		    hashNode.setParentHashNode(node1);
		}

		// the neighbour node becomes the right subtree of the new hash node,
		// and its left subtree moves to the new hash node.
		hashNode.setRightHashNode(node2);
		node2.setParentHashNode(hashNode);
		hashNode.setLeftHashNode(node3);
		if(node3 != null){
		    node3.setParentHashNode(hashNode);
		}
		node2.setLeftHashNode(null);
	    }
	}

	if (debug) {
	    System.out.println("FSData: hash node added v=" + hashNode.getHashValue() + ",dr=" + dirRoot.getIndex() + ",dn=" + hashNode.getInt4());
		    dumpHashTree(dirRoot.getDirHashNode());
	    after = countHashTree(dirRoot.getDirHashNode());
	    if (after != before + 1) {
		System.out.println("FSData: hash node added v=" + hashNode.getHashValue() + ",dr=" + dirRoot.getIndex() + ",dn=" + hashNode.getInt4());
		dumpHashTree(dirRoot.getDirHashNode());
		System.out.println("   b="+before+",a="+after);
		System.exit(1);
	    }
	}
    }


    /**
     * Removes a hash node from the dynamic binary tree.
     * @param dirRoot Element that is the head of the hash list
     * @param dirNode A directory node that is going to be removed from the dynamic binary tree
     */
    void removeHashNode(FSDEntry dirRoot, FSDEntry dirNode) {
	FSDEntry hashNode, parentNode, lChildNode, rChildNode, node1, node2, node3;
	int childCount;
	boolean debug = false;

	// Retrieve the hash node from the directory node being removed.
	hashNode = dirNode.getHashNode();
	// If the hash node of the directory node does not exist, then exit.
	if (hashNode == null) return;
	int before; int after;
	before = after = 0;
	childCount = 0;

	if (debug) {
	    System.out.println("FSData: removeHashNode, v=" + hashNode.getHashValue() + " hn="+hashNode.getIndex());
	    before = countHashTree(dirRoot.getDirHashNode());
	}

	// Extract the hash node from the tree and restructure the tree if needed.
	parentNode = hashNode.getParentHashNode();
	lChildNode = hashNode.getLeftHashNode();
	rChildNode = hashNode.getRightHashNode();

	if (lChildNode != null) {
	    childCount++;
	}
	if (rChildNode != null) {
	    childCount++;
	}

	switch(childCount) {
	case 0:
	    // If the hash node is a leaf node, directly assign to the parent
	    // a null pointer to the hash node.

	    if (parentNode == null) {
		// the hash node was the only node of the tree
		dirRoot.setDirHashNode(null);
	    } else {
		// assign a null pointer to the parent node.
		if (parentNode.getLeftHashNode() == hashNode)
		    parentNode.setLeftHashNode(null);
		else
		    parentNode.setRightHashNode(null);
	    }
	    break;
	case 1:
	    // If the hash node is a branch node with only one child node.
	    // directly connect the only one child node to the parent of the branch node.

	    node1 = (lChildNode != null) ? lChildNode : rChildNode;

	    if (parentNode != null) {
		// assign the subnode to the parent.
		if (parentNode.getLeftHashNode() == hashNode)
		    parentNode.setLeftHashNode(node1);
		else
		    parentNode.setRightHashNode(node1);
	    } else {
		// the only child becomes the new hash top node.
		dirRoot.setDirHashNode(node1);
	    }

	    // save the parent link(parentNode) into the only child node.
	    node1.setParentHashNode(parentNode);
	    break;
	case 2:
	    // If the hash node is a branch node with both left and right subnodes.
	    // To maintain the original order of the remaining directory nodes,
	    // replace the branch node with the leftmost hash node of its right subtree.

	    // obtain the right subnode of the branch node.
	    node1 = hashNode.getRightHashNode();
	    for(;;){
		// Start to traverse down the left path in the right subtree.
		node2 = node1.getLeftHashNode();

		if (node2 == null) {

		// Found the leftmost hash node in the right subtree.
		// Remove the node and update the pointers in the original spots of this node.
		// These pointers include the parent pointer field and the right sub node pointer field.
			node2 = node1.getParentHashNode();
			node3 = node1.getRightHashNode();

			if (parentNode != null) {
			    // The branch node is not the top node of the tree.
			    // Move the leftmost node of its right subtree to the branch node position
			    // and set the downward link from the parent node.
			    if (parentNode.getLeftHashNode() == hashNode)
			    parentNode.setLeftHashNode(node1);
			    else
			    parentNode.setRightHashNode(node1);

			    // set the upward parent pointer from its new node.
			    node1.setParentHashNode(parentNode);

			    // set the left subnode(lChildNode) of the original branch node to its new
			    // leftmost hash node from its right subtree.
			    node1.setLeftHashNode(lChildNode);

			    // point the left subnode(lChildNode) to this node from its new parent node.
			    lChildNode.setParentHashNode(node1);
			} else {
			    // The branch node is the top node of the tree.
			    // Move the leftmost node of its right subtree to the branch node
			    // position and assign it to the hash top node.
			    dirRoot.setDirHashNode(node1);

			    // the top node has no parent.
			    node1.setParentHashNode(null);

			    // set the left subnode(lChildNode) of the original branch node to its new
			    // leftmost hash node from its right subtree.
			    node1.setLeftHashNode(lChildNode);

			    // point the left subnode(lChildNode) to this node.
			    lChildNode.setParentHashNode(node1);
			}

			if (node1 != rChildNode) {
			    // The leftmost node was deeper than the right child of the branch node.

			    // link the leftmost node's parent to the leftmost node's right subtree.
			    if (node2 != null) {
			    node2.setLeftHashNode(node3);
			    }
			    if (node3 != null) {
			    node3.setParentHashNode(node2);
			    }

			    // hang the old right subtree of the branch node under the moved node.
			    node1.setRightHashNode(rChildNode);
			    rChildNode.setParentHashNode(node1);
			}

		    break;
		}
		node1 = node2;
	    }
	    break;
	}

	// set the hash node field in the directory node to null.
	dirNode.setHashNode(null);

	if (dirRoot.getDirHashNode() != null && debug) {
	    System.out.println("FSData: hash node removed v=" + hashNode.getHashValue() + ",hn="+hashNode.getIndex()+",dr=" + dirRoot.getIndex() + ",dn=" + hashNode.getInt4());
		    dumpHashTree(dirRoot.getDirHashNode());
	    after = countHashTree(dirRoot.getDirHashNode());
	    if (after != before - 1) {
		System.out.println("FSData: hash node removed v=" + hashNode.getHashValue() + ",hn="+hashNode.getIndex()+",dr=" + dirRoot.getIndex() + ",dn=" + hashNode.getInt4());
		System.out.println("   b="+before+",a="+after);
		System.exit(1);
	    }

	}

	// Release the hash node from its parent consideration.
	hashNode.decRef();
	// Return the removed hash node to the null chain.
    	returnNullEntry(hashNode);
    }

    //====================================================================


    /**
     * Find a node whose hash key equals the hash of the given key.
     * @param dirRoot Element that is the head of the hash tree
     * @param s The search key
     * @return The matching node, or null if none.
     */
    FSDEntry firstHashNode(FSDEntry dirRoot, String s) {
	boolean debug = false;
	FSDEntry hashNode1 = dirRoot.getDirHashNode();
	FSDEntry s_hashNode = null;
	int value = getTreeKey(s);

	// traverse the hash tree and find a matching hash value to the given key value.
	while(hashNode1 != null) {
	    int value1 = hashNode1.getHashValue();
	    if (value == value1) {
		// find the node with matching hash key
		s_hashNode = hashNode1;
		break;
	    } else if (value < value1) {
		// go to the left subtree if the key value is less than the
		// hash key of the top node.
		hashNode1 = hashNode1.getLeftHashNode();
	    } else {
		// go to the right subtree if the key value is greater than the
		// hash key of the top node.
		hashNode1 = hashNode1.getRightHashNode();
	    }
	}

	if (s_hashNode == null) {
	    int cnt = 0;
	    if (debug) {
		System.out.println("FSData: firstHashNode not found, s=" + s + ", v=" + value);
		dumpHashTree(dirRoot.getDirHashNode());
		FSDEntry nextNode = dirRoot.getFirstDirNode();
		System.out.println("  dr=" + dirRoot);
		while (nextNode != null) {
		    System.out.println("    dn=" + nextNode);
		    nextNode = nextNode.getNext();
		    cnt++;
		}
		System.out.println("  ----- dn count=" + cnt);
	    }
	    return s_hashNode;
	}

	return s_hashNode;
    }

    /**
     * Find the last node whose hash key is equal to the given key.
     * @param dirRoot Element that is the head of the hash tree
     * @param s The search key
     * @return The last node whose hash key is equal to the given key.
     */
    FSDEntry lastHashNode(FSDEntry dirRoot, String s) {
	FSDEntry hashNode1 =  dirRoot.getDirHashNode();
	FSDEntry s_hashNode = null;
	int value = getTreeKey(s);

	// traverse the hash tree and find a matching hash value to the given key value.
	while(hashNode1 != null) {
	    int value1 = hashNode1.getHashValue();
	    if (value == value1) {
		// find the node with matching hash key. Now traverse to the right side of the matching node
		// until we obtain the very last node in the tree with same node key.

		s_hashNode = hashNode1;
		FSDEntry nextNode = s_hashNode;
		while ((nextNode = nextNode.getRightHashNode()) != null
		       && nextNode.getHashValue() == value) {
		    s_hashNode = nextNode;
		}

		break;
	    } else if (value < value1) {
		// go to the left subtree if the key value is less than the
		// hash key of the top node.
		hashNode1 = hashNode1.getLeftHashNode();
	    } else {
		// go to the right subtree if the key value is greater than the
		// hash key of the top node.
		hashNode1 = hashNode1.getRightHashNode();
	    }
	}

	return s_hashNode;
    }

    /**
     * Retrieve following hash node to the given hash node.
     * @param hashNode The given hash node to be querying.
     * @return The following hash node to the given hash node.
     */
    FSDEntry nextHashNode(FSDEntry hashNode) {
	FSDEntry nextNode = hashNode.getRightHashNode();	 // check if next node exists.
	if (nextNode != null && hashNode.getHashValue() != nextNode.getHashValue()) {
	    // if next node exists and does not have same key value, this
	    // means that there is no next node for the matching key value.
	    // Therefore, make the next node a null pointer.
	    nextNode = null;
	}
	return nextNode;
    }

    /**
     * Retrieve prior hash node to the given hash node.
     * @param hashNode The given hash node to be querying.
     * @return The prior hash node to the given hash node.
     */
    FSDEntry previousHashNode(FSDEntry hashNode) {
	FSDEntry nextNode = hashNode.getParentHashNode();	 // check if next node exists.
	if (nextNode != null && hashNode.getHashValue() != nextNode.getHashValue()) {
	    // if next node exists and does not have same key value, this
	    // means that there is no next node for the matching key value.
	    // Therefore, make the next node a null pointer.
	    nextNode = null;
	}
	return nextNode;
    }

    /**
     * Dump the dynamic binary tree.
     * @param topNode -- The top node of the dynamic binary
     *
     * This is a non recursive routine for dumping a binary tree in order to prevent stack overflow
     * caused by deep recursion.
     *
     * psuedo code:
     *
     *  node-current node on the tree; null at the end of the tree
     *  topNode -- the top node of the tree
     *  stak-ordred stack as in "Last In First Out) for nodes that have been push when a new parent left node exists
     *  pop-pops the last saved node from the stack to the current node
     *
     * node = topNode
     * while(node != null) {
     *      if(node.leftHashNode != null) {
     *           push(node)
     *           node = node.leftHashNode
     *      } else {
     *           print (node)
     *           if (node.rightHashNode != null) {
     *               node = node.rightHashNode
     *           } else {
     *               node = null
     *               if(stak empty) {
     *                   break
     *               }
     *               node =  pop()
     *           }
     *      }
     * }
     */
    private boolean dumpHashTree(FSDEntry topNode) {
	FSDEntry node, left, parent, right;
	Stack stack;
	int depth, lastKey, i;
	boolean isOk = true;

	// Create a ordered stack.
	stack = new Stack();
	node = topNode;
	depth = 0;
	lastKey = Integer.MIN_VALUE;

	while (true) {
	    if (node == null) {
		// No current node is available.
		// Check if the stack is empty.
		if (stack.empty()) {
		    // we are out from the loop if the stack is empty.
		    break;
		} else {
		    // Pop the current node from the stack and decrease one depth
		    node = (FSDEntry)stack.pop();
		    depth--;
		}
	    } else {
		// current node is available.
		left = node.getLeftHashNode();
		if (left != null) {
		    // If there is a left node, push the current node to the stack
		    // and increase one depth then set the current node to the left node.
		    stack.push(node);
		    depth++;
		    node = left;
		    continue;
		}
	    }
	    // Print the current node.
	    for (i = 0; i < depth; i++) {
		System.out.print(".");
	    }
	    System.out.println("hashcode=" + node.getHashValue() + " (" + node.getReferencedIndex(node) + "," + node.getInt1() + "," + node.getInt2() + "," + node.getInt3() + "," + node.getInt4() + ")");
	    // check sequence of the hash value.
	    if (node.getHashValue() < lastKey) {
		System.out.println("  node out of sequence: " + node.getHashValue());
		isOk = false;
	    }
	    lastKey = node.getHashValue();

	    // check parent pointer with it's parent node.
	    parent = node.getParentHashNode();
	    if (parent != null &&
		parent.getLeftHashNode() != node &&
		parent.getRightHashNode() != node) {
		System.out.println("  parent reference is bad: " + node.getHashValue());
		isOk = false;
	    }
	    // Check for a right node.

	    right = node.getRightHashNode();
	    if (right != null) {
		depth++;
	    } else {
		// If there is no right node, climb the parents up to the last pushed node
		// and decrease the depth for each level passed.
		while (parent != null) {
		    if (parent == null)
			break;
		    if (!stack.isEmpty()) {
			if (parent == (FSDEntry)stack.peek())
			    break;
		    } else
			break;
		    depth--;
		    parent = parent.getParentHashNode();
		}
	    }
	    // Set the current node to the next right node or null.
	    node = right;
	}

	if (!isOk) {
	    System.out.println("HashTree is bad!");
	    System.exit(1);
	}
	return isOk;
    }

    /**
     * Iterative in-order count, avoiding recursion on deep trees.
     */
    private int countHashTree(FSDEntry topNode) {
	FSDEntry node, left, right;
	Stack stack;
	int count = 0;

	stack = new Stack();
	node = topNode;
	while (true) {
	if (node == null) {
	    if (stack.empty())
		break;
	    node = (FSDEntry)stack.pop();
	} else {
	    left = node.getLeftHashNode();
	    if (left != null) {
		stack.push(node);
		node = left;
		continue;
	    }
	}
	count++;
	    right = node.getRightHashNode();
	    node = right;
	}
	return count;
    }


    // ****************************** quiesce services *************************

    private void addDataExtent() {
        if (!dataExtentRequired) {
            return;
		}

		try {
			dataExtentRequired = false;
			startTXN();
	    createDataExtent();
			txn.commitTXN1();
		} catch (final TransactionException e) {
			throw fatal(e);
		} catch (final FSException e) {
			throw fatal(e);
	} catch (IOException e) {
			throw fatal(e);
    }
    }

    /**
     * The new extent gets the same physical length as the first. Its space starts at
     * plen*(dataExtents-1); for example, with 100 MB extents the third starts at 200 MB. It is
     * added as type 2 blocks through returnEmpty, so it merges with free space ending at the old
     * boundary.
     */
    private void createDataExtent() throws FSException, IOException {

		if (dataExtents >= dataMaxExtents) {
			throw error("BAF.0000.0031"); // database at maximum extents
	}
    	long plen = dev.getPhysicalDeviceLength();

	    IBlockDevice nibd = bdg.createIBlockDevice(plen);

		dev.addDevice(nibd);

    	devLength = dev.getLength();
    	dataExtents++;

    	// register the new range as free space.
    	int count = Math.max((int)(plen/Integer.MAX_VALUE),1);
    	int sz = (int)Math.min(plen, Integer.MAX_VALUE);

		if (count == 1) {
    		log("addEmpty", "writing 1 empty entry of " + css(sz) + " bytes");
    	} else {
    		log("addEmpty", "writing " + count + " empty entries of " + css(sz) + " bytes each");
    	}

    	// calculate the empty entries and return them to the empty chain
		long blockOffset = plen * (dataExtents-1);
		for (int i = 0; i < count; i++) {
			    FSDEntry entry = getNullEntry();
			    // Drops the reference that getNullEntry set, so returnEmpty sees a plain block.
			    entry.decRef();
				entry.setBlockOffset(blockOffset);
				entry.setBlockLength(sz);
			    entry.setType(2);
	    	returnEmpty(entry); // weld it into the right place
			    blockOffset += sz;
	    }

	}

	private void addIndexExtent() {
		if (!indexExtentRequired) {
            return;
        }

		try {
	createIndexExtent();
			indexExtentRequired = false;
		} catch (final TransactionException e) {
			throw fatal(e);
		} catch (final FSException e) {
			throw fatal(e);
	} catch (IOException e) {
			throw fatal(e);
    }
    }

    /**
     * Adds an index segment as five committed steps. First, allocate contiguous data space of
     * idxEntries*23 bytes, taken without a seek limit, and register its offset. Next, clear the
     * segment's link entry, write the new entries as a null chain, and link the previous segment's
     * link entry to the new space. Last, splice the new chain in front of FNE. Each step commits
     * separately so the log never holds one huge transaction.
     */
    private void createIndexExtent() throws FSException, IOException, TransactionException {
	FSDEntry e, e1, e2, e3, eFirst, eLast;
    	int iFirst=0, iLast=0;

    	int extents = idxSegOffsets.length;
		if (extents >= indexMaxExtents) {
			throw error("BAF.0000.0032"); // index extent is too large
	}

        int blockLen = idxEntries * FSDEntry.LENGTH;
		startTXN();
		e = allocDataBlock(blockLen, Integer.MAX_VALUE);
		if (e.getBlockLength() != blockLen) {
			throw error("BAF.0000.0033"); // unable to allocate space for index extent
	}
	long offset = e.getBlockOffset();
	addIndexSegment(offset);
    	txn.commitTXN1();

		startTXN();
	// reset the first entry of the new segment
        int ixNew = extents * idxEntries;
	    e3 = getEntry(ixNew);
        e3.setInt1(0);
        e3.setInt2(0);
        e3.setInt3(0);
        e3.setInt4(0);
        e3.setInt5(0);
	e3.setType(0);
	e3.clearRef();

    	dev.syncData();
    	txn.commitTXN1();

		startTXN();
	// write the new range of index entries.
    	e2 = new FSDEntry(this, 0, true);
    	e2.setType(0);
    	e2.setIndex(ixNew);
    	e2.getState().change(3);
    	e2.writeToIndex();
	ixNew++;

    	// chain the remaining entries together for the NULL pool
		for (int i = 1; i < idxEntries; i++) {
			e2.setIndex(ixNew);
			if (i == 1) {
				iFirst = ixNew;
	    		e2.setPrev(null);
			} else {
	    		e2.setPrevIndex(ixNew-1);
	    	}
			if (i == idxEntries-1) {
				iLast = ixNew;
	    		e2.setNext(null);
			} else {
	    		e2.setNextIndex(ixNew+1);
	    	}
	    	e2.getState().change(3);
	    	e2.writeToIndex();
			ixNew++;
    	}

	dev.syncData();
    	txn.commitTXN1();

		startTXN();

	    // link the previous segment's meta entry to the new segment
		e3.setType(0);
	    e1 = getEntry((extents - 1) * idxEntries);
	e1.setType(0);
	    e1.setInt1(e.getInt1());
	    e1.setPrev(FNE);
	    e1.setNext(null);
	    e1.setInt4(e.getInt4());
	    e1.setInt5(e.getInt5());

	// The allocation entry is only a carrier for the offset; its space now belongs to the index.
	// It is returned to the null chain without freeing bytes.
	e.decRef();
	returnNullEntry(e);
	txn.commitTXN1();

		startTXN();

	eFirst = getEntry(iFirst);
        eLast = getEntry(iLast);

    	synchronized (nullLock) {

	    	eLast.setNext(FNE);
    		FNE.setPrev(eLast);
	    	setFirstNull(eFirst);
            // The link entry of the new segment is not counted as free.
            changeFreeEntries(idxEntries - 1);
		}
		txn.commitTXN1();
	}

   /**
    * Adding an offset that is already registered does nothing, so repeated calls are harmless.
    */
   void addIndexSegment(long offset) {
	   int extents = idxSegOffsets.length;
	   for (int i = 0; i < extents; i++) {
	       if (idxSegOffsets[i] == offset) {
		       return;
	       }
	   }
	   long[] newArray = new long[extents + 1];
	   System.arraycopy(idxSegOffsets, 0, newArray, 0, extents);
	   newArray[extents] = offset;
	   idxSegOffsets = newArray;
   }


    /**
     * Drains the queue from the end. Entries that are no longer directories, are empty, or already
     * have a tree are skipped. Each tree is built in its own transaction.
     */
    private void addHashTrees() {
    	try {
	    FSDEntry dir;
	    while (true) {
		synchronized (dirsNeedingHashTree) {
		    int size = dirsNeedingHashTree.size();
		    if (size == 0) {
			break;
		    }
		    dir = (FSDEntry) dirsNeedingHashTree.elementAt(size - 1);
		    dirsNeedingHashTree.remove(size - 1);
		}
		if (dir.getType() != 3) {
		    continue;
		}
		if (dir.getFirstDirNode() == null) {
		    continue;
		}
		if (dir.getHashNode() != null) {
			continue;
		}
		startTXN();
		createHashIndex(dir);
    		txn.commitTXN1();
		}
	} catch (final TransactionException e) {
		throw fatal(e);
	} catch (final FSException e) {
		throw fatal(e);
        } catch (IOException e) {
	    throw fatal(e);
        }
	}

    /**
     * Queues a directory at most once and only marks quiesce work; the tree is built on the next
     * commit.
     */
    void requestHashIndex(FSDEntry dirRoot) {
    	synchronized (dirsNeedingHashTree) {
	    if (dirRoot.getDirHashNode() == null) {
			if (!dirsNeedingHashTree.contains(dirRoot)) {
			    dirsNeedingHashTree.addElement(dirRoot);
	    }
	    }
            quiesceWorkToDo = true;
	}
    }

    /**
     * Order matters: data space first, because an index extent allocates from data space; then
     * index entries; then hash trees, which consume null entries.
     */
    private void doQuiesceWork() {
    	addDataExtent();
        addIndexExtent();
    	addHashTrees();
    }


    // ****************************** trace utilities **************************
    private String trace(FSDEntry e) {
	return trace(e, 0);
    }

    private String trace(FSDEntry e, int d) {
	if (d > 10) {
	    return "<...>";
	} else if (e == null) {
	    return Strings.blue("<null>");
	} else {
	    return "<" + e.getIndex() + ">" + trace(e.getNext(), d + 1);
	}
    }

    @Override
    public String toString() {
				return hs(firstEmptyEntry)+" "+hs(firstNullEntry)+" "+hs(logOffset)+" "+hs(metaOffset)+" "+hs(dataOffset) +" "+hs(freeEntries) +" "+hs(freeBytes);
    }
    // ****************************** internal classes ************************

	private final class  Hash {

		private IntHashtable hash = new IntHashtable();

		/**
		 * Find and return the given fsdentry, waiting while a cleared
		 * softreference is still registered.
		 */
		@SuppressWarnings("unchecked")
         FSDEntry find(int index) {
			// A cleared reference that is still registered means the entry is being flushed. The
			// loop polls every 150 ms until notify removes it, then returns null.
			for (;;) {
				Ent ref = null;
				synchronized (hash) {
					ref = (Ent)hash.get(index);
				}
				if (ref == null) {
					return null;
				}
				FSDEntry e = (FSDEntry)ref.get();
				if (e != null) {
			    		return e;
				}
				synchronized (this) {
		    			try {
						wait(150L);
					} catch (InterruptedException ee) {
					}
		    		}
			}
		}

		@SuppressWarnings("unchecked")
         void kill() {
			synchronized (hash) {
				Enumeration e = hash.elements();
				while (e.hasMoreElements()) {
					Ent ref = (Ent)e.nextElement();
					if (ref != null) {
						FSDEntry ent = (FSDEntry)ref.get();
						if (ent != null) {
							ent.setIndex(-1); // invalidate the cached entry
						}
					}
				}
			}
		}

		FSDEntry loadEntry(int index) {
			try {
				FSDEntry e = new FSDEntry(FSData.this, index);
				synchronized (dev) {
					e.readFromIndex();
		}
				return e;
			} catch (final Exception e) {
				throw fatal(e);
	}
		}

		/**
		 * Get and return the given fsdentry, loading it from the index
		 * when it is not cached.
		 */
		@SuppressWarnings("unchecked")
         FSDEntry get(int index) {
			int i = 0;
			do {
				Ent ref;
				FSDEntry ent;
				synchronized (hash) {
					ref = (Ent) hash.get(index);
					if (ref == null) {
						ent = loadEntry(index);
						ref = new Ent(ent);
						hash.put(index, ref);
					} else {
						ent = null;
					}
				}
				if (ref != null) {
					ent = ref.getEntry();
				}
				if (ent != null) {
					return ent;
				}
				i++;
			} while (true);
		}

        /**
         * Insure that the entry in the hash is for the given entry and remove it.
         */
		@SuppressWarnings("unchecked")
         void notify(FSDEntry entry) {
			int index = entry.getIndex();
			Ent ref = null;
			synchronized (hash) {
				ref = (Ent)hash.get(index);
				if (ref != null) {
					if (ref.hash == entry.hashCode()) {
						hash.remove(index);
					} else {
						return;
					}
					// Wakes threads waiting in getEntry once the entry is gone from the table.
					ref.reset();
				} else {
					warning("BAF.0000.0047", // notify, fail find hash, i=
						new String[]{""+hs(index), ""+hs(entry.hashCode()), entry.toString()});
	    }
			}
		}

		private final class  Ent extends SoftReference {

			private volatile boolean clear = false;
			private int hash;

			Ent(FSDEntry ent) {
				super(ent);
				hash = ent.hashCode();
			}


			/* debug me helper */
			@Override
			public String toString() {
				return "Ent:hc="+hs(hash)+" " + clear + ":" + get();
			}

			@Override
			public void clear() {
				synchronized (this) {
					super.clear();
					reset();
					}
			}

			void reset() {
				synchronized (this) {
					clear = true;
					notifyAll();
				}
			}

			/**
			 * Returns null at most 150 ms after a clear that is still pending, so callers loop
			 * again rather than hold a dead reference.
			 */
			FSDEntry getEntry() {
				FSDEntry e = (FSDEntry)get();
				synchronized (this) {
				if (e == null) {
						if (!clear) {
							try {
								wait(150L);
							}
							catch (final Exception ex) {
								throw fatal(ex);
					}
				}
				return null;
				}
				}
				return e;
			}

		}
	}

	/**
	 * One transaction shared by up to max_open_txns members when multiTXN is on. It snapshots the
	 * free-chain heads and counters at start, so an abort can restore them.
	 */
	public final class TXN implements ITransaction {

		private int txnID;
		private int members;
		private boolean aborted;
		private boolean nomore;
        private Vector tc;

		private FSDEntry sFEE;
		private FSDEntry sFNE;
		private int sfirstEmptyEntry;
		private int sfirstNullEntry;
		private long sFB;
		private int sFE;
		private short sdataExtents;
		private short slogExtents;
		private long sdevLength;

		TXN(int id) {
				txnID = id;
			members = 0;
			aborted = false;
			nomore = false;
            tc = new Vector(3);

			sFEE = FEE;
			sFNE = FNE;
			sfirstEmptyEntry = firstEmptyEntry;
			sfirstNullEntry = firstNullEntry;
			sFB = freeBytes;
			sFE = freeEntries;
			sdataExtents = dataExtents;
			slogExtents = logExtents;
			sdevLength = devLength;
    		}

			/**
			 * After 10 joins no further thread may join; later callers wait or fail in startTXN.
			 */
			synchronized void join() {
				members++;
			if(members >= max_open_txns) {
					nomore = true; // quota reached
				}
			}

		synchronized boolean canJoin() {
            return (multiTXN && !nomore && !aborted);
			}

		@Override
		public synchronized String toString() {
				return "txn{id="+txnID+" num=" + members + (aborted ? " aborted" : " ok") + " thr=" + ctn()+"}";
				}

			/**
			 * After the commit, runs quiesce work with the gate reset so new transactions wait.
			 * Work that requests more work repeats the loop.
			 */
			public boolean commitTXN() throws TransactionException {
            commitTXN1(); // keep quiesce work independent so doQuiesceWork can start the next transaction itself.

    	    while (quiesceWorkToDo) {
                quiesceWorkToDo = false;
            	synchronized (quiesceGate) {
                    inQuiesceProcessing = true;
                    quiesceGate.semReset();
                }
        	    doQuiesceWork();
        	    inQuiesceProcessing = false;
                quiesceGate.semPost();
    	    }

            return !aborted;
        }

        /**
         * Every member but the last waits. The last commits or rolls back, wakes the others, and
         * clears txn so startTXN can open a new transaction. Committing with no members is an
         * error.
         */
        private void commitTXN1() throws TransactionException {
	    	boolean notify = false;
		synchronized (this) {
	        	nomore = true;
	        	try {
				if (members == 0) {
					throw new TransactionException("BAF.0001.0045",BUNDLE, new String[]{this.toString()},"Transaction has no members:{2}");
				} else if (members > 1) {
					members--;
					wait();
		}
	        	else {
	            		if (!aborted) {
                    		Enumeration e = tc.elements();
		        		while (e.hasMoreElements()) {
			    			((ITransactionResource)e.nextElement()).txnCommitted();
		    			}
					log.commit();
		    			validate("endTXN");
				}
		    		else {
		        		Enumeration e = tc.elements();
		        		while (e.hasMoreElements()) {
			    			((ITransactionResource)e.nextElement()).txnAborted();
		    			}
					// Rollback restores the snapshot taken at start and writes it to the
					// superblock, so the on-disk counters match the rolled-back chains.
					log.rollback();
					setFirstEmpty(sFEE);
					setFirstNull(sFNE);
					freeEntries = sFE;
					freeBytes = sFB;
	       			dataExtents = sdataExtents;
	       			logExtents = slogExtents;
					devLength = sdevLength;
					synchronized (dev) {
		    			superWriteShort();
						dev.syncData();
					}
		    			validate("abortTXN");
				}
					notify = true;
				members--;
					notifyAll();
	        	}
	        	} catch (final TransactionException e) {
	        		throw e;
	        	} catch (final Exception e) {
	        		throw new TransactionException(e);
	        	}

	    	}
	        if (notify) {
	    		synchronized (txnLock) {
		    	txn = null;
		    	txnLock.notifyAll();
	    		}
	    	}
			}

    		void writeSuperBeforeImage(IBlockDevice dev) throws IOException {
    		    tempfirstEmptyEntry = sfirstEmptyEntry;
    			tempfirstNullEntry = sfirstNullEntry;
    			tempfreeEntries = sFE;
    			tempfreeBytes = sFB;
    			tempdataExtents = sdataExtents;
    			templogExtents = slogExtents;
    			tempdevLength = sdevLength;
                superTempWriteLog( dev );
    		}

			/**
			 * Marks the whole shared transaction aborted and then commits this member. The last
			 * member to leave performs the rollback for all.
			 */
			public void abortTXN() throws TransactionException {
            synchronized (this) {
            	if (members < 1) {
               throw new TransactionException("BAF.0000.0048",BUNDLE, new String[]{this.toString()},"Transaction has no members:{2}");
				}
				aborted = true;
			}
            commitTXN();
    	}

            public void joinTXN(ITransactionResource cur) throws TransactionException {
		tc.addElement(cur);
		cur.txnJoin(this);
    	}

		int getTxnID() {
			return txnID;
		}
	}

	/**
	 *  Pairs an FSData instance with the signature it was registered under.
	 */
	class FSDataCacheEntry {
		FSData _fs;
		long _sig;
		public FSDataCacheEntry(FSData fsdata,long s) {
			_fs = fsdata;
			_sig = s;
		}
		boolean matches(FSData f,long s) {
			return (f == _fs  && s == _sig);
		}
	}



	/**
	 * Background thread that writes dirty entries released by the garbage collector and removes
	 * them from the cache. Work is signalled through the counting semaphore.
	 */
	class FreeCacheHandler extends Thread {

		private ArrayList freeCachedNodes = new ArrayList(100);
		private CountingSemaphore sem = new CountingSemaphore();
		private boolean done = false;

		void putCacheNode(FSDEntry ent) {
			synchronized(freeCachedNodes) {
				freeCachedNodes.add(ent);
			}
			sem.semPost();
		}

		FSDEntry getCacheNode() {
			FSDEntry ent = null;
			synchronized(freeCachedNodes) {
				int sz = freeCachedNodes.size();
				if (sz > 0) {
					ent = (FSDEntry)freeCachedNodes.get(sz-1);
					freeCachedNodes.remove(sz-1);
				}
			}
			return ent;
		}

		@Override
		public void run() {
			FSDEntry ent = null;
			try {
				while(!done) {
					try {
						sem.semWait();
					}
					catch(Exception e) {}
					if (done) break; //bugout
					ent = getCacheNode();
					if (ent != null) {
						handleCacheNode(ent);
					}
				}
			}
			catch(Throwable e) {
				System.out.println(Thread.currentThread().getName()+":"+e.getMessage());
			}
		}


		public void handleCacheNode (FSDEntry ent) {
			// Nodes from an unmounted or replaced instance are dropped without writing.
			if (!mounted) return; //instance has been closed
						if (!isFSDataActive(ent.getCacheSig())) {
							return; //instance has been closed
						}

			try {
				// dummy entries are ignored
				if (ent.isDummy()) {
					return;
				}

							if (!ent.isReturnable()) {
				    			System.out.println("NOT RETURNABLE in finalize" + ent.toString());
				    			Thread.dumpStack();
				    			warning("BAF.0000.0024", new String[]{"" + ent.toString()}); // released locked entry
							}
			} catch (Exception ex2) {
				if (!mounted) return; //instance has been closed
                ex2.printStackTrace();
                System.out.println("handleCacheNode1: exception="+ex2.getClass().getName()
				                  +":"+ex2.getMessage());
				throw fatal(ex2);
            }



			try {
				//sync to disk if necessary
				InfoState state = ent.getState();
				ent.getState();
				// Entries are written only while mounted and in state 3. Data blocks also write
				// their payload when their data state matches 3.
				if (state.matches(3) && mounted) { // no closey? no write
					ent.writeToIndex();
				}
				if (ent.checkType(2)) {
					InfoState state2 = ent.data().state;
					ent.getState();
					if (state2.matches(3)) {
					ent.data().writeData();
				}
				}
			} catch (Exception ex) {
				if (!mounted) return; //instance has been closed
                ex.printStackTrace();
                System.out.println("handleCacheNode2: exception="+ex.getClass().getName()
				                  +":"+ex.getMessage());
				throw fatal(ex);
            }
			try {
				releaseEntry(ent);
			} catch (Exception ex3) {
				if (mounted) return;
                ex3.printStackTrace();
                System.out.println("handleCacheNode3: exception="+ex3.getClass().getName()
				                  +":"+ex3.getMessage());
				throw fatal(ex3);
            }
		}

		/**
		 * The final post wakes the thread so it can see done and exit; queued nodes are discarded
		 * unwritten.
		 */
		void shutdown() {
			done = true;
			freeCachedNodes.clear();
			sem.semPost();
		}
	}

}

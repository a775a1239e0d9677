package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ostore.CacheStore;
import com.wm.app.b2b.server.ostore.OStoreException;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.ostore.ServiceCache;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manage the server cache.
 */
public class CacheManager
        implements Runnable {
    static boolean running = false;
    static boolean doSweep = false;
    static long flushInterval; // time between cache sweeps
    static long gcInterval; // time between cache GCs
    static Session session; // anonymous session used for prefetch services
    static Thread myThread;
    long lastGC = System.currentTimeMillis();
    private static boolean cancelled = false;

    /**
     * Default constructor - not used.
     */
    private CacheManager() {
    }

    /**
     * This method should be called when the server is first started. It
     * initializes the cache store and creates the thread that will later
     * sweep the cache to perform update actions.
     */
    public static void init() {
        if(running)
            return;

        // get config settings

        String flushTime = System.getProperty("watt.server.cache.flushMins", "1");
        try {
            // Minutes are converted to milliseconds, so "5" gives 300000. The product is computed
            // in int before widening, so it holds only up to 35791 minutes.
            flushInterval = Integer.parseInt(flushTime) * 1000 * 60;
        }
        catch(NumberFormatException n) {
            // set default value
            flushInterval = 60 * 1000;    // every minute
        }

        String gcTime = System.getProperty("watt.server.cache.gcMins", "10");
        try {
            gcInterval = Integer.parseInt(gcTime) * 1000 * 60;
        }
        catch(NumberFormatException n) {
            // set default value
            gcInterval = 10 * 60 * 1000;  // every 10 minutes
        }

        // The thread's run() calls notify() inside synchronized(this) on this same object. start()
        // is called while holding the monitor, so that notify() cannot happen before wait()
        // releases the monitor, and the wake-up is never lost. Exceptions from wait() are
        // swallowed.
        CacheManager cm = new CacheManager();
        myThread = new ServerThread(cm);
        myThread.setName("webM IS Cache Manager");
        myThread.setDaemon(true);

        // start up the sweeper thread, but wait for it to initialize itself
        // before continuing
        synchronized(cm) {
            myThread.start();
            try {
                cm.wait();  // wait until thread has initialized itself
            }
            // catch all exceptions
            // and swallow them - the thread will complete init
            catch(Exception e) {}
        }
        JournalLogger.logInfo(12, 25);
        // This is set only after the cache store is initialized, so startSweeper() and terminate()
        // do nothing until init() has finished.
        running = true;
    }

    /**
     * This method is called when server is fully initialized and
     * ready to accept requests.
     */
    public static void startSweeper() {
        if(!running)
            return;
        ServerCache.load();
        // prefetchInvoke clones this session, so prefetch runs must come after startSweeper().
        session = new Session("(cachemgr)", 0, "(cachemgr)");
        doSweep = true;
        JournalLogger.logInfo(13, 25);
    }

    /**
     * This method is called when the server is being shutdown. It cancels
     * the cache manager thread and shuts down the cache store.
     */
    public static void terminate() {
        if(!running)
            return;

        synchronized(myThread) {
            ServerCache.shutdown();
            running = false;
            cancelled = true;
            // cancelled is set first, so the interrupt that cuts the sweeper's sleep short also
            // ends its loop.
            myThread.interrupt();
        }
    }

    /**
     * Returns the cached service result if there is one, otherwise invokes
     * the service and stores its result in the cache.
     *
     * @param se         the service to invoke
     * @param input      the IData object that holds the service input
     * @param inReinvoke if true, the result is not stored in the cache
     * @return the service output
     */
    public static IData invoke(BaseService se, IData input, boolean inReinvoke) throws Exception {

        IData output = null;
        IData[] placeHolder = new IData[1];
        String hashID = getHashCode(se, input, placeHolder);
        IData svcSigData = placeHolder[0];
        IData inputClone = null;

        // clone svcSigData to create a pristine Values object
        if( svcSigData != null ) {
            // The deep copy is taken before baseInvoke. svcSigData refers to the caller's input
            // values, so a service that changes its input does not change the stored key data.
            inputClone = IDataUtil.deepClone( svcSigData );
        }
        else {
            inputClone = IDataFactory.create();
            // When there is no signature, getHashCode leaves the holder null and returns "1". All
            // such calls then share an empty key IData.
            svcSigData = inputClone;

        }

        try {
            output = ServerCache.get(se.getNSName(), hashID, Values.use(svcSigData));

            if(output != null) {
                // On a hit, the cached output is merged into the caller's input pipeline and the
                // service is not run.
                IDataUtil.merge(output, input);
                return output;
            }

            output = se.baseInvoke(input);
            if (!inReinvoke){
                ServerCache.put(se.getNSName(), hashID, Values.use(inputClone), Values.use(output));
            }
            return output;
        }
        catch(Exception e) {
            // Any exception from lookup, invoke or store is logged and rethrown, and nothing is
            // cached.
            JournalLogger.logCritical(9999, 16, "Not caching - service error");
            throw e;
        }
    }

    /**
     * Runs a service whose output is to be pre-fetched into the cache.
     *
     * @param svc   the service to run
     * @param input the service input
     * @return the service output or <code>null</code> in case of error
     */
    public static Values prefetchInvoke(BaseService svc, Values input) {

        // set current session to valid session
        // because referenced globals may need a session during invoke

        InvokeState.setCurrentSession((Session)session.clone());
        String userName = Config.getProperty("Administrator", "watt.server.cache.prefetchUser");
        InvokeState.setCurrentUser(new User(userName));

        try {
            return svc.baseInvoke(input);
        }
        catch(Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
        return null;
    }

    // this is synchronized for safety
    // to make use of the CacheStore simple
    // otherwise, tight concurrent locking
    // mechanisms would need to be used to
    // avoid putting duplicate Hashtables
    // in the CacheStore
    public static synchronized String getHashCode(BaseService service, IData input, IData[] inputSigHolder)  {
        long h = 0;
        Hashtable sigTable = null;

        NSSignature sig = service.getSignature();
        if (sig == null)
            return "1";

        CacheStore cacheStore = null;
        ServiceCache sc = null;
        try {
            cacheStore = ServerCache.getCacheStore();
            sc = (ServiceCache)cacheStore.getForRead(service.getNSName().toString());
            // The store is released right after the read. On an OStoreException the service is
            // treated as not cached.
            cacheStore.release();
        } catch (OStoreException ose) {
            JournalLogger.logDebugPlus(3, 9998, 16, ose);
            // if we get an exception, assume the service is not cached.
            if (cacheStore != null)
                cacheStore.release();
        }

        // get sig from list of services that are known to be cached
        if (sc != null) {
            sigTable = sc.getServiceInputModel();
        }

        // if the signature was not in the list, we need to
        // parse the input signature and add it
        // otherwise, use what was in the list
        if(sigTable == null) {
            NSRecord record = sig.getInput();
            NSField[] fields = record.getFieldNodes();
            sigTable = createServiceSigTable(fields);
            // The parsed model is stored back so later calls skip parsing. With no ServiceCache it
            // is rebuilt on every call.
            if (sc != null)
                sc.setServiceInputModel(sigTable);
        }

        // walk the service input and generate
        // a hash code, and a small IData signature

        IDataCursor cr = input.getCursor();
        IData svcIpData = IDataFactory.create();
        IDataCursor svcIpCr = svcIpData.getCursor();

        Enumeration e = sigTable.keys();
        while(e.hasMoreElements()) {

            String key = (String)e.nextElement();
            KeyCount kc = (KeyCount)sigTable.get(key);
            int count = kc.getKeyCount();
            boolean foundKey = false;

            // The count covers input fields that repeat a name. The first occurrence is found with
            // first() and each later one with next(). Fields missing from the input add nothing to
            // the hash.
            for(int i = 0; i < count; i++) {

                if (i==0) {
                    foundKey = cr.first(key);
                } else {
                    foundKey = cr.next(key);
                }

                if(foundKey) {
                    Object value = cr.getValue();
                    svcIpCr.insertAfter(key, value);
                    // Summing makes the hash independent of field order, so different inputs can
                    // produce the same value.
                    h+= calculateHashCode(value);
                }
            }
        }

        inputSigHolder[0] = svcIpData;
        // Math.abs(Long.MIN_VALUE) stays negative, and Long.MIN_VALUE % Long.MAX_VALUE is -1, so
        // that case yields "-1". A sum of -42 yields "42".
        return String.valueOf(Math.abs(h) % Long.MAX_VALUE);
    }

    /**
     * Calculate a simple hashcode for an object. It is specifically designed to handle
     * all possible object that can occur in a service input. Arrays and IData objects
     * are hashed by summing the hash codes of their elements, and strings use a
     * variation of the Java String hashing algorithm. Other objects use the standard
     * hashCode() method.
     *
     * @param o the object to calculate the hashcode for
     * @return the hash code of the object
     */
    private static long calculateHashCode(Object o) {
        // A null value hashes to 1, so a field present with null differs from an absent field,
        // which adds 0.
        if(o == null)
            return 1;

        long h = 0;

        // vector of objects
        if(o instanceof Object[]) {
            Object[] a = (Object[])o;
            for(int i = 0; i < a.length; i++) {
                // Element hashes are summed, so ["a","b"] and ["b","a"] hash the same. For nested
                // IData, only values are hashed and keys are ignored.
                h += calculateHashCode(a[i]);
            }
            return h;
        }

        // another idata object
        if(o instanceof IData) {
            IDataCursor cr = ((IData)o).getCursor();
            while(cr.next()) {
                h += calculateHashCode(cr.getValue());
            }
            return h;
        }

        // string
        if(o instanceof String) {
            String s = (String)o;

            int i = 0;
            int len = s.length();
            while(i < len) {
                // The result stays within 0..8388592. For "ab": 97, then (127*97 + 98) % 8388593 =
                // 12417.
                h = (127 * h + s.charAt(i++)) % 8388593;
            }
            return h;
        }

        return o.hashCode();
    }

    /**
     * Create a structure that presents the service input signature in a format that
     * makes it easy to process and generate the cache hash code.
     *
     * @param svcIpSig the NSField object that represents the service input
     * @return a Hashtable object that represents the service input signature for processing
     */
    public static Hashtable createServiceSigTable(NSField[] svcIpSig) {
        int fieldCount = svcIpSig.length;
        Hashtable fieldHash = new Hashtable(fieldCount);

        // store the fields of the service signature
        // along with the keycount

        for(int i = 0; i < fieldCount; i++) {
            KeyCount kc = (KeyCount)fieldHash.get(svcIpSig[i].getName());

            if(kc == null) {
                kc = new KeyCount(1);
                fieldHash.put(svcIpSig[i].getName(), kc);
            }
            else {
                // Repeated names are counted, so fields [a, b, a] give a=2 and b=1. An empty
                // signature gives an empty table and the hash "0".
                kc.incrementKeyCount();
            }
        }
        return fieldHash;
    }

    /**
     * The cache manager thread will wake up periodically (the gap between each wakeup
     * is given by the watt.server.cache.flushMins system property) and sweep the cache.
     * The persistent store is garbage collected once the watt.server.cache.gcMins
     * interval has elapsed.
     */
    public void run() {
        // this must be first as we must init before other
        // threads talk to the store
        ServerCache.init();

        // synchronize to ensure startup
        // won't continue until the cache store
        // is initialized
        synchronized(this) {
            notify();
        }

        while(!cancelled) {
            try {
                long delta = 0;
                // Sweeping starts only after startSweeper() and stops once terminate() clears
                // running.
                if(doSweep && running) {
                    long start = System.currentTimeMillis();
                    ServerCache.sweep();

                    // do a gc on the persistent store
                    // since the deletes are "lazy"
                    long time = System.currentTimeMillis();
                    long interval = time - lastGC;
                    // lastGC starts when the manager is constructed, so the first GC comes at
                    // least gcInterval after the thread starts.
                    if(interval > gcInterval) {
                        lastGC = time;
                        ServerCache.gc();
                        JournalLogger.logDebugPlus(3, 9999, 16,
                                "Persistent GC ms=" + interval);
                    }

                    delta = System.currentTimeMillis() - start;
                }

                // The sweep time is subtracted so sweeps start about every flushInterval. A sweep
                // longer than that starts the next one at once.
                long sleepTime = flushInterval - delta;
                if(sleepTime > 0) {
                    Thread.currentThread().sleep(sleepTime);
                }
            }
            catch(InterruptedException e) {
            }
        }
    }
}

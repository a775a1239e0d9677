package com.wm.app.repov4.server;

/**
 * Counts certain operations in the registry and provides methods for
 * incrementing and returning the stats.
 */
public class RepoServerStats
{
    public static final int INSERT = 0;
    public static final int DELETE = 1;
    public static final int UPDATE = 2;
    public static final int READ = 3;
    public static final int ENQ = 4;
    public static final int DEQ = 5;
    /**
     * Value 6 is unused. That bucket is allocated but never reported.
     */
    public static final int CREATE = 7;
	/**
	 * OTHER must stay the highest ID, because the bucket count is derived from it.
	 */
	public static final int OTHER = 8;	// must be the last one

    /**
     * This gives 9 buckets, indexes 0 to 8.
     */
    private static final int BUCKETS = OTHER + 1;
    private long[] _buckets;
    private Object[] _locks;

    /**
     * Construct a stats object.
     */
    public RepoServerStats()
    {
        _buckets = new long[BUCKETS];
        _locks = new Object[BUCKETS];

        for (int i = 0; i < BUCKETS; i++)
        {
            _buckets[i] = 0;
            _locks[i] = new Object();
        }
    }

    /**
     * Increments the specified bucket.
     *
     * @param bucket the bucket id
     */
    public void increment(int bucket)
    {
        // IDs past the end fall into OTHER. A negative ID is not remapped.
        if (bucket >= BUCKETS)
        {
            bucket = OTHER;
        }
        // Each bucket has its own lock, so counters for different operations do not contend.
        synchronized(_locks[bucket])
        {
            _buckets[bucket]++;
        }
    }

    /**
     *
     * @return an array of statistic label/value pairs
     */
    public Object[][] getStatistics()
    {
        Runtime rt = Runtime.getRuntime();
        // Memory used is total heap minus free heap. For example, 512 MB total with 200 MB free
        // gives 312 MB.
        long mem = (rt.totalMemory() - rt.freeMemory());
        long threads = Thread.activeCount();

        // Counters are read without their locks, so the values are a loose snapshot.
        Object[][] ret =
        {
            { "MemoryUsed", new Long(mem) },
            { "Threads", new Long(threads) },
            { "Insert", new Long(_buckets[INSERT]) },
            { "Delete", new Long(_buckets[DELETE]) },
            { "Update", new Long(_buckets[UPDATE]) },
            { "Read", new Long(_buckets[READ]) },
            { "Enq", new Long(_buckets[ENQ]) },
            { "Deq", new Long(_buckets[DEQ]) },
            { "Create", new Long(_buckets[CREATE]) },
			{ "Other", new Long(_buckets[OTHER]) }
        };

        return ret;
    }
}

/*
 * Holds the settings of a connection pool and converts them to and from IData, where every value
 * is stored as a string. The no-argument constructor fills in defaults, and the IData constructor
 * then overrides only the keys it finds. The poolable flag gates the rest: while it is false,
 * every size and timeout setter is ignored, and setIData skips those keys.
 */
package com.wm.app.b2b.server.jca;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

public class ConnectionManagerProperties implements IDataCodable, IDataPortable {

    public boolean _poolable;
    public boolean _poolOnCommit = true;
    public int _initialPoolSize;
    public int _maximumPoolSize;
    public int _poolIncrementSize;
    public int _blockTimeout;
    public int _expireTimeout;
    public int _maxSelectionSize;
    
    static final int DEFAULT_BLOCKING_TIMEOUT = 0;
    static final int DEFAULT_CONN_EXPIRE_TMOUT = 300000; // 5 minutes
    static final int DEFAULT_MAX_POOL_SIZE = 1;
    static final int DEFAULT_MIN_POOL_SIZE = 1;

    public ConnectionManagerProperties() {
        _poolable = true;
        _initialPoolSize = DEFAULT_MIN_POOL_SIZE;
        _maximumPoolSize = DEFAULT_MAX_POOL_SIZE;
        _poolIncrementSize = 1;
        _blockTimeout = DEFAULT_BLOCKING_TIMEOUT;
        _expireTimeout = DEFAULT_CONN_EXPIRE_TMOUT;
        _maxSelectionSize = 0;
    }

    /**
     * Defaults come first, so any key missing from poolProps keeps its default. poolProps must not
     * be null because setIData calls getCursor on it.
     */
    public ConnectionManagerProperties(IData poolProps) {
        this();
        setIData(poolProps);
    }

    public boolean getPoolOnCommit() {
        return _poolOnCommit;
    }

    public void setPoolOnCommit(boolean poolOnCommit) {
        this._poolOnCommit = poolOnCommit;
    }

    public boolean isPoolable() {
        return _poolable;
    }

    /**
     * Passing false stores negative values in the three size fields but leaves the timeouts and
     * the selection size as they were. Passing true resets the sizes and both timeouts to their
     * defaults and discards earlier setter values, so call this before the other setters.
     */
    public void setPoolable(boolean poolable) {
        this._poolable = poolable;
        if (!_poolable) {
            _initialPoolSize = -1;
            _maximumPoolSize = -1;
            _poolIncrementSize = -11;
        } else {
            _initialPoolSize = DEFAULT_MIN_POOL_SIZE;
            _maximumPoolSize = DEFAULT_MAX_POOL_SIZE;
            _poolIncrementSize = 1;
            _blockTimeout = DEFAULT_BLOCKING_TIMEOUT;
            _expireTimeout = DEFAULT_CONN_EXPIRE_TMOUT;
        }
    }

    public int getInitialPoolSize() {
        return _initialPoolSize;
    }

    /**
     * This guard is shared by every size, timeout and selection setter below: while _poolable is
     * false the call does nothing and the old value stays.
     */
    public void setInitialPoolSize(int initialSize) {

        if (this._poolable) {
            this._initialPoolSize = initialSize;
        }
    }

    public int getMaximumPoolSize() {
        return _maximumPoolSize;
    }

    public void setMaximumPoolSize(int maxSize) {

        if (this._poolable) {
            this._maximumPoolSize = maxSize;
        }
    }

    public int getPoolIncrementSize() {
        return _poolIncrementSize;
    }

    public void setPoolIncrementSize(int size) {

        if (this._poolable) {
            this._poolIncrementSize = size;
        }
    }

    public int getExpireTimeout() {
        return _expireTimeout;
    }

    public void setExpireTimeout(int t) {

        if (this._poolable) {
            this._expireTimeout = t;
        }
    }

    public int getBlockingTimeout() {
        return _blockTimeout;
    }

    public void setBlockingTimeout(int t) {

        if (this._poolable) {
            this._blockTimeout = t;
        }
    }
    
    /**
     * Sets the maximum selection size; only applied when the pool is poolable.
     * 
     * @param size
     */
    public void setMaxSelectionSize(int size) {
        if (this._poolable) {
            this._maxSelectionSize = size;
        }
    }

    /**
     * Returns the maximum selection size.
     * 
     * @return the maximum selection size
     */
    public int getMaxSelectionSize() {
        return _maxSelectionSize;
    }

    /**
     * @return the pool properties as IData
     */
    public IData getIData() {
        // The keys are the same ones setIData reads, so an object survives a round trip through
        // getIData and setIData. Note that minimumPoolSize maps to _initialPoolSize and
        // selectionSize maps to _maxSelectionSize.
        return IDataFactory.create(new Object[][] { { "poolable", String.valueOf(_poolable) },
            { "minimumPoolSize", String.valueOf(_initialPoolSize) }, { "maximumPoolSize", String.valueOf( _maximumPoolSize) },
            { "poolIncrementSize", String.valueOf(_poolIncrementSize) }, { "blockingTimeout", String.valueOf(_blockTimeout) },
            { "expireTimeout", String.valueOf(_expireTimeout) }, { "selectionSize", String.valueOf(_maxSelectionSize) },
            { "poolOnCommit", String.valueOf(_poolOnCommit) } });
    }

    /**
     * @param poolProps the pool properties to set
     */
    public void setIData(IData poolProps) {
        IDataCursor cursor = poolProps.getCursor();

        // poolOnCommit is read whether or not the pool is poolable.
        if (cursor.first("poolOnCommit")) {

            _poolOnCommit = IDataUtil.getBoolean(cursor);
        }

        // poolable is read before the size keys so that the check below sees the value from this
        // map.
        if (cursor.first("poolable")) {

            _poolable = IDataUtil.getBoolean(cursor);
        }

        // When the map turns pooling off, the size and timeout keys are skipped and the previous
        // values stay. Unlike setPoolable(false), this path does not store the negative sizes.
        if (_poolable) {
            if (cursor.first("minimumPoolSize")) {

                _initialPoolSize = IDataUtil.getInt(cursor);
            }

            if (cursor.first("maximumPoolSize")) {

                _maximumPoolSize = IDataUtil.getInt(cursor);
            }

            if (cursor.first("poolIncrementSize")) {

                _poolIncrementSize = IDataUtil.getInt(cursor);
            }

            if (cursor.first("blockingTimeout")) {

                _blockTimeout = IDataUtil.getInt(cursor);
            }

            if (cursor.first("expireTimeout")) {

                _expireTimeout = IDataUtil.getInt(cursor);
            }

            if (cursor.first("selectionSize")) {

                _maxSelectionSize = IDataUtil.getInt(cursor);
            }
        }

        // The cursor is released only after all reads are done.
        cursor.destroy();
    }

    /**
    	* @see IDataPortable#getAsData() 
    	*/
    public IData getAsData() {
        // This delegates so that the IDataPortable and IDataCodable views share one key set.
        return getIData();
    }

    /**
    	* @see IDataPortable#setFromData(com.wm.data.IData) 
    	*/
    public void setFromData(IData poolProps) {
        setIData(poolProps);
    }

}

package com.wm.app.b2b.server.jca;

import javax.resource.spi.ManagedConnection;

/**
 * For each connection that is allocated from the WmConnectionPool, 
 * a reference to the managed connection, the pool and a connection
 * logger is kept. 
 */
class AllocManagedConnection {

    /**
     * Links one allocated managed connection to the pool it came from and the logger used for it,
     * so the connection can be handled through the right pool.
     */
    ManagedConnection _mc;
    WmConnectionPool _pool;
    WmConnectionLogger _logger;

    /**
     * Constructor. 
     * @param mc the ManagedConnection that was allocated
     * @param pool the WmConnectionPool associated with the connection
     * @param logger the WmConnectionLogger associated with the connection
     */
    public AllocManagedConnection(ManagedConnection mc, WmConnectionPool pool, 
                WmConnectionLogger logger) {

        // The references are stored as given, without null checks or copies.
        _mc = mc;
        _pool = pool;
        _logger = logger;
    }
    
    /**
     * Get the ManagedConnection
     * @return The ManagedConnection that is associated with this entry
     */
    public ManagedConnection getManagedConnection() {
        return _mc;
    }

    /**
     * Get the WmConnectionPool
     * @return the WmConnectionPool that is associated with this entry
     */
    public WmConnectionPool getPool() {
        return _pool;
    }

    /**
     * Get the connection logger
     * @return the connection logger for this connection
     */
    public WmConnectionLogger getLogger() {
        return _logger;
    }
    
}

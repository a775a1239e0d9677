/*
 * Maps numeric message codes to message templates for the connection pool and transaction code.
 * The int constants are codes, and `contents` turns each one into a lookup key by appending it to
 * "126.", so that key holds a template whose {n} placeholders are filled by callers. For example,
 * the connection manager passes NO_CONN_AVAILABLE with the pool name as {0}, and the text comes
 * from key "126.107". Codes 100 to 120 are error messages and 200 to 209 are info messages.
 */
package com.wm.app.b2b.server.jca.resources;

import java.util.ListResourceBundle;

public class WmConnectionBundle extends ListResourceBundle
{
	static public final String PREFIX				= "126.";
	/**
	 * A text key, not a numeric code; it maps to the display name "<Default>" for the unnamed
	 * partition.
	 */
	static public final String DEFAULT_PARTITION_NAME	= "defaultPartitionNameKey";
	
	/**
	 * Each code must stay unique and must have a matching row in `contents`, or a lookup by its
	 * key fails with MissingResourceException.
	 */
	static public final int TRAN_CLEANUP_ERROR		= 100; 		
	static public final int CONN_RELEASE_ERROR		= 101; 
	static public final int POOL_CLOSE_ERROR		= 102; 
	static public final int POOL_OPEN_ASSERT_ERROR  = 103; 
	static public final int POOL_RESET_ASSERT_ERROR	= 104; 
	static public final int CONN_REQ_ASSERT_ERROR	= 105; 
	static public final int CONN_REQ_ERROR			= 106; 
	static public final int NO_CONN_AVAILABLE		= 107; 
	static public final int TRAN_NOT_SUPPORTED		= 108; 
	static public final int TRAN_ENLIST_FAIL		= 109; 
	static public final int CONN_HANDLE_FAIL		= 110;
	/**
	 * Codes continue in order; a new code takes the next free number in its range and needs a row
	 * below.
	 */
	static public final int DUPLICATE_CONNECTION	= 111;

	static public final int DATA_ASSERT_ERROR 		= 112;
	static public final int NEG_POOL_SIZE_ERROR		= 113;
	static public final int NEG_TIMEOUT_ERROR		= 114;
	static public final int MIN_POOL_SIZE_ERROR		= 115;
	static public final int INVALID_FACTORY_ERROR   = 116;

	static public final int CONN_DESTROY_ERROR		= 117;
	static public final int POOL_STATE_ERROR		= 118;

	static public final int CONN_CREATE_ERROR		= 119;
	/**
	 * Its template takes two arguments: {0} is a count of waiting threads and {1} is the pool
	 * name.
	 */
	static public final int POOL_FlOODED_ALLOC_CONN_ERR = 120; 

	/* INFO MESSAGES */
	static public final int CONN_POOL_STARTED		= 200;
	static public final int CONN_POOL_STOPPED		= 201;
	static public final int CONN_POOL_RESET			= 202;
	static public final int REQUEST_BLOCKED			= 203;
	static public final int CONN_BUSY				= 204;
	static public final int CONN_FREE				= 205;
	static public final int CONN_CREATED			= 206;
	static public final int CONN_DESTROYED			= 207;

	static public final int CONN_POOL_RESET_IGNORE	= 208;
	static public final int CONN_INVALIDATED		= 209;

	/**
	 * Keys are built by string concatenation at class load, so "126."+CONN_REQ_ERROR becomes
	 * "126.106". TRAN_ENLIST_FAIL is the one code stored under "SCC.126.", matching the key the
	 * connection manager builds for the ISRuntimeException it throws when enlistment fails.
	 * Changing a constant's value moves its key, so callers and this table stay in step only while
	 * both use the constants.
	 */
	static final Object[][] contents = 
	{
		{"126.9999", "{0}"},
		{"126."+TRAN_CLEANUP_ERROR, "An error occurred while attempting to clean up transaction resources on connection {0}"},
		{"126."+CONN_RELEASE_ERROR, "An error occurred while attempting to release connection {0}"},
		{"126."+POOL_CLOSE_ERROR, "An error occurred while attempting to close connection pool {0}"},
		{"126."+POOL_OPEN_ASSERT_ERROR, "Assertion error during creation of connection pool {0}"},
		{"126."+POOL_RESET_ASSERT_ERROR, "Assertion error during reset of connection pool {0}"},
		{"126."+CONN_REQ_ASSERT_ERROR, "Assertion error during connection request from pool {0}"},
		{"126."+CONN_REQ_ERROR, "An error occurred while attempting to retrieve a connection from {0}"},
		{"126."+NO_CONN_AVAILABLE, "A connection was not available for request in pool {0}"},
		{"126."+TRAN_NOT_SUPPORTED, "Both XAResource and LocalTransaction not supported by connection {0}"},
		{"SCC.126."+TRAN_ENLIST_FAIL, "Failed to enlist transaction resources from connection {2}. Transaction will be aborted."},
		{"126."+CONN_HANDLE_FAIL, "Failed to retrieve handle for connection {0}"},
		{"126."+DUPLICATE_CONNECTION, "A duplicate connection returned from managed connection factory {0}"},
		{"126."+DATA_ASSERT_ERROR, "A data level assertion occurred while managing connections for pool {0}"},
		{"126."+NEG_POOL_SIZE_ERROR, "Pool {0} cannot be initialized. The pool sizes (min, max, increment) must not be negative."},
		{"126."+NEG_TIMEOUT_ERROR, "Pool {0} cannot be initialized. The pool timeouts must not be negative."},
		{"126."+MIN_POOL_SIZE_ERROR, "Pool {0} cannot be initialized. The minimum pool size must be <= the maximum pool size."},
		{"126."+INVALID_FACTORY_ERROR, "Pool {0} cannot be initialized. A valid ManagedConnectionFactory was not provided."},
		{"126."+CONN_DESTROY_ERROR, "An error occurred while attempting to destroy connection {0}"},
		{"126."+POOL_STATE_ERROR, "Pool state error in {0}.  Cannot process request."},
		{"126."+CONN_CREATE_ERROR, "An error occurred while attempting to create connections for {0}"},
		{"126."+POOL_FlOODED_ALLOC_CONN_ERR,"{0} Threads are already waiting to get connection."
			+"The pool {1} doesn't have a connection available for the request."},

		{"126."+CONN_POOL_STARTED, "SCC ConnectionManager pool {0} started"},
		{"126."+CONN_POOL_STOPPED, "SCC ConnectionManager pool {0} stopped"},
		{"126."+CONN_POOL_RESET, "SCC ConnectionManager pool {0} reset"},
		{"126."+REQUEST_BLOCKED, "Waiting for an available connection in the {0} partition of {1}"},
		{"126."+CONN_BUSY, "Connection {0} in the {1} partition of {2} is now busy"},
		{"126."+CONN_FREE, "Connection {0}  of {1} is now available"},
		{"126."+CONN_CREATED, "Created connection {0} in the {1} partition of {2}"},
		{"126."+CONN_DESTROYED, "Destroyed connection {0} from {1}"},
		{"126."+CONN_POOL_RESET_IGNORE, "Ignoring pool reset request from {0}. Connection is no longer in the pool."},
		{"126."+CONN_INVALIDATED, "Invalidated connection {0}"},
		
		/* default partition name */
		{DEFAULT_PARTITION_NAME, "<Default>"},
		
		{"126.9999", "{0}"},
	};

	/**
	 * ListResourceBundle calls this to load its key map, so the returned rows are the bundle's
	 * complete set of keys.
	 */
	@Override
	protected Object[][] getContents()
	{
		return contents;
	}	
}

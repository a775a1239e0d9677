package com.wm.driver.data.fs;

import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.driver.data.fs.FSDEntry.FSDEntryRef;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.data.Objects;

import java.io.IOException;

/**
 * A directory cursor is used to iterate a directory sequentially
 * or for random/filtered access.
 */

final class FSDirCursor implements IDataSharedCursor
{
	private static final String BUNDLE = "com.wm.driver.data.fs.resources.FSDataExcpMsgs";
	private static final String WRAPID = "BAF.0002.0000";
	private static final String MSG0071 = "BAF.0003.0071";

	/**
	 * Create a directory cursor for the specified directory.
	 */

	public static FSDirCursor create( FSDEntryRef ent ) 
	{
		ent.getEntry().enforceType( 3 );			
		try 
			{
			return new FSDirCursor( ent, null );
			}
		catch( Exception e )
			{
			throw ent.getEntry().getFSData().fatal( e );
			}
	}
	//===============================================================================

	private static Object newdir = new Object();
	private static Object newent = new Object();

	//===============================================================================


	private FSData fs;
	private volatile FSDEntryRef dir;
	private volatile FSDEntryRef ptr;

	private FSDEntryRef sdir;
	private FSDEntryRef sptr;

	private ITransaction txn;
	private boolean exttxn;
	private boolean destroyed = false;

	//===============================================================================
	// Private methods

	private FSDirCursor( FSDEntryRef dir, FSDEntry ptr ) throws DataException
	{
		this.dir = dir;
		this.sdir = dir;
		this.fs = dir.getEntry().getFSData();
		this.exttxn = true;
		_setCursor( ptr );
	}

	private FSDirCursor( FSDEntryRef d, FSDEntry p, ITransaction t ) throws DataException 
	{
		this.fs = d.getEntry().getFSData();
		this.dir = d;
		this.exttxn = true;
		this.sdir = this.dir;
		if( t != null )
			{
			try {
				t.joinTXN( this );
				}
			catch( Exception e )
				{
				throw new DataException( WRAPID, BUNDLE, e );
				}
			}
		_setCursor( p );
	}		

	private FSDEntry _allocRootDirNode() throws DataException
	{
		return _allocTypedEntry( 3 );
	}

	private FSDEntry _allocDirNode() throws DataException
	{
		return _allocTypedEntry( 4 );
	}

	private FSDEntry _allocTypedEntry( int type ) throws DataException
	{
		try {
			FSDEntry e = fs.getNullEntry();
			e.setType( type );
			e.clearLinks();
			return e;
			}
		catch( Exception ex )
			{
			throw new DataException( WRAPID, BUNDLE, ex );
			}
	}
	
	/**
	 * Moving to a given entry always goes through the start check.
	 */
	private void _setCursor( FSDEntry newptr ) { _setCursor( newptr, true ); }
	
	private void _setCursor( FSDEntryRef newptr, boolean check ) 
	{
		FSDEntry p = null;
		if( newptr != null )
			p = newptr.getEntry();
		_setCursor( p, check );
	}

	/**
	 * The new entry is marked as held before the old one is released, so moving the cursor onto
	 * the entry it already holds never drops its count to zero in between.
	 */
	private void _setCursor( FSDEntry newptr, boolean check ) 
	{
		if( newptr != null )
			newptr.startCursor( check );
		// The old position is read with getEntry(true), which lets the release go through even
		// when the previous entry's status has changed.
		if( ptr != null )
			ptr.getEntry( true ).endCursor( );
		if( newptr != null )
			ptr = newptr.getForeignRef();
		else
			ptr = null;
	}

	private FSDEntry _getCursor()
	{
		if( ptr == null ) return null;
		ptr.checkStatus();
		return ptr.getEntry();
	}

	private boolean _seedDirectory( FSDEntry ent, boolean first ) 
					throws DataException
	{
		// Returns true only when the directory was empty, so the caller skips linking into
		// neighbours; a home cursor is first moved to the first or last node depending on the
		// insert direction.
		FSDEntry ptr = _getCursor();
		if( ptr == null )
			{
			if( first ) _first(); else _last();
			ptr = _getCursor();
			if( ptr == null )
				{
				_setFirstNode( ent );
				_setLastNode( ent );
				_setCursor( ent );
				return true;
				}
			}
		return false;
	}

	private void _setFirstNode( FSDEntry entry )
	{
		dir.getEntry().setFirstDirNode( entry );
	}

	private void _setLastNode( FSDEntry entry )
	{
		dir.getEntry().setLastDirNode( entry );
	}

	public void txnJoin( ITransaction t )
		throws TransactionException 
	{
		_validate();
		dir.checkStatus();
		// A cursor takes part in at most one transaction at a time; the position at join time is
		// kept in sptr so an abort can return to it.
		if( txn == null )
			{
			_validate();
			txn = t;
			sptr = ptr;
			}
		else
			throw new TransactionException( MSG0071, BUNDLE );
	}

	/**
	 * On abort the saved position is restored without the start check, and only after the saved
	 * entry has been rolled back; a destroyed cursor skips this and only clears the transaction
	 * state.
	 */
	public void txnAborted() throws TransactionException 
	{
		if( destroyed == false )
			{
			_validate();
			dir.checkStatus();
			if( sptr != null )
				{
				sptr.rollback();
				}
			_setCursor( sptr, false );
			dir = sdir;
			}
		txnCommitted();
	}

	public void txnCommitted() throws TransactionException
	{
		txn = null;
		sptr = null;
		exttxn = true;
	}

	public ITransaction startTXN() throws TransactionException
	{
		_validate();
		dir.checkStatus();
		ITransaction txn = fs.startTXN();
		txn.joinTXN( this );
		return txn;
	}

	public boolean isTXNSupported() { return true; }

	private void _validate()
	{
		if( dir == null )
			throw fs.fatal( "BAF.0001.0049" );

		if( _getCursor() != null )
			{
			_getCursor().enforceType( 4 );
			}
	}

	/**
	 * If a transaction is already joined it is reused and marked external, so _endTXN will not
	 * commit it; otherwise one is started here and owned by this cursor.
	 */
	private void _startTXN() throws TransactionException
	{
		if( txn != null )
			return;
		exttxn = false;
		startTXN();
	}

	/**
	 * For an external transaction this reports success at once and leaves the commit to its owner;
	 * the write loops repeat their body while a commit they own returns false.
	 */
	private boolean _endTXN() throws DataException 
	{
		try {
			if( txn == null )
				{
				throw fs.fatal( "BAF.0001.0050" );
				}
			else if( exttxn )
				return true;
			else return txn.commitTXN();
			}
		catch( TransactionException e )
			{
			throw new DataException( e );
			}
	}

	/**
	 * Only a transaction this cursor started is aborted, and failures of that abort are dropped so
	 * the original exception is what reaches the caller.
	 */
	private void _abortTXN( Exception e ) throws DataException
	{
		if( txn == null )
			{
			throw fs.fatal( "BAF.0001.0051", new String[] { e.toString() } );
			}			
		try {
			if( exttxn == false )
				{
				txn.abortTXN();
				}
			}
		catch( TransactionException ee )
			{
			}
		if( e instanceof DataException )
			throw (DataException) e;
		else
			{
			throw new DataException( WRAPID, BUNDLE, e );
			}
	}

	//===============================================================================
	// Public methods

	/**
	 * Reset the cursor to the home position.
	 */
	public void home() 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		_setCursor( null );
	}

	/**
	 * Fetch the key to the current location of the cursor.
	 */
	public String getKey() 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		FSDEntry ptr = _getCursor();
		if( ptr == null )
			{
			throw new DataException( "BAF.0004.0063", BUNDLE );
			}
		try { 
			synchronized( ptr )
				{
				FSDEntry k = ptr.getKey();
				if( k != null )
					return (String) k.readAllData();
				else 
					return null;
				}
			} 
		catch( Exception e ) { 
			throw new DataException( WRAPID, BUNDLE, e ); 
			}
	}

	/**
	 * Fetch the value at the current location of the cursor.
	 */
	public Object getValue() 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		FSDEntry ptr = _getCursor();
		if( ptr == null )
			{
			throw new DataException( "BAF.0004.0064", BUNDLE );
			}
		try {
			synchronized( ptr )
				{
				FSDEntry v = ptr.getData();
				if( v != null )
					{
					switch( v.getType() )
						{
						case( 3 ):
							return v.getDir();
						default:
							return v.readAllData();
						}
					}
				else return null;
				}
			}
		catch( Exception e ) { 
			throw new DataException( WRAPID, BUNDLE, e ); 
			}
	}

	/**
	 * Fetch a reference to the value at the current location of the cursor.
	 * This method actually returns a <code>FSDEntry</code> object; it is the
	 * responsibility of the caller to deal with the object appropriately.
	 */
	public Object getValueReference() 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		FSDEntry ptr = _getCursor();
		if( ptr == null )
			{
			throw new DataException( "BAF.0004.0065", BUNDLE );
			}
		try { 
			synchronized( ptr )
				{
				return ptr.getData();
				}
			}
		catch( Exception e ) { 
			throw new DataException( WRAPID, BUNDLE, e ); 
			}
	}

	/**
	 * Update the key of the element under the current cursor.
	 */
	public void setKey( String key ) 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		FSDEntry ptr = _getCursor();
		if( ptr == null )
			throw new DataException( "BAF.0004.0066", BUNDLE );
		synchronized( ptr )
			{
			try {
				// The body repeats until the commit succeeds; the hash node is removed and added
				// again so the index matches the new key.
				do
					{
					_startTXN();
					_setKey( ptr, key );
					if( ptr.getHashNode() != null )
						{
						fs.removeHashNode( dir.getEntry(), ptr );
						fs.addHashNode( dir.getEntry(), ptr );
						}
					} while( _endTXN() == false );
				}
			catch( Exception e )
				{
				_abortTXN( e );
				}
			}
	}

	/**
	 * Update the value of the element under the current cursor.
	 */
	public void setValue( Object value ) 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		FSDEntry ptr = _getCursor();
		if( ptr == null )
			throw new DataException( "BAF.0004.0066", BUNDLE );
		synchronized( ptr )
			{
			try {
				do
					{
					_startTXN();
					_setValue( ptr, value );
					} while( _endTXN() == false );
				}
			catch( Exception e )
				{
				_abortTXN( e );
				}
			}
	}

	/**
	 * Delete the element under the current cursor. If there is more
	 * data to process, the method returns true.
	 */
	public boolean delete() 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		{
		FSDEntry ptr = _getCursor();
		if( ptr == null )
			throw new DataException( "BAF.0004.0066", BUNDLE );
		boolean ret = false;
		try {
			// Deletion locks the directory, not the entry, because the neighbours' links and the
			// first/last pointers all change.
			synchronized( dir )
				{				
				do 
					{
					_startTXN();					
					// Waits until this cursor is the last one on the entry before it is unlinked.
					ptr.waitLastCursor();
					fs.removeHashNode( dir.getEntry(), ptr );
					FSDEntry prev = ptr.getPrev();
					FSDEntry next = ptr.getNext();
					if( fs.unlink( ptr ) == false )
						{
						throw new DataException( "BAF.0004.0067", BUNDLE, 
									new String[] { ptr + "" } );
						}
					// After removal the cursor goes to the next node and true is returned; at the
					// tail it falls back to the previous node, or home if the list is now empty,
					// and false is returned.
					if( prev != null )
						prev.setNext( next );
					else
						_setFirstNode( next );
					if( next != null )
						{
						next.setPrev( prev );
						_setCursor( next );
						ret = true;
						}
					else 
						{
						_setLastNode( prev );
						_setCursor( prev );
						}
					} while( _endTXN() == false );
				}
			}
		catch( Exception e )
			{
			_abortTXN( e );
			}
		return ret;
		}
	}

	/**
	 * Insert a new element with the specified key before the location
	 * pointed to by the cursor. If the cursor reveals no existing data,
	 * this will add a new element and position the cursor at that
	 * element.
	 */
	public void insertBefore( String key, Object value ) 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		_insertBefore( key, value );
	}

	/**
	 * Insert a new element with the specified key after the location
	 * pointed to by the cursor. If the cursor reveals no existing data,
	 * this will add a new element and position the cursor at that
	 * element.
	 */
	public void insertAfter( String key, Object value ) 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		_insertAfter( key, value );
	}

	/**
	 * Insert a new <code>IData</code> object as a new element before the
	 * location pointed to by the cursor. This method will return
	 * the <code>IData</code> object that was created and inserted into
	 * the directory; the client can then use this pipeline object to
	 * populate with data. If the cursor reveals no existing data,
	 * this will add a new element and position the cursor at that
	 * element.
	 */
	public IData insertDataBefore( String key )	
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		// The newdir marker makes _setValue allocate an empty nested directory, which getValue
		// then returns.
		_insertBefore( key, newdir );
		return (IData) getValue();
	}

	/**
	 * Insert a new <code>IData</code> object as a new element after the
	 * location pointed to by the cursor. This method will return
	 * the <code>IData</code> object that was created and inserted into
	 * the directory; the client can then use this pipeline object to
	 * populate with data. If the cursor reveals no existing data,
	 * this will add a new element and position the cursor at that
	 * element.
	 */
	public IData insertDataAfter( String key ) 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		_insertAfter( key, newdir );
		return (IData) getValue();
	}

	/**
	 * Reposition the cursor to the next element. Returns false if
	 * the end of the list is reached.
	 */
	public boolean next() 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		FSDEntry ptr =_getCursor();
		if( ptr == null ) 
			{
			return first();
			}	
		synchronized( dir )	
			{
			FSDEntry next = ptr.getNext();
			if( next != null )
				{
				_setCursor( next );
				return true;
				}
			else
					return false;
			}
	}

	/**
	 * Reposition the cursor to the next element with the specified key.
	 * Returns false if an element with that key is not found.
	 */
	public boolean next( String key ) 
		throws DataException 
	{
		_validate();
		dir.checkStatus();
		return _next( key, true );
	}

	/**
	 * Reposition the cursor to the previous element. Returns false if 
	 * the end of the list is reached.
	 */
	public boolean previous() throws DataException 
	{
		_validate();
		dir.checkStatus();
		FSDEntry ptr = _getCursor();
		if( ptr == null ) 
			{
			return last();
			}
		synchronized( dir )
			{
			FSDEntry prev = ptr.getPrev();
			if( prev != null )
				{
				_setCursor( prev );
				return true;
				}
			else
				return false;
			}
	}
	
	/**
	 * Reposition the cursor to the previous element with the specified key. 
	 * Returns false if an element with that key is not found.
	 */
	public boolean previous( String key ) throws DataException 
	{
		_validate();
		dir.checkStatus();
		return _previous( key, true );
	}

	/**
	 * Reset the cursor to the top-most (first) element.
	 */
	public boolean first() throws DataException 
	{
		_validate();
		dir.checkStatus();
		return _first();
	}

	/**
	 * Reset the cursor to the top-most element matching the specified
	 * key.
	 */
	public boolean first( String key ) throws DataException 
	{
		_validate();
		dir.checkStatus();
		return _next( key, false );
	}

	/**
	 * Reset the cursor to the last element.
	 */
	public boolean last() throws DataException 
	{
		_validate();
		dir.checkStatus();
		return _last();
	}

	/**
	 * Reset the cursor to the last element matching the specified
	 * key.
	 */
	public boolean last( String key ) throws DataException
	{
		_validate();
		dir.checkStatus();
		return _previous( key, false );
	}

	/**
	 * Returns true if there is more data to process from the current
	 * point of the cursor.
	 */
	public boolean hasMoreData() throws DataException 
	{
		_validate();
		dir.checkStatus();
		FSDEntry ptr = _getCursor();
		synchronized( dir )
			{
			// Without a position, more data exists when the directory has a first node; with one,
			// when the current node has a successor.
			return( (ptr != null && ptr.getNext() != null) ||
					(ptr == null && dir.getEntry().getFirstDirNode() != null) ); 
			}
	}	
	
	/**
	 * Destroy the cursor object. After calling this method the cursor
	 * object should/must be discarded by the client.
	 */
	public void destroy() 
	{
		if( dir != null )
			synchronized( dir )
				{
				_setCursor( null );
				dir = null;
				destroyed = true;
				}
	}

	//===============================================================================

	/**
	 * Clones an IDataSharedCursor object. In essence, this is
	 * really an 'snapshot': there is only one underlying value, 
	 * the location of the cursor ("ptr") is different. Thus, updates
	 * in one cursor are reflected in the other. 
	 */
	public IDataSharedCursor getCursorClone()
		throws DataException 
	{
		// A destroyed cursor has a null dir, so this check has to come before any use of dir.
		if ( destroyed )
			{
			throw new DataException( "BAF.0004.0068", BUNDLE );
	  		}	
		
		dir.checkStatus();
		FSDEntry p = null;
		if( ptr != null ) 
			{
			ptr.checkStatus();
			p = ptr.getEntry();
			}
		try {
			// The clone shares the directory and starts at the same entry, and joins the same
			// transaction when one is active.
			return new FSDirCursor( dir, p, txn );
			}
		catch( Exception e )
			{
			throw fs.fatal( e );
			}
	}

	//====================================================================================
	// Support methods

	private void _setKey( FSDEntry ent, String key ) 
								throws FSException
	{
		ent.setKey( _encode( key ) );
	}

	private FSDEntry _encode( Object value )
							throws FSException
	{
		try {
			return fs.createDataChain( FSDataCoder.encode( value ) );
			}
		catch( FSDataCoderException e )
			{
			throw new FSException( "BAF.0000.0003", "FSDirCursor encode Exception", e );
			}
	}

	private void _setValue( FSDEntry ent, Object value ) 
								throws DataException, FSException
	{
		FSDEntry v = null;
		// Identity comparison against the private marker, so no caller value can be mistaken for a
		// request for a new directory.
		if( value == newdir )
			v = _allocRootDirNode();
		else if( value instanceof FSDEntryRef )
			{
			((FSDEntryRef) value).checkStatus();
			FSDEntry val = ((FSDEntryRef) value).getEntry();
			// Entries of type 0 or 1 cannot be linked as a value; any other referenced entry is
			// shared by link instead of being copied.
			if ( (val.getType() == 1) || (val.getType() == 0 ) )
				throw new DataException( "BAF.0004.0069", BUNDLE );
			else
				v = fs.link( val );
			}
		else
			{
			v = _encode( value );
			}
		ent.setData( v );
	}	

	private void _setDirValue( FSDEntryRef dir, IData data ) 
		throws FSException, DataException
	{
		// Builds a fresh chain of directory nodes in cursor order, e.g. three pairs give first=n1,
		// n1<->n2<->n3, last=n3; an empty IData leaves the first and last pointers untouched.
		IDataCursor c = data.getCursor();
		FSDEntry dn = null;
		while( c.next() )
			{
			if( dn == null )
				{
				dn = _allocDirNode();
				dir.getEntry().setFirstDirNode( dn );
				}
			else
				{
				FSDEntry next = _allocDirNode();
				dn.setNext( next );
				next.setPrev( dn );
				dn = next;
				}
			_setKey( dn, c.getKey() );
			_setValue( dn, c.getValue() );
			}
		if( dn != null )
			{
			dir.getEntry().setLastDirNode( dn );
			}
		c.destroy();
	}

	private void _insertBefore( String key, Object value ) throws DataException 
	{
		FSDEntry ptr = _getCursor();
		try { synchronized( dir )
			{
			do
				{
				_startTXN();
				FSDEntry ent = _allocDirNode();
				_setKey( ent, key );
				_setValue( ent, value );
				if( _seedDirectory( ent, true ) == false )
					{
					ptr = _getCursor();
					FSDEntry prev = ptr.getPrev();
					FSDEntry node = ent;
					FSDEntry next = ptr;
					ent.setNext( next );
					ptr.setPrev( node );
					if( prev != null )
						{
						prev.setNext( node );
						ent.setPrev( prev );
						}
					else
						_setFirstNode( node );
					fs.addHashNode( dir.getEntry(), ent );
					_setCursor( ent );
					}
				} while( _endTXN() == false );
			}
		}
		catch( Exception e )
			{
			_abortTXN( e );
			}
	}

	private void _insertAfter( String key, Object value ) throws DataException
	{
		FSDEntry ptr = _getCursor();
		try { synchronized( dir )
			{
			do
				{
				_startTXN();
				FSDEntry ent = _allocDirNode();
				_setKey( ent, key );
				_setValue( ent, value );
				if( _seedDirectory( ent, false ) == false )
					{
					ptr = _getCursor();
					FSDEntry prev = ptr;
					FSDEntry node = ent;
					FSDEntry next = ptr.getNext();
					ptr.setNext( node );
					ent.setPrev( prev );
					if( next != null )
						{
						next.setPrev( node );
						ent.setNext( next );
						}
					else
						_setLastNode( node );
					fs.addHashNode( dir.getEntry(), ent );
					_setCursor( ent );
					}
				} while( _endTXN() == false );
			}
		}
		catch( Exception e )
			{
			_abortTXN( e );
			}
	}

	private boolean _next( String key, boolean curpos ) throws DataException
	{
		_validate();
		FSDEntry ptr = _getCursor();
		synchronized( dir )
			{
			try {
				// When a hash index exists it answers the search; otherwise, or when the current
				// node's key differs from the one sought, a linear scan follows.
				if( dir.getEntry().getDirHashNode() != null )
					{
					if( curpos == false || ptr == null )
						{
						FSDEntry hashNode = fs.firstHashNode( dir.getEntry(), key );
						do 
							{
							// Starts at the first hash node for this key and walks on to the next
							// one, keeping the match only if the stored key really equals it; a
							// null answer means no match.
							if( hashNode == null ) return false;
							FSDEntry dirNode = hashNode.getHashDirNode();
							if( isKeyEqual( dirNode, key ) == true )
								{
								_setCursor( dirNode );
								return true;
								}
							hashNode = fs.nextHashNode( hashNode );
							} 
						while( true );
						}
					else 
						{
						if( isKeyEqual( ptr, key ) == true )
							{
							FSDEntry hashNode = ptr.getHashNode();
							do 
								{
								hashNode = fs.nextHashNode( hashNode );
								if( hashNode == null ) return false;
								FSDEntry dirNode = hashNode.getHashDirNode();
								if( isKeyEqual( dirNode, key ) == true )
									{
									_setCursor( dirNode );
									return true;
									}
								} 
							while( true );
							}
						}
					}
				int scannedNodes = 0;
				FSDEntry next;
				if( ptr == null || curpos == false )
					next = dir.getEntry().getFirstDirNode();
				else
					next = ptr.getNext();
				if( next == null )
					return false;
				else
					{
					boolean ret = false;
					while( next != null )
						{
						FSDEntry ke = next.getKey();
						scannedNodes++;
						Object o = ke != null ? ke.readAllData() : null;
						if( Objects.compare( o, key ) )
							{
							_setCursor( next );
							ret = true;
							break;
							}
						next = next.getNext();
						}
					// A linear scan that visits at least the tree threshold of nodes, e.g. 50
					// nodes against a threshold of 50, requests a hash index for a directory that
					// has none.
					if( scannedNodes >= fs.getTreeThreshold() && dir.getEntry().getDirHashNode() == null )
						fs.requestHashIndex( dir.getEntry() );
					return ret;
					}
				}
			catch( Exception e )
				{
				throw new DataException( WRAPID, BUNDLE, e );
				}
			}
	}

	private boolean isKeyEqual(FSDEntry dn, String key) throws IOException, FSException, FSDataCoderException{
	    boolean ret = false;
	    FSDEntry ke = dn.getKey();
	    // A missing key reads as an empty string here, whereas the linear scan compares a missing
	    // key as null.
	    Object o = ke != null ? ke.readAllData() : "";
	    if( Objects.compare( o, key ) )
            ret = true;
	    return ret;
	}
	
	private boolean _previous( String key, boolean curpos ) throws DataException
	{
		_validate();
		FSDEntry ptr = _getCursor();
		synchronized( dir )
			{
			try {
				if( dir.getEntry().getDirHashNode() != null )
					{
					if( curpos == false || ptr == null )
						{
						FSDEntry hashNode = fs.lastHashNode( dir.getEntry(), key );
						do 
							{
							if( hashNode == null ) return false;
							FSDEntry dirNode = hashNode.getHashDirNode();
							if( isKeyEqual( dirNode, key ) == true )
								{
								_setCursor( dirNode );
								return true;
								}
							hashNode = fs.previousHashNode( hashNode );
							} 
						while( true );
						}
					else 
						{
						if( isKeyEqual( ptr, key ) == true )
							{
							FSDEntry hashNode = ptr.getHashNode();
							do 
								{
								hashNode = fs.previousHashNode( hashNode );
								if( hashNode == null ) return false;
								FSDEntry dirNode = hashNode.getHashDirNode();
								if( isKeyEqual( dirNode, key ) == true )
									{
									_setCursor( dirNode );
									return true;
									}
								} 
							while( true );
							}
						}
					}
				int scannedNodes = 0;
				FSDEntry prev;
				if( ptr == null || curpos == false )
					prev = dir.getEntry().getLastDirNode();
				else
					prev = ptr.getPrev();
				if( prev == null )
					return false;
				else
					{
					boolean ret = false;
					while( prev != null )
						{
						scannedNodes++;
						FSDEntry ke = prev.getKey();
						Object o = ke != null ? ke.readAllData() : null;
						if( Objects.compare( o, key ) )
							{
							_setCursor( prev );
							ret = true;
							break;
							}
						prev = prev.getPrev();
						}
					if( scannedNodes >= fs.getTreeThreshold() && dir.getEntry().getDirHashNode() == null )
						fs.requestHashIndex( dir.getEntry() );
					return ret;
					}
				}
			catch( Exception e )
				{
				throw new DataException( WRAPID, BUNDLE, e );
				}
			}
	}

	private boolean _first() throws DataException 
	{
		synchronized( dir )
			{
			try {
				FSDEntry f = dir.getEntry().getFirstDirNode();
				_setCursor( f );
				if( f != null )
					return true;
				else
					return false;
				}
			catch( Exception e )
				{
				throw new DataException( WRAPID, BUNDLE, e );
				}
			}
	}

	private boolean _last() throws DataException 
	{
		synchronized( dir )
			{
			try {
				FSDEntry l = dir.getEntry().getLastDirNode();
				_setCursor( l );
				if( l != null )
					return true;
				else
					return false;
				}
			catch( Exception e )
				{
				throw new DataException( WRAPID, BUNDLE, e );
				}
			}
	}

	/**
	 * A cursor that was never destroyed still holds its entry; this logs a warning and releases
	 * the position, clearing ptr directly if the release fails.
	 */
	protected void finalize() throws Throwable
	{
		if( ptr != null || dir != null )
			{
			String s1 = null;
			String s2 = null;
			if( ptr != null )
				s1 = ptr.toString();
			if( dir != null )
				s2 = dir.toString();
			fs.warning( "BAF.0000.0025", new String[] { s1, s2 } );
			try {
				FSDEntry ptr = _getCursor();
				if( ptr != null )
					_setCursor( null );
				}
			catch( Exception e )
				{
				this.ptr = null;
				}	
			dir = null;
			}
	}

	public String toString()
	{
		return "(" + "dir=" + (dir != null ? dir.getEntry().toShortString() : "null") +
				" ptr=" + (ptr != null ? ptr.getEntry().toShortString() : "null") + " oid=" + hashCode() + ")";
	}
}

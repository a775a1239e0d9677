package com.wm.app.repov4.sample;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepoEventListener;
import com.wm.app.repov4.IRepoQueue;
import com.wm.app.repov4.IRepoStream;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.ISecurityCredentials;
import com.wm.app.repov4.RepoClient;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryException;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.util.data.MemData;
import com.wm.util.data.Objects;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

/**
 * Sample thread that instantiates the repository client and shows how to make
 * calls to the repository user interface APIs.
 */
public class RepoClientUserAPISample extends Thread
{
  // instance members.
  private RepoClient _clientFactory     = null;// factory which instantiates the repository client
  /**
   * Selects the logon target in the constructor: 1 logs on with "local", 2 with an empty name, 3
   * with "host:port"; any other value makes the constructor throw.
   */
  private int        _mode              = -1;  // 1=standalone, 2=in-server, 3=out-server
  private IRepository _repository       = null; // the repository handle.
  private String     _host              = null; // for mode 3 -- the host name  
  private int        _port              = -1;   // for mode 3 -- the host port
  private IRepoDirectory _rootDirectory = null; // the root directory returned by logon.
  private IRepoEventListener _listener  = null; // exposes abstract listener callback
	
  /**
   * Logs on right away, so a bad mode or a failed logon surfaces as a RepositoryException before
   * the thread is ever started.
   */
  public RepoClientUserAPISample(RepoClient factory, int mode, String host, int port ) throws RepositoryException 
  {
    _clientFactory = factory;
	_repository = _clientFactory.create();
	_mode = mode;
	_host = host;
	_port = port;
	
	if ( _mode == 1 )
	  _rootDirectory = _repository.logon("local", 
	  new ISecurityCredentials() {} );

	else if ( _mode == 2 )
	  _rootDirectory = _repository.logon("", 
	  new ISecurityCredentials() {} );
      
	else if ( _mode == 3 )  
	{
	  // Only mode 3 needs a host; a null or empty host is rejected here, while the port is passed
	  // through unchecked, so -1 would give "host:-1".
	  if ( (_host == null) || (_host != null && _host.length() == 0))
		throw new RepositoryException("invalid host:port setting, host="+_host+", port="+_port);

	  // For example, host "repo1" and port 5555 give the logon string "repo1:5555".
	  _rootDirectory = _repository.logon(_host+":"+_port, 
	  new ISecurityCredentials() {} );
	}
	  
	else 
	  throw new RepositoryException("invalid mode setting "+_mode);  
  }
  
  /**
   * All sample output goes to standard output, prefixed so it can be told apart from the
   * listener's event lines.
   */
  private void log(String msg)
  {
    System.out.println("UserAPISample: "+msg);
  }
  
  /**
   * Example of the use of the repository client APIs.
   */
  public void run() 
  {
	// Every step below runs inside one try, so the first failing call ends the whole walkthrough
	// and later steps are skipped; the catch only logs.
	try
	{
      _listener = new RepoSampleListener();

      // register for events ...
      _repository.registerEventListener("TestLvl1/TestLvl2/TestLvl3", 7, _listener);
      // The same listener is registered on three nested paths with mask 7, so one change deep in
      // the tree may be reported more than once.
      _repository.registerEventListener("TestLvl1/TestLvl2", 7, _listener);
      _repository.registerEventListener("TestLvl1", 7, _listener);

      // start of the TX interface sample...
	  // delete "TestLvl1" if it exists
      // ------------------------------------------------
	  if ( _rootDirectory.containsKey("TestLvl1") )
	    _rootDirectory.delete("TestLvl1");

      // Commit the directory delete action...
      // ------------------------------------------------
      _repository.commit();
      
	  // Create a 1-level deep directory
	  // ------------------------------------------------
     IRepoDirectory TestLvl1Ctx = 
	 _rootDirectory.createDirectory("TestLvl1");

     // Create a 2-level deep directory
	 // -------------------------------------------------------
	 IRepoDirectory TestLvl2Ctx = 
	 _rootDirectory.createDirectory("TestLvl1/TestLvl2");
	 
     // Create a 3-level deep directory and keep reference
	 // -----------------------------------------------------
 	 IRepoDirectory TestLvl3Ctx = 
     TestLvl2Ctx.createDirectory("TestLvl3");
	 
	// destroy all directories (NOTE: they are logical containers only)
	  TestLvl1Ctx.destroy();
	  // Only the in-memory handles are released here; the directories themselves remain and are
	  // made permanent by the next commit.
	  TestLvl2Ctx.destroy();
	  TestLvl3Ctx.destroy();	  

      // Commit the directory creates...
      // ------------------------------------------------
      _repository.commit();
      
      // unsubscribe to events ...
      _repository.unregisterEventListener("TestLvl1/TestLvl2/TestLvl3", 1, _listener);
      // Unregistration passes 1 while registration passed 7, so after this point only what that
      // value covers is removed for each path.
      _repository.unregisterEventListener("TestLvl1/TestLvl2", 1, _listener);
      _repository.unregisterEventListener("TestLvl1", 1, _listener);
     
	  // test deleting a 4th-level reference...
	 // -----------------------------------------------------
	 IRepoDirectory dir =  
	 _rootDirectory.createDirectory("TestLvl1/TestLvl2/TestLvl3/TestLvl4");
	 
	 // destroy the reference and delete it...
	 dir.destroy();  
     // The handle is destroyed first and then the entry is deleted by path from the root, so the
     // delete does not go through a released handle.
     _rootDirectory.delete("TestLvl1/TestLvl2/TestLvl3/TestLvl4");
	 
      // commit the reference delete action...
      // ------------------------------------------------
      _repository.commit();
      
      // acquire the "TestLvl3" level of folders
	 // ------------------------------------------------
	 dir =  _rootDirectory.getDirectory("TestLvl1/TestLvl2/TestLvl3");
	 
	 // insert a java string at 3rd-level ("TestLvl3") folder
	 // ------------------------------------------------
	 dir.insert("String", "This is a java string"); 	 
	 
	 // insert a java integer
	 // ------------------------------------------------
	 dir.insert("Integer", new Integer(123));	 
	 
	 // insert a java long
	 // ------------------------------------------------
	 dir.insert("Long", new Long(456));	 
	 
	 // insert a java byte
	 // ------------------------------------------------
	 dir.insert("Byte", new Byte("7"));	 
	 
	 // insert a java boolean
	 // ------------------------------------------------
	 dir.insert("Boolean", new Boolean(true));	 
	 
	 // insert a java chararacter
	 // ------------------------------------------------
	 dir.insert("Character", new Character('A'));	 
	 
	 // insert a java date
	 // ------------------------------------------------
	 dir.insert("Date", new Date());	 
	 
	 // insert a byte array
	 // ------------------------------------------------
	 byte[] b = { 0, 1, 2, 3, 4, 5, 6 };
	 // Primitive arrays are stored as single values and later read back with matching array casts,
	 // so their element type must not change.
	 dir.insert("byte array", b);
	 
	 // insert a int array
	 // ------------------------------------------------
	 int[] ii = { 1, 2, 3, 4, 5, 6, 7 };
	 dir.insert("int array", ii);
	 
	 // insert a float array
	 // ------------------------------------------------
	 float[] f = { (float)1.1, (float)1.2, (float)1.3, (float)1.4, 
	           (float)2.2, (float)2.3 };
	 // The float literals are cast because Java literals such as 1.1 are double by default.
	 dir.insert("float array", f);
	 
	 // insert a object array
	 // ------------------------------------------------
	 Object[] oo = { new Long(888), new String("sarray"), 
	                 new Integer(777) };
	 // A mixed Object array is stored as one value; its elements keep their own types on
	 // read-back.
	 dir.insert("Object array", oo);
	 
	 // insert an IData "references" sub-hierarchy ...
     IData data = new SampleBasicData();
     // Stores a MemData subclass; its equals compares content, so a copy read back can be checked
     // against the original.
     dir.insert("IData", data);
	 
     // destroy the "TestLvl3" level of folders
	 // ------------------------------------------------
 	 dir.destroy();

      // commit inserts into hierarchy "TestLvl3" level
      // ------------------------------------------------
      _repository.commit();
      
     // acquire the "TestLvl2" level of folders
	 // ------------------------------------------------
	 dir = _rootDirectory.getDirectory("TestLvl1/TestLvl2");
	 
	 // create a new repo-managed IData record
	 // ------------------------------------------------
	 IData d = dir.createData("MyIData");
	 
     // destroy the "TestLvl2" level of folders
	 // ------------------------------------------------
 	 dir.destroy();

      // commit the creation of an IData directory
      // --------------------------------------------------
      _repository.commit();
      
     // acquire the "TestLvl2" level of folders again
	 // ------------------------------------------------
	  dir = _rootDirectory.getDirectory("TestLvl1/TestLvl2");

	// create a new repo-managed queue
      // --------------------------------------------------
	  IRepoQueue queue = dir.createQueue("MyQueue");

     // destroy the "TestLvl2" level of folders
	 // ------------------------------------------------
 	 dir.destroy();

	// destroy the queue handle
      // --------------------------------------------------
	  queue.destroy();
	  
      // commit the creation of an queue directory
      // --------------------------------------------------
      _repository.commit();
      
     // acquire the "TestLvl2" level of folders again
	 // ------------------------------------------------
	  dir = _rootDirectory.getDirectory("TestLvl1/TestLvl2");
	  
     // read IData into memory
	 // ------------------------------------------------
	 d = (IData)dir.get("MyIData");
	  
     // populate entries ..
	 // ------------------------------------------------
	 IDataSharedCursor c = d.getSharedCursor();
	 // insertBefore after insertAfter places "String2" ahead of the cursor's current entry, not at
	 // the end of the record.
	 c.insertAfter("String1", "MyData");
	 c.insertBefore("String2", "YourData");
	 
	 // create a nested IData
	 // ------------------------------------------------
	 IData dd = c.insertDataAfter("newIData");
	 // The shared cursor is released once the nested record exists; the nested IData is then
	 // filled through its own cursor.
	 c.destroy();
	 
     // populate nested IData entries
	 // ------------------------------------------------
	 IDataSharedCursor cc = dd.getSharedCursor();
	 cc.insertAfter("String3", "newData");
	 cc.destroy();
	 
     // destroy the data reference
	 // ------------------------------------------------
 	 dir.destroy();
 
 	 // commit the IData updates
      // --------------------------------------------------
      _repository.commit();
     
	  // acquire the "TestLvl2" level of folders again
	  // ------------------------------------------------
	  dir = _rootDirectory.getDirectory("TestLvl1/TestLvl2");
	  
     // load up the repo-managed QUEUE into memory
	 // ------------------------------------------------
	 queue = (IRepoQueue)dir.get("MyQueue");

	 // destroy the queue reference (in memory)
	 // ------------------------------------------------
	 queue.destroy();

	 // now, re-acquire a new reference
	 // ------------------------------------------------
	 queue = dir.getQueue("MyQueue");
	  
     // enqueue some entries (strings, integer, long, float) ...
	 // ------------------------------------------------
	 queue.enqueue("Queued String");
	 // Entries are taken out in the order they went in, and the casts below rely on that exact
	 // order; reordering these calls breaks the casts.
	 queue.enqueue(new Integer(123));
	 queue.enqueue(new Long(456));
	 queue.enqueue(new Float(123));
	 queue.enqueue(new SampleBasicData());

	 // dequeue entries
	 // ------------------------------------------------
	 String s = (String)queue.dequeue(0);
	 // Each dequeue(0) takes the current head, so the five calls undo the five enqueues above in
	 // the same order.
	 Integer i = (Integer)queue.dequeue(0);
	 Long l = (Long)queue.dequeue(0);
	 Float ff = (Float)queue.dequeue(0);
	 d = (IData)queue.dequeue(0);

	 // destroy the data reference and the queue
	 // ------------------------------------------------
 	 dir.destroy();
	 // The queue handle is released after the directory handle; both go before the commit that
	 // makes the dequeues permanent.
	 queue.destroy();

	 // commit the queue operations
	 // --------------------------------------------------
	 _repository.commit();

	 // acquire the "TestLvl2" level of folders again
	 // ------------------------------------------------
 	 dir = _rootDirectory.getDirectory("TestLvl1/TestLvl2");
	 
     // acquire an item from "TestLvl2" of type IData
	 // ------------------------------------------------
	 Object o = dir.get("MyIData");

	 // insert the newly fetched IData into the Hierarchy ...
	// ------------------------------------------------
    dir.insert("MyIDataRef", o);

	  // acquire the "TestLvl3" level of folder to retrieve references
	 // ------------------------------------------------
	 IRepoDirectory dir1  =
	 _rootDirectory.getDirectory("TestLvl1/TestLvl2/TestLvl3");
	 
	 // acquire a reference to a value
	 // ------------------------------------------------
	 o = dir1.getValueReference("Integer");

	 // insert the newly fetched "Integer (VALUE)" into the Hierarchy ...
	// ------------------------------------------------
    dir.insert("IntegerRef", o);

    // acquire a reference to a value
	// ------------------------------------------------
	o = dir1.getValueReference("String");

	 // insert the newly fetched "String (VALUE)" into the Hierarchy ...
	// ------------------------------------------------
    dir.insert("StringRef", o);

   // destroy the "TestLvl3" level of folders and the "TestLvl2"
	// ------------------------------------------------
 	dir1.destroy();
 	// Both the level-3 and level-2 handles are released before the commit, in line with the
 	// release-then-commit pattern used throughout.
 	dir.destroy();
 	   
      // commit the operations
      // --------------------------------------------------
      _repository.commit();
     
	 // acquire the "TestLvl1" level of folders
	 // ------------------------------------------------
	 dir = _rootDirectory.getDirectory("TestLvl1");
	 
	    // create a value-link ...
     dir.createLink("StringLink", "TestLvl1/TestLvl2/TestLvl3/String");
 
	    // create a value-link ...
     dir.createLink("IntegerLink", "TestLvl1/TestLvl2/TestLvl3/Integer");
	 
	  // create a value-link ...
	 dir.createLink("IntegerLink2", "TestLvl1/TestLvl2/IntegerRef");

	   // destroy the "TestLvl1" level of folders
	 // ------------------------------------------------
 	 dir.destroy();
	 
	 
	 // commit the link creations
	 // -------------------------------------------------------
	 _repository.commit();
	 
	 // acquire the "TestLvl1", "TestLvl2" and "TestLvl3" levels of folders...
	 // ---------------------------------------
     IRepoDirectory dir2 = null;
	 // All three levels are fetched fresh after the commit so that the reads below see the stored
	 // values, links and references.
	 dir = _rootDirectory.getDirectory("TestLvl1");
	 dir1 = _rootDirectory.getDirectory("TestLvl1/TestLvl2");
	 dir2 = _rootDirectory.getDirectory("TestLvl1/TestLvl2/TestLvl3");
	 
	 String s1 = (String)dir2.get("String");
	 Integer i1 = (Integer)dir2.get("Integer");
	 Long L1 = (Long)dir2.get("Long");
	 Byte b1 = (Byte)dir2.get("Byte");
	 Boolean B1 = (Boolean)dir2.get("Boolean");
	 Date dte = (Date)dir2.get("Date");
	 // The doubled casts have no extra effect; one array cast is enough.
	 byte[] ba1 = (byte[])dir2.get("byte array");
	 int[] ii1 = (int[])dir2.get("int array");
	 Object[] oo1 = 
	 (Object[])dir2.get("Object array");
	 
	 IData data1 = (IData)dir2.get("IData");
	 
	 IData mydata = (IData)dir1.get("MyIData");
	 
	 // Links are read through the directory that owns them and resolve to the target value, so the
	 // casts follow the target's type.
	 String s2 = (String)dir.get("StringLink");
	 Integer i2 = (Integer)dir.get("IntegerLink");
	 // "IntegerLink2" points at a reference, which itself points at "Integer", so this reads
	 // through two indirections.
	 Integer i3 = (Integer)dir.get("IntegerLink2");
	 
	 // References inserted into level 2 read back as the level-3 values they point at.
	 String s3 = (String)dir1.get("StringRef");
	 Integer i4 = (Integer)dir1.get("IntegerRef");
	 
	 IData idata = (IData)dir1.get("MyIDataRef");

	 	// destroy references
	// ------------------------------------------------ 
	dir.destroy();
	dir1.destroy();
	dir2.destroy();
	
      // commit after releasing the "Test..." directory handles.
      // ------------------------------------------------
      _repository.commit();  
	 
	// acquire stand alone folder
	// ---------------------------
	dir = _rootDirectory.getDirectory("TestLvl1/TestLvl2/TestLvl3");
	
	// update "String" in hierarchy
	 // ------------------------------------------------
	 String ss = (String)dir.get("String");
	// The value fetched just before is the one committed earlier; the update becomes permanent
	// only at the next commit.
	dir.update("String", "New Java String");
	
	 // commit the changes
	 // ------------------------------------------------ 
	 _repository.commit();

	 // rename "Long" in hierarchy
	// ------------------------------------------------
	 Long ul = (Long)dir.get("Long");
	 // After this rename, later code must use "NewLong"; reads under "Long" will no longer find
	 // the entry.
	 dir.rename("Long", "NewLong");
	 
	// delete "Date" from hierarchy
      // ------------------------------------------------ 
  	 dir.delete("Date");
	 // The rename, the delete and the release of the handle all become permanent together at the
	 // commit that follows.
	 dir.destroy();
	
      // commit the changes
      // ------------------------------------------------
      _repository.commit();
      
	 dir = _rootDirectory.getDirectory("TestLvl1");

	 // Checking first keeps the delete from acting on an entry that is not a link or that is
	 // missing.
	 if ( dir.isLink("StringLink") )
	   dir.deleteLink("StringLink");
	 
	 // The handle is released before the commit, as with every other handle in the sample.
	 dir.destroy(); // destroy handle ...
	 
	 // commit the changes
     // ------------------------------------------------
     _repository.commit();
     
     // Create versions of an existing item
	 // Increment version on a Value Node referenced by a path...
	 // ------------------------------------------------
	 _rootDirectory.incrementVersion("TestLvl1/TestLvl2/TestLvl3/String");
	 
	 // get a new version and update it..
	 // ------------------------------------------------
	 String vs = (String) 
	 _rootDirectory.get( "TestLvl1/TestLvl2/TestLvl3/String" );
	// The update follows incrementVersion, so it writes the new version while the older one stays
	// readable.
	_rootDirectory.update( "TestLvl1/TestLvl2/TestLvl3/String", 
	 "Updated String after incrementVersion" );
	 
	 // How many versions of a Value Node referenced by a path...
	// ------------------------------------------------
	int v = _rootDirectory.getCurrentVersion("TestLvl1/TestLvl2/TestLvl3/String");

	// getAsVersion takes an absolute version number, while getAsRelativeVersion counts back from
	// the current one: 0 is current and -1 is the one before.
	Object vo = _rootDirectory.get( "TestLvl1/TestLvl2/TestLvl3/String" );
	     
	// Get an specific version of an item referenced by a hierarchy path...
	// ------------------------------------------------
	vo = _rootDirectory.getAsVersion( "TestLvl1/TestLvl2/TestLvl3/String", v );
	     
	// Get version 1 of a Value Node referenced by a path...
	// ------------------------------------------------
	vo = _rootDirectory.getAsVersion("TestLvl1/TestLvl2/TestLvl3/String", 1);
	     
	// Get relative version 0 of a Value Node referenced by a path...
        // ------------------------------------------------
	vo = _rootDirectory.getAsRelativeVersion("TestLvl1/TestLvl2/TestLvl3/String", 0);
	      
	// Get relative version -1 of a Value Node referenced by a path...
	// ------------------------------------------------
	vo = _rootDirectory.getAsRelativeVersion("TestLvl1/TestLvl2/TestLvl3/String", -1 );
	     
	// delete the oldest version...
	// ------------------------------------------------
	_rootDirectory.deleteOldestVersion("TestLvl1/TestLvl2/TestLvl3/String");

	// commit changes of version control operations
	// ------------------------------------------------
	_repository.commit(); 

	// test and update entry conditionally
	// ------------------------------------------------
	boolean updated;
	
	// Swaps the value only when the stored value equals the expected one; the second call uses a
	// value that does not match, so it is expected to return false.
	updated=_rootDirectory.testAndSet("TestLvl1/TestLvl2/TestLvl3/String", "Updated String after incrementVersion", 
	              "Updated String after testAndSet");
	    
	// test and update entry conditionally again
	// ------------------------------------------------
	updated=_rootDirectory.testAndSet("TestLvl1/TestLvl2/TestLvl3/String", "Non-matching String", 
	              "Updated String after testAndSet again");
	    
	// stream test
	// ------------------------------------------------
	OutputStream outStr1 = null;
	// The stream tests below write the same 256 bytes twice to one path.
	OutputStream outStr2 = null;
	InputStream inStr = null;
	// The buffer holds the byte values 0 through 255; (byte)j wraps 128 to 255 into -128 to -1.
	byte[] bytes1 = new byte[256];
	
	// Filling the buffer this way gives one of each byte value, in order.
	for ( int j=0; j < bytes1.length; j++)
	 bytes1[j] = (byte)j;
	    
	// open and write to an output stream
	// ------------------------------------------------
	outStr1 = _rootDirectory.createRepoOutputStream("TestLvl1/TestLvl2/TestLvl3/Stream1");
	// The first write goes one byte at a time; the second writes the whole array in a single call.
	for ( int j=0; j < bytes1.length; j++)
	  outStr1.write(bytes1[j]);
	 // Closing ends the write so that the stream can be reopened and appended to.
	 outStr1.close();
	    
	// open and write a second time (the expected length is twice the bytes written)
	// ------------------------------------------------
	outStr2 = _rootDirectory.getRepoOutputStream("TestLvl1/TestLvl2/TestLvl3/Stream1");
	// Reopening with get rather than create appends, so the total length becomes 2 × 256 = 512.
	outStr2.write(bytes1);
	outStr2.close();
	    
	//open and read what was written above to the stream
	// ------------------------------------------------
	inStr = _rootDirectory.getRepoInputStream("TestLvl1/TestLvl2/TestLvl3/Stream1");
	    
	// check status and length of the completed stream
	// ------------------------------------------------
	if ( !((IRepoStream)inStr).isComplete() )
	  System.out.println("isComplete on Closed Stream returned false");
	    
	// Expects the exact status text "Complete" on a stream that has been closed.
	if ( !((IRepoStream)inStr).getStatus().equals("Complete") )
	  System.out.println("getStatus on Closed Output Stream returned wrong value");
	    
	// Expects 512, the two writes of 256 bytes each.
	if ( ((IRepoStream)inStr).getLength() != bytes1.length*2 )
	  System.out.println("getLength on Input Stream returned wrong value");
	    
	// Reads until the end marker -1; the data itself is not checked.
	int byteRead=0;
	while ( byteRead != -1 )
	  byteRead = inStr.read();
	    
	// The input stream is closed after it is drained.
	inStr.close();
	
      // iterate over "TestLvl3"
      // ------------------------
      dir = _rootDirectory.getDirectory("TestLvl1/TestLvl2/TestLvl3");
 
      // keys() walks entry names and each name is read back with get; elements() below walks the
      // values directly.
      Enumeration e = dir.keys();
      while (e.hasMoreElements()) 
      {
        String key = (String)e.nextElement();
        Object value   = dir.get(key);
      }
	 
      // This enumeration walks values only, so the key of each value is not available here.
      e = dir.elements();
      while ( e.hasMoreElements() )
      {
         Object val = e.nextElement();
      }
	 
	 // destroy OBJECT
      // ------------------------------------------------
	 dir.destroy();
	 
	 // commit
      // ------------------------------------------------
	 _repository.commit();  
	   
	 // ************** TRANSACTIONAL INTEGRITY TEST **************
	  
	// TX refresh
	//-----------------------------
	dir = _rootDirectory.getDirectory("TestLvl1/TestLvl2/TestLvl3");
	// The queue, the record and both directories are opened before the changes so that a single
	// rollback covers all of them.
	queue=_rootDirectory.getQueue("TestLvl1/TestLvl2/MyQueue");
	data = (IData)_rootDirectory.get("TestLvl1/TestLvl2/MyIData");

	// Changes made through this cursor join the repository transaction and are undone by the
	// rollback below.
	IDataSharedCursor cursor = data.getSharedCursor();
	  
	// Changes to a second directory level are in the same transaction as well.
	dir1 = _rootDirectory.getDirectory("TestLvl1/TestLvl2");

	// do i/o Tx operations...
	    
	// OBJECT INSERT
	// --------------
	dir.insert("Trans1","Transaction insert into 3rd level directory");
	// Deleting "String" here is undone by the rollback, so the read after the rollback is expected
	// to find it again.
	dir.delete("String");
	    
	// IDataSharedCursor
	// ------------------
	cursor.insertAfter("Trans2","IDataSharedCursor insertAfter");
	    
	// IRepoQueue
	// -----------
	queue.enqueue("IRepoQueue Trans entry");
  
	// data reference at higher level
	// --
	dir1.insert("Trans4","Transaction insert into 2nd level directory");

	// ROLLBACK the updates ...
	// -------------------------
	_repository.rollback();
	 
	// After the rollback "String" should be present and "Trans1" absent.
	String verify=(String)dir.get("String");

	// re-do Tx operations...
	// 	
	dir.insert("Trans1","Transaction insert into 3rd level directory");
	// The same changes are repeated and this time committed, so "String" is deleted for good.
	dir.delete("String");

	// INSERT REPOSITORY API SUPPORTED BY CURSOR
	// ------------------------------------------
	cursor.insertAfter("Trans2","IDataSharedCursor insertAfter");

	// INSERT REPOSITORT API SUPPORTED BY QUEUE
	queue.enqueue("IRepoQueue Trans entry");
	           
	// data reference at higher level
	// --
	dir1.insert("Trans4","Transaction insert into 2nd level directory");

	// COMMIT these ...
        // ----------------
	_repository.commit();
	   
	// After the commit "Trans1" should be readable.
	verify=(String)dir.get("Trans1");
	    
	// destroy queue handles
	//-----------------------------
	queue.destroy();
	    
	// destroy data handle
	//----------------------------
	cursor.destroy();

	// destroy directory handles
	//-----------------------------
	dir.destroy();
	// The handles are released before the commit, which makes the changes above permanent.
	dir1.destroy();

	// commit the above updates
	// -------------------------
	_repository.commit();

	// acquire stand alone folder
	// ---------------------------
	dir = _rootDirectory.getDirectory("TestLvl1/TestLvl2/TestLvl3");

	// commit
	// ------------------------------------------------
	_repository.commit(); 

	// update entries
	// ------------------------------------------------ 
	dir.update("Byte", new Byte("2"));
	// The text "false" gives false; any other text would also give false, only "true" (in any
	// case) gives true.
	dir.update("Boolean", new Boolean("false"));
	// The handle is released before the commit, as elsewhere.
	dir.destroy();
	    
	// commit changes of updates ...
	// ------------------------------------------------
	_repository.commit(); 
	
      // ************* PERSISTENT REPOSITORY CONNECTIVITY RELATED API SAMPLE *****************
 
      // these are all repository entries destined for the persistent store
	  // and should be ascertained on reconnection.
 
	// acquire a directory handle...
	// -------------------------------
      dir = _rootDirectory.getDirectory("TestLvl1/TestLvl2");
	    
	// retry a limited number of times if the connection fails ...
	// --------------------------------------------------------------   
	int retry = 0;
	// Each pass reruns the whole sequence from a known state, so the leftover cleanup at the top
	// makes a retry safe to repeat.
	while (true) 
	{
        // Every step commits on its own, so a dropped connection can leave any of the earlier
        // steps already stored; the cleanup handles that.
        try 
	  {
	    // reconnection API sample ...
	    
	 // cleanup the previous execution attempt result
	 // -------------------------------------------------------
	 if ( dir.containsKey("clusterEntry") )
	 {  
	   // This is done only when an earlier pass left the entry behind, and it is committed before
	   // the new insert.
	   dir.delete("clusterEntry");
         // Committing the cleanup separately means the insert below does not fail because the key
         // already exists.
         _repository.commit();
	 }
	    
	// now insert "cluster sample data"
	// --------------------------------
       dir.insert("clusterEntry","clusterData");
        // Each change is committed at once, so a connection failure loses at most one step.
        _repository.commit();
	     
	// now read it out ...
	// --------------
	String ce = (String)dir.get("clusterEntry");
	    
	// update it...
	dir.update("clusterEntry", "new"+ce);
	// Stores "new" plus the value just read, for example "newclusterData".
	_repository.commit();
	     
	// delete it ...
        dir.delete("clusterEntry");  
        // The final delete leaves no "clusterEntry" behind when the loop ends normally.
        _repository.commit();

        // Only a pass that reaches here without a connection failure ends the loop.
        break;
	 } 
	 catch (RepositoryConnFailedException rcfe) 
	{
        // The counter is tested before it goes up, so the fifth failure is rethrown after four
        // retries, with no delay between tries.
        if (retry++ > 3)
          throw rcfe;

        // Only RepositoryConnFailedException is retried; any other exception leaves the loop and
        // is handled by the outer catch.
        continue;
      }
	}
	   
	// Now Create 'Cluster' queue for testing, and keep the handle....
	// ---------------------------------------------------------------
	IRepoQueue enqQueue = dir.createQueue("clusterQueue");
  
	// now do the queing ops.
	   
	// retry a limited number of times if the connection fails ...
	// --------------------------------------------------------------   
	retry = 0;
	// Retries cover only the enqueue and its commit; the queue was created once, outside the loop.
	while (true) 
	{
        // A retry after a failed commit may enqueue the entry again if the earlier enqueue had in
        // fact been stored.
        try 
	    {
	 	 // now insert "cluster sample data"
		// ---------------------------------
	       enqQueue.enqueue("clusterQueueData");			      
	       _repository.commit();
	     
	       // Leaves the loop after a successful commit.
	       break;
    }
	 catch (RepositoryConnFailedException rcfe) 
	 {
        // Same limit as above: the fifth failure is rethrown.
        if (retry++ > 3)
          throw rcfe;

        // Tries the enqueue again with no delay.
        continue;
      }
	}
	
	// Now get handle for 'IData' preloaded earlier...
	// ------------------------------------------------
	data = (IData)_rootDirectory.get("TestLvl1/TestLvl2/MyIData");
	
	// obtain a IDataSharedCursor from the persistent IData instance
	// -------------------------------------------------------------
	cursor = data.getSharedCursor();
	    
	// retry a limited number of times if problems occur ...
	// --------------------------------------------------------------   
	retry = 0;
	// DataException and connection failures share one counter, so together they allow four retries
	// before the next failure is rethrown.
	while (true) 
	{
        // The cursor's leftover entry is removed first so that every pass starts from the same
        // state.
        try 
	    {
	      // if previous updates were made, delete it first.
              if ( cursor.first("clusterIDataEntry") )
                  cursor.delete();
			 
	      // now insert "cluster sample data"
	      cursor.insertAfter("clusterIDataEntry","clusterIData");
	     	
		 
	      // now read it out ...
	     // --------------
	     String cd = (String)cursor.getValue();
	    
	     // update it...
		  cursor.setValue( "new"+cd );
		    
		  // delete it ...
		  cursor.delete();
	      
		// commit ...
		 _repository.commit();

	     // Leaves the loop only after the commit succeeds.
	     break;
      } 
		catch (DataException de) 
		{
        // DataException draws on the same retry count as connection failures.
        if ( retry++ > 3 )
          throw ( de );

        // Tries the whole cursor sequence again.
        continue;
      } 
	 catch (RepositoryConnFailedException rcfe) 
	 {
        // Same limit, counted together with DataException.
        if (retry++ > 3)
          throw rcfe;

        // Tries the whole cursor sequence again.
        continue;
      }
	} // while - true

	// Close Cursor, Destroy Directory, and Queue Handles...
	// ------------------------------------------------------
	cursor.destroy();
	// The handles are released and the final commit ends the sample.
	dir.destroy();
	// The queue handle created before the retry loops is released here.
	enqQueue.destroy();
	// The last commit makes the release of the handles permanent.
	_repository.commit(); 
 }
 catch(Exception e) 
 { 
	// getMessage may be null, which would print as "null"; the stack trace follows.
	log(e.getMessage());
	// The trace goes to standard error, while the log line goes to standard output.
	e.printStackTrace(); 
  }
 }
 
  /**
   * An inner class, so it can read the enclosing sample's _mode and log.
   */
  class RepoSampleListener implements IRepoEventListener 
   {
     public RepoSampleListener()
	 {
	 }
	/**
	 * Scans every field in the event; keys other than the four named ones are ignored, and a
	 * missing key leaves its value null.
	 */
	public void handleEvent( IData event ) 
	{
	  String         path=null;
	  String         action=null;
	  String         key=null;
      String         operation=null;

	  // The cursor is never destroyed, unlike the shared cursors in run.
	  IDataCursor    cursor = event.getCursor();

	  while( cursor.next() ) 
	  {
	    String k = cursor.getKey();

		// If a key repeats, the last value wins.
		if ( k.equals("path") )
	      path = (String)cursor.getValue();

		if ( k.equals("action") )
	      action = (String)cursor.getValue();

		if ( k.equals("target") )
	      key = (String)cursor.getValue();

		if ( k.equals("operation") )
	      operation = (String)cursor.getValue();
      }

      // Shown only when _mode is outside 1 to 3, which the constructor already rules out.
      String serverCfg = "***ERROR***";
	  if ( _mode == 1 ) 
	    serverCfg = "STANDALONE";
	  else if ( _mode == 2 )
	    serverCfg = "IN-PROCESS";
	  else if ( _mode == 3 )
	    serverCfg = "OUT-PROCESS";

	  // Any of the four fields may print as "null" if the event did not carry it.
	  log(serverCfg+"--> EVENT:"+path+", action="+action+", on target key="+key+", operation="+operation);
	}
	}
	
  /**
   * Sample wrapper for the IData, used to test storing IData "references" in the
   * repository hierarchy.
   */
  class SampleBasicData extends MemData
  {
	/**
	 * No content is set up here; the record starts empty.
	 */
	public SampleBasicData()
	{
      super();
	}
	
	/**
	 * Returns this subclass so that copies of the record keep the content-based equals below.
	 */
	public MemData newInstance()
	{
	  return new SampleBasicData();
	}

	/**
	 * Compares the data content with another IData.
	 */
	public boolean equals(Object o) 
	{
 	  // Anything that is not an IData, null included, is never equal.
 	  if (!(o instanceof IData)) 
 		return false;

 	 // Equality follows content, so two records with the same entries are equal even when they are
 	 // different objects.
 	 return Objects.dataCompare(this,(IData)o);
    }
  }
  
}

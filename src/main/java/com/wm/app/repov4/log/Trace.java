package com.wm.app.repov4.log;

import com.wm.util.io.DailyFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Trace
{
   // TraceListener stuff
   public static final int MAXCAT = 63;      // maximum category code
   /**
    * Levels fit in one byte; a stored level is read back as unsigned so 255 does not become -1.
    */
   public static final int MAXLEV = 255;     // maximum trace level code

   // Types of listeners
   private PrintStreamListener      _psListener       = null;    // caller's direct print stream

   private boolean                  _psTimestamp      = true;    // print stream listener timestamps

   // Array of TraceListeners
   private ListenerInfo            _listenArray[];
   private int                     _listenArrayInit  = 16;
   private int                     _listenArrayIncr  = 16;
   private int                     _listenArrayCap   = 0;
   private int                     _listenArrayCnt   = 0;

   private boolean                 _enableThreadName = false;        // indicates if thread ID should be tagged to messages
   private String                  _traceOrigin      = null;         // trace may optionally be tagged with entity name

   /**
    * Next rollover time shared by the print stream listeners; when passed, the current file is
    * closed and a new daily file is opened.
    */
   private long   						_midnite;

   private String   _logFileName;
   

   class PrintStreamListener implements TraceListener {
	   OutputStreamWriter _ps;
	   MessageFormatter _mf = null;
	   String _newLine;
	   boolean _daily = false;

	   public PrintStreamListener(OutputStreamWriter ps) {
		   _newLine = System.getProperty("line.separator", "\n");
		   _midnite = DailyFileUtil.getMidnightTime();
		   _ps = ps;
	   }

	   public PrintStreamListener(OutputStreamWriter ps,MessageFormatter mf) {
		   _newLine = System.getProperty("line.separator", "\n");
		   _midnite = DailyFileUtil.getMidnightTime();
		   _ps = ps;
		   _mf = mf;
	   }

	   public void trace(Trace trace,Object obj) {
		   MessageObject mo = null;
		   synchronized(this) {
			   try {
				   // Only MessageObject is accepted; another type throws ClassCastException, which
				   // this catch does not cover.
				   mo = (MessageObject)obj;
				   if (_psTimestamp)
					   _ps.write(mo.getTimeString());
				   // _mf may be null (setPrintStream(ps) passes null), in which case the message
				   // ID is written.
				   _ps.write(_mf != null ? _mf.format(mo) : mo.getId());
				   _ps.write(_newLine);
				   _ps.flush();
				   
				   if (_daily && System.currentTimeMillis() >= _midnite) {
					   // Reopens through initLogFile, which uses _logFileName; a null result
					   // keeps the current stream and retries on the next write.
					   OutputStreamWriter next = initLogFile();
					   if (next != null) {
						   OutputStreamWriter old = _ps;
						   _ps = next;
						   _midnite = DailyFileUtil.getMidnightTime();
						   old.close();
					   }
				   }
			   } catch (IOException exc) {}
		   }
	   }
   };


   // Tracking information for a listener in a listener array.
   class ListenerInfo
   {
      byte[]        _filterLevels;
      TraceListener _listener;

      ListenerInfo(TraceListener l) {
    	  _listener     = l;
    	  // A level of 0 passes only messages of level 0 or below, so a new listener gets only
    	  // level 0 traffic until its levels are set.
    	  _filterLevels  = new byte[MAXCAT+1]; // filter levels for each category
    	  // ensure we initialize levels to 0
    	  for (int i=0;i<=MAXCAT;i++)
    		  _filterLevels[i] = 0;

      }

      /**
       * Resets filter levels for ALL categories to 0
       */
      public synchronized void resetFilterLevels() {
    	  for (int i=0;i<=MAXCAT;i++)
    		  _filterLevels[i] = 0;
      }

      /**
       * Sets default filter level (inclusive) for one or all categories.
       *
       * @param cat     The category of messages to be filtered (ALLCATS for all)
       * @param lev     Maximum level (inclusive) to be sent to the listener.
       */
      public synchronized void setFilterLevel(int cat,int lev) {
    	  // Truncate arguments which might be out of range
    	  if (lev > MAXLEV)
    		  lev = MAXLEV;
    	  // ALLCATS is -1 and must be tested before clamping, since negative categories other than
    	  // -1 are not clamped and would index out of range.
    	  if (cat == ALLCATS) {
    		  for (int i=0;i<=MAXCAT;i++)
    			  _filterLevels[i] = (byte)lev;
    	  } else {
    		  if (cat > MAXCAT)
    			  cat = MAXCAT;
    		  _filterLevels[cat] = (byte)lev;
    	  }
      }

      /**
       * Resets filter level to 0
       *
       * @param cat        The category for which the level will be reset.
       */
      public synchronized void resetFilterLevel(int cat) {
    	  if (cat == ALLCATS) {
    		  for (int i=0;i<=MAXCAT;i++)
    			  _filterLevels[i] = 0;
    	  } else {
    		  if (cat > MAXCAT)
    			  cat = MAXCAT;
    		  _filterLevels[cat] = 0;
    	  }
      }

      private void trace(int cat,int lev,Object obj) {
    	  // Masks the signed byte back to 0..255; a message goes through when its level is not
    	  // above the stored limit.
    	  int i = 0x000000FF & (int)_filterLevels[cat];
    	  if (i >= lev)
    		  _listener.trace(Trace.this,obj);
      }

   };

   // Wildcards for setFilterLevels and resetFilterLevels()
   public static final int ALLCATS = -1;     // apply to ALL message categories
   public static final int ALLLEVS = -1;     // apply to all message levels

   /**
    * Constructs a <b>Trace</b> object without a log file name.
    */

   // constructor
   public Trace() {
	   construct(null,null);
   }

   public Trace(String fname) {
	   construct(fname,null);
   }

   public Trace(String fname, MessageFormatter mf) {
	   construct(fname,mf);
   }

   /**
    * Adds a trace listener.
    *
    * @param       l   The listener to add.
    */

   // addListener
   public synchronized void addListener(TraceListener l)
   {
      ListenerInfo li = findListenerInfo(l);
      if (li == null) {
    	  // create new listener, add to list
    	  li = new ListenerInfo(l);
    	  // allocate a new block if we need to
    	  if (_listenArrayCnt == _listenArrayCap) {
    		  ListenerInfo oldArray[] = _listenArray;
    		  _listenArrayCap += _listenArrayIncr;
    		  _listenArray = new ListenerInfo[_listenArrayCap];
    		  System.arraycopy(oldArray,0,_listenArray,0,_listenArrayCnt);
    	  }
    	  _listenArray[_listenArrayCnt++] = li;
      }
   }

   /**
    * Actual constructor implementation.
    */
   private void construct(String fname, MessageFormatter mf) {
	   _listenArray = new ListenerInfo[_listenArrayInit];
	   _listenArrayCap = _listenArrayInit;
	   _logFileName = fname;
	   OutputStreamWriter ps = initLogFile();
	   // A file that can't be opened means no default listener, and trace() returns at once while
	   // nothing else is added.
	   if (ps != null) {
		   _psListener = new PrintStreamListener(ps,mf);
		   _psListener._daily = true;
		   addListener(_psListener);
	   }
   }

   private OutputStreamWriter initLogFile() {
	   OutputStreamWriter ps = null;
	   FileOutputStream fs = null;
	   String fname = _logFileName;
	   try {
		   fname = DailyFileUtil.generateFilename(fname);
		   fname = fname.replace('/',File.separatorChar);
		   // Opens in append mode, so restarts on the same day add to the existing daily file.
		   fs = new FileOutputStream(fname,true);
		   ps = new OutputStreamWriter(fs);
	   } catch (IOException exc) {}
	   return(ps);
   }
   /**
    * Disables thread Id tagging of trace messages. By default trace messages are not
    * tagged with the tread ID, however they may be tagged with the originator name.
    *
    * @see #setOriginName
    * @see #enableThreadId
    */
   // disableThreadId
   public void disableThreadId()
   {
	   _enableThreadName = false;
   }

   /**
    * Enables thread Id tagging of trace messages. By default trace messages are not
    * tagged with the tread ID, however they may be tagged with the originator name.
    *
    * @see #setOriginName
    * @see #disableThreadId
    */
   // enableThreadId
   public void enableThreadId()
   {
	   _enableThreadName = true;
   }

   // Find the ListenerInfo associated with a TraceListener. Return null if not found.
   // Must be synchronized to avoid problems with the array being changed while
   // we are searching it
   private synchronized ListenerInfo findListenerInfo(TraceListener l) {
	   ListenerInfo ret = null;
	   for (int i=0;i<_listenArrayCnt;i++) {
		   if (l == _listenArray[i]._listener) {
			   ret = _listenArray[i];
			   break;
		   }
	   }
	   return ret;
   }
   // hasListener
   public boolean hasListener(int cat, int lev) {
	   boolean ret = false;
	   try {
		   int size = _listenArrayCnt;
		   for (int i=0;i<size;i++) {
			   ListenerInfo li = _listenArray[i];
			   // Reads without locking; a category outside 0..63 is caught and reported as no
			   // listener.
			   int lev1 = 0x000000FF & (int)li._filterLevels[cat];
			   if ( lev1 >= lev) {
				   ret = true;
				   break;
			   }
		   }
	   } catch (ArrayIndexOutOfBoundsException exc) {}
	   return ret;
   }
   /**
    * Reenables timestamping of messages printed when using direct tracing to a print stream.
    */
   // printTimestamps
   public void printTimestamps()
   {
      _psTimestamp = true;
   }
   public void printTimestamps(boolean bool) {
	   _psTimestamp = bool;
   }
   /**
    * Removes a listener.
    *
    * @param       l   The listener to remove.
    */

   // removeListener
   public synchronized void removeListener(TraceListener l)
   {
      for (int i=0;i<_listenArrayCnt;i++) {
         if (l == _listenArray[i]._listener) {
            // j is the number of entries after the match, moved down one slot to keep the array
            // packed.
            int j = _listenArrayCnt - i - 1;
            if (j > 0)
               System.arraycopy(_listenArray,i+1,_listenArray,i,j);
            (_listenArrayCnt)--;
            // Set vacated slot to null to save space
            _listenArray[_listenArrayCnt] = null;
            break;
         }
      }
   }

   /**
    * Resets all filter levels on the direct caller-specified PrintStream to 0.
    * This will prevent any messages from being traced or sent to a caller-specified
    * listener.
    */
   // resetFilterLevels
   public synchronized void resetFilterLevels()
   {
      if (_psListener != null) {
         resetFilterLevels(_psListener);
      }
   }

   /**
    * Resets all filter levels on the caller-supplied listener, if that listener
    * exists. This will prevent any messages from being sent to the listener.
    */
   // resetFilterLevels
   public synchronized void resetFilterLevels(TraceListener l)
   {
      ListenerInfo li = findListenerInfo(l);
      if (li != null) {
         li.resetFilterLevels();
      }
   }

   /**
    * Sets default filter level (inclusive) for a message category on the direct
    * caller-specified PrintStream.
    *
    * @param lev     Maximum level (inclusive) to be sent to the trace stream.
    */
   // setFilterLevel
   public synchronized void setFilterLevel(int cat,int lev)
   {
      if (_psListener != null) {
         setFilterLevel(_psListener,cat,lev);
      }
   }

   /**
    * Sets default filter level (inclusive) for a message category on a caller-specified
    * listener. If the specified listener does not exist, the no action is taken.
    *
    * @param lev     Maximum level (inclusive) to be sent to the listener.
    */
   // setFilterLevel
   public synchronized void setFilterLevel(TraceListener l,int cat,int lev)
   {
      ListenerInfo li = findListenerInfo(l);
      if (li != null) {
         li.setFilterLevel(cat,lev);
      }
   }

   /**
    * Sets an originator name for a Trace object. The name set here will be tagged with
    * messages traced with this Trace object. This is useful if a Trace object is traced
    * by multiple components within an application. Each component of this class can set
    * calls this method to set mutually exclusive originator names so that, when the
    * output is entered into a log, it can be associated with a specific component.
    *
    * @param name     The name to be tagged to all messages traced with this object.
    */
    public void setOriginName(String name)
    {
    	// set the origin name unless it has already been set
    	if (_traceOrigin == null)
    		_traceOrigin = name;
    }

    /**
     * Gets the originator name for a Trace object.
     * @return originator name of trace
     */
    public String getOriginName() {
    	return _traceOrigin;
    }
    
   /**
    * Sets the stream to which traced data will be written, replacing any print
    * stream listener previously set for this purpose.
    *
    * @param       ps Stream to be used for direct tracing.
    */
   public void setPrintStream(OutputStreamWriter ps)
   {
      setPrintStream(ps,null);
   }

   /**
    * Sets the stream to which traced data will be written, replacing any print
    * stream listener previously set for this purpose, and using a message formatter
    * to format messages destined for this stream.
    *
    * @param       ps Stream to be used for direct tracing.
    * @param       mf  MessageFormatter to be used to format the messages sent to the specified print stream.
    */
   public void setPrintStream(OutputStreamWriter ps,MessageFormatter mf)
   {
      // remove any existing print stream listener
      if (_psListener != null) {
         removeListener(_psListener);
         _psListener = null;
      }
      if (ps != null) {
         _psListener = new PrintStreamListener(ps,mf);
         addListener(_psListener);
      }
   }



   /**
    * Traces a message object at the specified category and level. This is the preferred
    * method of calling, as opposed to the version which takes a java.lang.Object.
    *
    * @param cat  The category of the message.
    * @param lev  The level of the message.
    * @param obj  The <b>MessageObject</b> to trace.
    */
   public void trace(int cat,int lev,Object obj)
   {
      if (_listenArrayCnt == 0)
         return;
      if (cat > MAXCAT)
         cat = MAXCAT;
      if (lev > MAXLEV)
         lev = MAXLEV;
      // Scans the whole capacity without locking, skipping nulls, so a concurrent removal may skip
      // or repeat a listener but does not crash.
      int size = _listenArray.length;
      try {
         for (int i=0;i<size;i++) {
            ListenerInfo li = _listenArray[i];
            if (li == null)
               continue;
            else {
               li.trace(cat,lev,obj);
            }
         }
      } catch (ArrayIndexOutOfBoundsException exc) {}
   }

   /**
    * Traces a message object to the supplied category and level. Tags the thread
    * name and other information to the message (if enabled with
    * {@link #enableThreadId()} or {@link #setOriginName(String)}).
    *
    * @param mo  The <b>MessageObject</b> to trace.
    */

   // trace
   public void trace(MessageObject mo)
   {
      if (_listenArrayCnt == 0)
         return;
      if (_enableThreadName)
         mo.setThreadName();
      if (_traceOrigin != null)
         mo.setOrigin(_traceOrigin);
      trace(mo.getCat(),mo.getLev(),mo);
   }

   /**
    * Traces a message object using category 0 and level 0.
    *
    * @param msg  The message to trace.
    */
   // trace
   public void trace(Object msg)
   {
      trace(0,0,msg);
   }

   
}

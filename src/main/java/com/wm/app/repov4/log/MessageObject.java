package com.wm.app.repov4.log;

import com.wm.app.repov4.util.RepoBasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;

import java.util.Calendar;
import java.util.Date;

/**
 * <b>MessageObject</b> is a not-so-simple class which carries internationalized messages
 * stored in resource bundle properties files. Every internationalized message carried by a
 * message object has a message ID, an optional list of arguments for the message, and
 * some miscellaneous information. The message ID corresponds to the name of a message
 * provided in a resource bundle. For example, here are a few messages as they might
 * appear in a resource bundle containing internationalized messages.
 *
 * <pre>
 *   Message ID     Properties File Value
 *  --------------------------------------------------------------------------------------------------
 *   msgid01        JDBCServer started and ready to receive connections
 *   msgid03        {0}:JDBCServer listening for connections on port {1}
 *   msgid05        {5}:JDBCServer shutting down (JDBC Connect {0}) {1}:{2}:{3}:{4}
 * </pre>
 *
 * The first message has no arguments.
 * The second message has two arguments.
 * The final message has six arguments.
 *
 * MessageObjects are treated sort of like exceptions -- they are arguably part of the
 * error handling mechanism because the mechanism uses them to communicate when a problem
 * has occurred. MessageObjects correspond to exceptions in that they usually contain
 * message information which is unique to a specific problem or situation.
 *
 * A custom formatting class called {@link com.wm.app.repov4.log.MessageFormatter MessageFormatter},
 * can be used to combine the locale-sensitive information stored in resource bundle properties
 * files with the locale-independent information carried by <b>MessageObject</b>. This
 * technique produces an error message which is internationalized and locale-sensitive.
 * The result of formatting a <b>MessageObject</b> corresponding to the last message
 * shown above might be:
 *
 * <pre>5:JDBCServer shutting down (JDBC Connect main) repo:host.example:4444:N:Y</pre>
 *
 * Note the whole <b>MessageObject</b> thing is made slightly more complicated because
 * each message carried by this class can optionally be furnished with timestamps, a
 * category, a level, an "originator", or thread, or names of the message source -- hence the
 * account for some of the extra _level, _category, etc. information supplied when a message
 * is constructed.
 *
 * <b>MessageObject</b> also implements the IDataPortable interface and can therefore
 * be converted to and from IData.
 */
public class MessageObject implements IDataPortable
{
	private String     _msgBundleName;    // Fully qualified bundle name
	private String     _msgId;            // Message ID
	private String     _msgParms[];       // Message arguments
	private int        _msgCat = 0;       // Message category
	private int        _msgLev = 0;       // Message level
	private long       _msgTime = 0L;     // Creation time of message
	private String     _msgThreadName = null;   // Name of thread creating this message
	private String     _msgOrigin = null;       // Name of entity creating this message
	private String     _messageSource = null;

	public static final String BUNDLENAME   = "bundlename";
	public static final String MSGID        = "msgid";
	public static final String MSGPARM      = "msgparm";
	public static final String MSGPARMCNT   = "msgparmcount";
	public static final String MSGCAT       = "msgcat";
	public static final String MSGLEV       = "msglevel";
	public static final String MSGTIME      = "msgtime";
	public static final String MSGTHREAD    = "msgthread";
	public static final String MSGORIGIN    = "msgorigin";
	public static final String MSGSOURCE    = "msgsource";

	/**
	 * Converts a MessageObject to IData. Defined by the IDataPortable interface.
	 * @return  An IData containing portable information about this message object.
	 */
	// getAsData
	public IData getAsData()
	{
		IData data = RepoBasicData.create();
		IDataCursor cursor = data.getCursor();
		// A null parms array is written as a count of 0, and setFromData then leaves _msgParms
		// null for it.
		int parmCount = (_msgParms != null) ? _msgParms.length : 0;
		
		cursor.insertAfter(BUNDLENAME,_msgBundleName);
		cursor.insertAfter(MSGID,_msgId);
		// The count is written before the MSGPARM entries so the reader can size its array before
		// walking the cursor.
		cursor.insertAfter(MSGPARMCNT,new Integer(parmCount));
		cursor.insertAfter(MSGCAT,new Integer(_msgCat));
		cursor.insertAfter(MSGLEV,new Integer(_msgLev));
		cursor.insertAfter(MSGTIME,new Long(_msgTime));
		cursor.insertAfter(MSGTHREAD,_msgThreadName);
		cursor.insertAfter(MSGORIGIN,_msgOrigin);
		cursor.insertAfter(MSGSOURCE,_messageSource);
		for (int i=0;i<parmCount;i++) {
			// Every parameter uses the same key MSGPARM; order is kept only by cursor position, so
			// entries must be inserted and read in sequence.
			cursor.insertAfter(MSGPARM,_msgParms[i]);
		}
		cursor.destroy();
		return data;
	}

	/**
	 * Populates a message object from an IData. Defined by the IDataPortable interface.
	 * @param data  The IData containing the portable message object.
	 */
	// setFromData
	public void setFromData(IData data)
	{
		IDataCursor cursor = data.getCursor();
		boolean     rc;
		int         cnt = 0;
		int         i;
		String      key;

		// create string array
		if (cursor.first(MSGPARMCNT))
			cnt = ((Integer)cursor.getValue()).intValue();
		// Fields not in the data keep their current values, so loading into a used object can mix
		// old and new values.
		if (cnt > 0)
			_msgParms = new String[cnt];

		// extract fields from doc and fill in object
		for (i=0,rc=cursor.first();rc;) {
			key = cursor.getKey();
			if (key.equals(BUNDLENAME))
				_msgBundleName = (String)cursor.getValue();
			if (key.equals(MSGID))
				_msgId = (String)cursor.getValue();
			if (key.equals(MSGTHREAD))
				_msgThreadName = (String)cursor.getValue();
			if (key.equals(MSGORIGIN))
				_msgOrigin = (String)cursor.getValue();
			if (key.equals(MSGSOURCE))
				_messageSource = (String)cursor.getValue();
			// Category and level must be stored as Integer and time as Long, matching what
			// getAsData writes.
			if (key.equals(MSGCAT))
				_msgCat = ((Integer)cursor.getValue()).intValue();
			if (key.equals(MSGLEV))
				_msgLev = ((Integer)cursor.getValue()).intValue();
			if (key.equals(MSGTIME))
				_msgTime = ((Long)cursor.getValue()).longValue();
			if (key.equals(MSGPARM) && (_msgParms != null)) {
				// More MSGPARM entries than the stored count overrun the array and throw
				// ArrayIndexOutOfBoundsException; fewer leave trailing nulls.
				_msgParms[i++] = (String)cursor.getValue();
			}
			rc = cursor.next();
		}
	}
	
   /**
    * Constructs a MessageObject corresponding to a particular message ID, category
    * and level, without message arguments. The formatter's default bundle name is used.
    *
    * @param cat  The category of the message contained in this object.
    * @param lev  The level of the message contained in this object.
    * @param id   The message ID corresponding to the message contained by this object.
    */
   public MessageObject(int cat, int lev, String id)
   {
      construct(cat,lev,id,null,null);
   }

   /**
    * Constructs a MessageObject corresponding to a particular message ID, category
    * and level with a specific resource bundle name, without message arguments.
    *
    * @param bundle The resource bundle name (category) corresponding to the message contained by this object.
    * @param cat  The category of the message contained in this object.
    * @param lev  The level of the message contained in this object.
    * @param id   The message ID corresponding to the message contained by this object.
    */
   public MessageObject(String bundle, int cat, int lev, String id)
   {
      construct(cat,lev,id,null,bundle);
   }

   /**
    * Constructs a MessageObject corresponding to a particular message ID with an array of
    * message arguments. The formatter's default bundle name is used.
    *
    * @param cat  The category of the message contained in this object.
    * @param lev  The level of the message contained in this object.
    * @param id   The message ID corresponding to the message contained by this object.
    * @param parms  The array of parameters used to fill in the template message pointed to by id.
    */
   public MessageObject(int cat, int lev, String id, String[] parms)
   {
      construct(cat,lev,id,parms,null);
   }

   /**
    * Constructs a MessageObject corresponding to a particular message ID with an array of
    * message arguments and a specific resource bundle name.
    *
    * @param bundle The resource bundle name (category) corresponding to the message contained by this object.
    * @param cat  The category of the message contained in this object.
    * @param lev  The level of the message contained in this object.
    * @param id   The message ID corresponding to the message contained by this object.
    * @param parms  The array of parameters used to fill in the template message pointed to by id.
    */
   public MessageObject(String bundle, int cat, int lev, String id, String[] parms)
   {
      construct(cat,lev,id,parms,bundle);
   }

   /**
    * Constructs a MessageObject corresponding to a particular message ID with a single
    * message argument. The formatter's default bundle name is used.
    *
    * @param cat  The category of the message contained in this object.
    * @param lev  The level of the message contained in this object.
    * @param id   The message ID corresponding to the message contained by this object.
    * @param arg1  A single argument to be used by the message obtained from the resource bundle.
    */
   public MessageObject(int cat, int lev, String id, String arg1)
   {
	   // Single and two argument forms wrap the strings in a fresh array, so only the String[]
	   // constructors share the caller's array.
	   String parms[] = new String[1];
	   parms[0] = arg1;
	   construct(cat,lev,id,parms,null);
   }

   /**
    * Constructs a MessageObject corresponding to a particular message ID with two
    * message arguments. The formatter's default bundle name is used.
    *
    * @param cat  The category of the message contained in this object.
    * @param lev  The level of the message contained in this object.
    * @param id   The message ID corresponding to the message contained by this object.
    * @param arg1  First argument to be used by the message obtained from the resource bundle.
    * @param arg2  Second argument to be used by the message obtained from the resource bundle.
    */
   public MessageObject(int cat, int lev, String id, String arg1, String arg2)
   {
	   String parms[] = new String[2];
	   parms[0] = arg1;
	   parms[1] = arg2;
	   construct(cat,lev,id,parms,null);
   }
   
   /**
    * Constructs a MessageObject corresponding to a particular message ID with a single
    * message argument and a specific resource bundle name.
    *
    * @param bundle The resource bundle name (category) corresponding to the message contained by this object.
    * @param cat  The category of the message contained in this object.
    * @param lev  The level of the message contained in this object.
    * @param id   The message ID corresponding to the message contained by this object.
    * @param arg1  A single argument to be used by the message obtained from the resource bundle.
    */
   public MessageObject(String bundle, int cat, int lev, String id, String arg1)
   {
	   String parms[] = new String[1];
	   parms[0] = arg1;
	   construct(cat,lev,id,parms,bundle);
   }
   
   /**
    * Constructs a MessageObject corresponding to a particular message ID with two
    * message arguments and a specific resource bundle name.
    *
    * @param bundle The resource bundle name (category) corresponding to the message contained by this object.
    * @param cat  The category of the message contained in this object.
    * @param lev  The level of the message contained in this object.
    * @param id   The message ID corresponding to the message contained by this object.
    * @param arg1  First argument to be used by the message obtained from the resource bundle.
    * @param arg2  Second argument to be used by the message obtained from the resource bundle.
    */
   public MessageObject(String bundle, int cat, int lev, String id, String arg1, String arg2)
   {
	   String parms[] = new String[2];
	   parms[0] = arg1;
	   parms[1] = arg2;
	   construct(cat,lev,id,parms,bundle);
   }

   /**
    * Actual constructor implementation.
    * <br>
    * <b>N O T E:</b> The <b>_msgParms</b> array is not copied when the message object
    * is constructed. It is up to the caller to ensure that the array is not modifed by any code
    * after it has been passed to the constructor. Once a message has been formatted, the old
    * _msgParms array might never be used again, and it will be ok for the caller to modify it.
    *
    * @param cat  The category of the message contained in this object.
    * @param lev  The level of the message contained in this object.
    * @param id   The message ID corresponding to the message contained by this object.
    * @param parms The message parms which when combined with the message ID will allow us to construct
    *              a properly formatted message. This array should not be modified by the caller after
    *              the message has been passed to this method.
    * @param bundle The message bundle name for the resource bundle containing this message.
    */
   private void construct(int cat,int lev,String id,String[] parms,String bundle)
   {
      _msgCat        = cat;
      _msgLev        = lev;
      _msgId         = id;
      _msgParms      = parms;
      _msgBundleName = bundle;
      // The creation time is taken here; setTime can later override it, and setFromData replaces
      // it when MSGTIME is present.
      _msgTime       = System.currentTimeMillis();
   }

  /**
   * Retrieves the message ID corresponding to the message contained by this object.
   *
   * @return The MessageObject message ID.
   */
   // getId
   public String getId()
   {
      return _msgId;
   }

   /**
    * Retrieves the message parms for the message this object is carrying.
    *
    * @return The message parms.
    */
   public String[] getParms()
   {
      return _msgParms;
   }

   /**
    * Retrieves the resource bundle name corresponding to the message contained by this object.
    *
    * @return The MessageObject resource bundle name.
    */
   public String getBundleName()
   {
      return _msgBundleName;
   }

   /**
    * Sets the resource bundle name corresponding to the message contained by this
    * object.
    *
    * @param b  The name (category) of the resource bundle.
    */
   public void setBundleName(String b)
   {
	   _msgBundleName = b;
   }

   /**
    * Sets the message source.
    *
    * @param messageSource  The name of the message source.
    */
   public void setMessageSource(String messageSource)
   {
	   _messageSource = messageSource;
   }

   /**
    * Gets the message source.
    * @return String name of messageSource.
    */
   public String getMessageSource()
   {
	   return _messageSource;
   }

   /**
    * Retrieves the category of the message contained by this object.
    *
    * @return The MessageObject message category.
    */
   // getCat
   public int getCat()
   {
      return _msgCat;
   }

   /**
    * Same value as getCat under a second name.
    */
   public int getCategory() { return _msgCat; }
   /**
    * Retrieves the level of the message contained by this object.
    *
    * @return The MessageObject message level.
    */
   // getLev
   public int getLev()
   {
      return _msgLev;
   }

   /**
    * Same value as getLev under a second name.
    */
   public int getLevel() { return _msgLev; }

  /**
   * Retrieves the time at which the message contained by this object was created.
   *
   * @return The MessageObject creation time.
   */
   // getTime
   public long getTime()
   {
      return _msgTime;
   }

   /**
    * Sets the timestamp of the message contained by this object.
    *
    * @param time  The timestamp to be used for this message.
    */
    public void setTime(long time)
    {
       _msgTime = time;
    }

  /**
   * Sets the origin of the message. This is used by the underlying logging mechanism
   * to tag a message with the name of some originating entity such as an application,
   * or an engine, etc.
   *
   * @param name  The name to be tagged to this message as the originating entity.
   */
    // setOrigin
    public void setOrigin(String name)
    {
    	_msgOrigin = name;
    }

  /**
   * Retrieves the originator name tagged to this message object.
   *
   * @return The MessageObject originator.
   */
    // getOrigin
    public String getOrigin()
    {
    	return _msgOrigin;
    }

    public void setThreadName(String threadName)
    {
    	_msgThreadName = threadName;
    }
    public void setThreadName()
    {
    	// Captures the thread running the call, which for Trace.trace is the tracing thread, not
    	// necessarily the creator.
    	_msgThreadName = Thread.currentThread().getName();
    }
  /**
   * Retrieves the thread name for the message this object is carrying.
   *
   * @return The MessageObject thread name of the created thread.
   */
    // getThreadName
    public String getThreadName()
    {
    	return _msgThreadName;
    }

  /**
   * Retrieves the a textual string representing the time this message object was created.
   *
   * @return The current date/time including originator and thread name.
   */
   // getTimeString
   public String getTimeString()
   {
      String   id = null;
      Calendar cal;

      cal = Calendar.getInstance();
      // The tag is " [origin:thread] ", " [origin] ", " [thread] " or a single space when both are
      // null.
      if ((_msgOrigin != null) && (_msgThreadName != null))
    	  id = new String(" [" + _msgOrigin + ":" + _msgThreadName + "] ");
      if ((_msgOrigin != null) && (_msgThreadName == null))
    	  id = new String(" [" + _msgOrigin + "] ");
      if ((_msgOrigin == null) && (_msgThreadName != null))
    	  id = new String(" [" + _msgThreadName + "] ");
      if (id == null)
    	  id = " ";
      // Uses the default time zone, and fields are not zero padded: 5 ms past 9:03:07 on 2 Jan
      // prints as ".../1/2 9:3:7.5".
      cal.setTime(new Date(_msgTime));
      String s = cal.get(Calendar.YEAR)
      + "/" + (cal.get(Calendar.MONTH) + 1) /* MONTH starts out as 0 */
      + "/" + cal.get(Calendar.DAY_OF_MONTH)
      + " " + cal.get(Calendar.HOUR_OF_DAY)
      + ":" + cal.get(Calendar.MINUTE)
      + ":" + cal.get(Calendar.SECOND)
      + "."+ cal.get(Calendar.MILLISECOND)
      + id;
      return s;
   }

   /**
    * Restamps the time and changes category and level, leaving the id and parameters as they are.
    */
   private void reset(int cat,int lev)
   {
      _msgCat        = cat;
      _msgLev        = lev;
      _msgTime       = System.currentTimeMillis();
   }

}

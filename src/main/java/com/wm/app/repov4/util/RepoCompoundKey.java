package com.wm.app.repov4.util;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryInvalidKeySyntax;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Splits a slash-separated key into a context part, a last entry and that entry's position; for
 * "a/b[2]" the full key is "a/b[2]", the context "a", the entry "b[2]" and the position 2.
 */
public class RepoCompoundKey implements IDataPortable
{
  private String _contextKey = null;
  private String _fullKey    = null;
  private String _entryKey   = null;
  private int    _entryKeyPos= 0;
  
  private RepoNameParser _parser = new RepoNameParser();

  private NameParser _jndiParser = new RepoJNDINameParser();

  public RepoCompoundKey()
  {
  }
  
  /**
   * Copies only the key fields; the parsers are fresh per instance.
   */
  public RepoCompoundKey( RepoCompoundKey k )
  {
    _contextKey  = k.getCtxKey();
    _fullKey     = k.getFullKey();
    _entryKey    = k.getKey();
    _entryKeyPos = k.getKeyPos();    
  }
  
  public String toString()
  {
    return "context=" + _contextKey + ", entry=" + _entryKey + ", position=" + _entryKeyPos;
  }

  private static final String CONTEXT_KEY    = "contextkey";
  private static final String FULL_KEY       = "fullkey";
  private static final String ENTRY_KEY      = "entrykey";
  private static final String ENTRY_KEYPOS   = "entrykeypos";
  
  /**
   * Keys it does not know are skipped, and a key that is absent keeps its present value.
   */
  public void setFromData(IData data)
  {
    IDataCursor cursor = data.getCursor();
    while ( cursor.next() ) {
      String  key      = cursor.getKey();
      if (key.equals(CONTEXT_KEY))    _contextKey  = (String) cursor.getValue();  
      if (key.equals(FULL_KEY))       _fullKey     = (String) cursor.getValue();
      if (key.equals(ENTRY_KEY))      _entryKey    = (String) cursor.getValue();
      if (key.equals(ENTRY_KEYPOS))   _entryKeyPos = ((Integer) cursor.getValue()).intValue();
    }
  }

  public IData getAsData() 
  {
    IData data = RepoBasicData.create();
    IDataCursor cursor = data.getCursor();
    cursor.insertBefore(CONTEXT_KEY, _contextKey);
    cursor.insertBefore(FULL_KEY, _fullKey);
    cursor.insertBefore(ENTRY_KEY, _entryKey);
    cursor.insertBefore(ENTRY_KEYPOS, new Integer(_entryKeyPos));
    cursor.destroy();
    return data;
  }
  
  
  
  /**
   * Compound key constructor.
   * 
   * param key string compound name key.
   */
  public RepoCompoundKey( String key ) throws RepositoryException
  {
  if ( key != null )
    parseKey( key );
  }
  
  /**
   * Requires _contextKey to be non-null; the entry becomes whatever follows ctx and the slash
   * after it.
   */
  public void resetKey(RepoCompoundKey ctxkey)
  {
    String ctx = ctxkey.getCtxKey();
    if (_contextKey.startsWith(ctx + "/"))
    {
      _entryKey  = _contextKey.substring((ctx.length() + 1));
      _contextKey = ctx;
      resetFullKey();
    }
  }
  
  private void parseKey( String key ) throws RepositoryException 
  {
    try {
      // Each component is then normalised through the name parser, so "b" is stored as "b[0]".
      Name names = _jndiParser.parse(key);  // parse the tree into multiple components
      int  size  = names.size();            // number of components
      Name rebuilt = new CompositeName();
      for (int i = 0; i < size; ++i) {      // iterate thru each component
        _parser.parse(names.get(i));  // parse out the key and index
        String k = _parser.toString();     // get the component name with its position
        if (k != null)
          rebuilt.add(k);  
        else
          rebuilt.add("");
      }
      if (size > 0) {
        int last = size -1;  // last component of full key str
        _entryKey = rebuilt.get(last);
        // A trailing empty component, as from a key ending in a slash, is dropped and leaves no
        // entry key.
        if (_entryKey == null || _entryKey.length() == 0) {
          _entryKey = null;
          _entryKeyPos = 0;
          rebuilt.remove(last);
        }
        else {  // component = "name[nn]" or "name"
          _parser.parse(_entryKey);
          _entryKeyPos = _parser.getPosition();
        }
        _fullKey = rebuilt.toString();
        // A single-component key leaves the context null.
        if (last > 0) {
          if (_entryKey != null) rebuilt.remove(last);
          _contextKey = rebuilt.toString();
        }
      }
    } catch (NamingException e) {
        throw new RepositoryException(e);
    }
  }
  
  /**
   * Get the context for the compound key
   * 
   * Return context key.
   */
  public String getCtxKey()
  { 
    return _contextKey; 
  }

  /**
   * Get the fully qualified key.
   * 
   * Return fully qualifed key including the context key and the 
   *        last key segment including any potential index position.
   */
  public String getFullKey()
  {
    return _fullKey;
  }
  
  /**
   * Get the name key.  This is the child entry key.
   * This may contain the node position number suffix.
   * Although the key is "escaped" using the \ escape sequence, 
   * a raw key may be retrieved by using getRawKey method.
   * 
   * Return name child entry key
   * @see getRawKey
   */
  public String getKey()
  { 
    return _entryKey; 
  }
  
  /**
   * Get the name key stripped from any escape seqeuences and index positions.
   * 
   * Return raw name child entry key.
   */
  public String getRawKey() throws RepositoryInvalidKeySyntax
  { 
    if ( _entryKey != null ) {
      _parser.parse(_entryKey);
      return _parser.getKey();
    } else {
      return _entryKey;
    }
  }
  
  public void setKey( String k )
  {
     _entryKey = k; 
  }
  
  
  /**
   * Get the name key position subscript, or zero.
   * 
   * Return index subscript, or zero if none specified.
   */
  public int getKeyPos()
  { 
    return _entryKeyPos; 
  } 
  
  public void setKeyPos( int p )
  {
    _entryKeyPos = p;
  }
  
  public Object clone()
  {
    return new RepoCompoundKey(this);
  }

  /**
   * The first component is dropped and escapes and positions are removed from the rest; any parse
   * error yields what was built so far, possibly "".
   */
  public String getFullRawKey() 
  {
    String k = "";
    try {
      Name names = _jndiParser.parse(getFullKey());
      names.remove(0);
      int  size  = names.size();
      for (int i = 0; i < size; ++i)
      {
        if (k.length() > 0)
        k += "/";
        _parser.parse(names.get(i));
        String rawKey = _parser.getKey();
        k += rawKey; 
      }
    } catch (Exception e)
    {// give up
    }
    return k;
  }

  /**
   * Same as getFullRawKey for the context only; a null context gives "".
   */
  public String getFullRawCtx() 
  {
    String k = "";
    try {
      String ctx = getCtxKey();
      if (ctx != null) {
        Name names = _jndiParser.parse(ctx);
        names.remove(0);
        int  size  = names.size();
        for (int i = 0; i < size; ++i)
        {
          if (k.length() > 0)
            k += "/";
          _parser.parse(names.get(i));
          String rawKey = _parser.getKey();
          k += rawKey; 
        }
      }
    } catch (Exception e) {
      // give up
    } 
    return k;
  }

  public void resetFullKey() 
  {
    if ( _entryKey != null ) {
      _fullKey = _contextKey + "/" + _entryKey;
    } else {
      _fullKey = _contextKey;    
    }
  }
  
  /**
   * Moves the entry into the context, so the key then names a directory with no entry.
   */
  public void switchContext() throws RepositoryException
  {
    if ( _entryKey != null ) {
      _contextKey = (_contextKey == null) ? _entryKey : _contextKey + "/" + _entryKey;
      _entryKey   = null;
      _entryKeyPos = 0;
      _fullKey    = _contextKey;    
    } 
  }
}

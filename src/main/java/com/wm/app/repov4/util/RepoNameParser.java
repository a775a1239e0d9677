/*
 * Parses one key component of the form name, name[pos] or name[pos][idx] into a plain name, a
 * position and an optional array index, with a backslash marking a bracket that belongs to the
 * name. parse resets all three fields and then fills them, so the getters and toString report the
 * last parse, even one that stopped with an exception. escape first escapes every bracket and then
 * parses. toString rebuilds a component with the position always present.
 */
package com.wm.app.repov4.util;

import com.wm.app.repov4.RepositoryInvalidKeySyntax;

import java.util.StringTokenizer;

public class RepoNameParser
{
  private static String EXCP001 = "BAR.0013.0300";
  private static String EXCP002 = "BAR.0013.0301";
  private static String EXCP003 = "BAR.0013.0302";
  private static String EXCP004 = "BAR.0013.0303";
  private static String EXCP005 = "BAR.0013.0304";
  
  /**
   * Name with escapes removed; null before any parse.
   */
  private String _key           = null;
  /**
   * -1 until a parse; a finished parse leaves it at zero or more.
   */
  private int    _position      = -1;                        
  /**
   * Stays -1 when no second bracket group is given.
   */
  private int    _arrayIdx      = -1;  
  
  /**
   * Constructor 
   * 
   */
  public RepoNameParser()
  {  
  }
  
  public void parse( String key ) throws RepositoryInvalidKeySyntax
  {
    // Resetting first means no value from an earlier key survives into this one.
    _key      = null;
    _position = -1; 
    _arrayIdx = -1;
    
    if (key == null) {
      throw new RepositoryInvalidKeySyntax( EXCP001, null, "NameParser: missing component key");
    }
    
    // Backslash and open bracket come back as their own tokens, while a closing bracket stays
    // attached to the text before it, so a[4] splits into a, [ and 4].
    StringTokenizer tstr  = new StringTokenizer(  key, "\\[", true );
    _key = "";    
    while (tstr.hasMoreTokens()) {
      String token = tstr.nextToken();
      // A backslash takes the following token into the name as it is, even a [, so a backslash
      // followed by [ is kept as name text and not read as an index.
      if (token.equals("\\")) {
        _key += token;
        if (tstr.hasMoreTokens())
          _key += tstr.nextToken();
      }  
      if ( (!token.equals("\\")) && (!token.equals("[")) )
        _key += token;
      if (token.equals("[")) { 
        // A "[" at the end of the key is reported as a syntax error.
        _position = parseIndex(nextIndexToken(tstr, key)); 
        // After the position, a second [ starts the array index, so a[4][5] gives position 4 and
        // index 5.
        if (tstr.hasMoreTokens()) {
          token = tstr.nextToken();
          if (token.equals("["))
            _arrayIdx = parseIndex(nextIndexToken(tstr, key)); 
        }
      }        
    }
    if (tstr.hasMoreTokens()) {
      String[] p = { key };
      throw new RepositoryInvalidKeySyntax( EXCP002, p, "NameParser: invalid key syntax: {2}");
    }
    // A missing or negative position becomes zero, so a and a[-2] both end with position 0.
    if (_position < 0) 
      _position = 0;
    // Escapes are stripped only after splitting, so \[x\][3] yields name [x] and position 3.
    stripEscape();
  } 
  
  /**
   * Supplies the text following an open bracket, which parseIndex then checks.
   */
  private String nextIndexToken(StringTokenizer tstr, String key) throws RepositoryInvalidKeySyntax
  {
    if (!tstr.hasMoreTokens()) {
      String[] p = { key };
      throw new RepositoryInvalidKeySyntax( EXCP002, p, "NameParser: invalid key syntax: {2}");
    }
    return tstr.nextToken();
  }
  
  /**
   * Takes the token after a [ such as 4] and reads the text before the first ] as an int. An empty
   * pair [] leaves nothing there and gives EXCP003. A value like [bad], or one outside int range,
   * fails the conversion and gives EXCP004. Text after the ] in the same token, as in a[4]x, gives
   * EXCP005.
   */
  private int parseIndex(String index)  throws RepositoryInvalidKeySyntax
  {
    StringTokenizer tidx  = new StringTokenizer( index, "]" );
    int idx = -1;
    String sidx = null;
    if ( !tidx.hasMoreTokens() ) {
      String[] p = { index };
      throw new RepositoryInvalidKeySyntax( EXCP003, p, "NameParser: index missing from key \"{2}\"");
    }     
    try {
      sidx = tidx.nextToken();          
      idx = (new Integer(sidx)).intValue();
    } catch (Exception e) {
      String[] p = { sidx };
      throw new RepositoryInvalidKeySyntax( EXCP004, p, "NameParser: index not numeric \"{2}\"");
    }
    if (tidx.hasMoreTokens()) {
      String[] p = { index };
      throw new RepositoryInvalidKeySyntax( EXCP005, p, "NameParser: bad array index syntax \"{2}\"");
    }        
    return idx;
  }   
  
  /**
   * Removes every backslash left in the name.
   */
  private void stripEscape() {
    String temp = "";
    if (_key == null) return;  
    StringTokenizer parser = new StringTokenizer( _key, "\\" );
    while ( parser.hasMoreTokens() ) {
      temp += parser.nextToken();
    }
    _key = temp;
  }
  
  /**
   * Puts a backslash before every [ and ] so the whole text is kept as the name, then parses it:
   * test[bracket] gives name test[bracket] and position 0, while null goes on to parse and raises
   * EXCP001.
   */
  public void escape( String key ) throws RepositoryInvalidKeySyntax {
    String temp = "";
    String token = null;
    if (key == null) {
      parse(key);
      return;
    }  
    StringTokenizer parser = new StringTokenizer( key, "[]", true );
    while ( parser.hasMoreTokens() ) {
      token = parser.nextToken();
      if ( ( token.equals("[") ) || ( token.equals("]") ) ) {
        temp += "\\" +  token;
      } else {
        temp += token;
      }
    }
    parse(temp);
  }
    
  
  /**
   * Get the parsed key.  
   * 
   * Return parsed  key.
   */
  public String getKey()  { 
    String k = _key;
    return k; 
  }
  
  /**
   * Get the name key position subscript, or zero.
   * 
   * Return index subscript, or zero if none specified.
   */
  public int getPosition()
  { 
    return _position; 
  }
  
  public void setPosition(int p) { 
    _position = p; 
  } 
  
  public int getArrayIndex()
  { 
    return _arrayIdx; 
  }
  
  public String getPositionStr()
  {
    return "[" + (new Integer(_position)).toString() + "]";
  }
  
  public String getArrayIndexStr()
  {
    return "[" + (new Integer(_arrayIdx)).toString() + "]";
  }
  
  /**
   * A negative array index, as in a[1][-1], counts as none.
   */
  public boolean hasArrayIndex() {
    return (_arrayIdx >=0);
  }
  
  
  /**
   * Returns null for a null or empty name, as with [3], which parses to an empty name with
   * position 3. Otherwise it returns the name with its position always shown, so testit becomes
   * testit[0], plus the array index when one is set.
   */
  public String toString() {
    if (_key == null) return _key;
    if (_key.length() == 0) return null;
    String temp = new String(_key + getPositionStr());
    if (hasArrayIndex())
      temp += getArrayIndexStr();
    return temp;
  }
  
  /**
   * Prints the outcome for sample keys, each in its own try block, so a syntax error in one is
   * printed as its message and the rest still run.
   */
  public static void main(String[] args) {
    RepoNameParser p = new RepoNameParser();
    String s = null;
    try {
      s = "test[bracket]";
      p.escape(s);

      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition() + ", arrayidx=" + p.getArrayIndex()  + ", str=" + p.toString());
      s = "test[bracket]";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition() + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }  
    try {
      s = "[]";
      p.escape(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition() + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "testit";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition() + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "testit[]";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition()  + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "testit[4]";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition()  + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "testit[4][]";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition()  + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "testit[4][5]";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition()  + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "testit[4][bad]";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition()  + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "[[";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition()  + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "\\[testit\\][3]";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition()  + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "\\[testit\\]";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition()  + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "\\[[testit";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition()  + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    try {
      s = "aaa/bbb/ccc/ddd/eee/fff";
      p.parse(s);
      System.out.println("in=" + s + ", out=" + "key=" + p.getKey() + ", pos=" + p.getPosition()  + ", arrayidx=" + p.getArrayIndex()  + ", str=" + ", str=" + p.toString());
    } catch (Exception e) {
      System.out.println("in=" + s + " Exception: " +  e.getMessage());
    }
    
    
  }
}

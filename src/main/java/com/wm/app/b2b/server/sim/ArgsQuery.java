package com.wm.app.b2b.server.sim;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  ArgsQuery parses the query syntax and evaluates it against the
 *  current args, a local or global variable, a text file entry or a
 *  literal.
 *
 *  <Scope>		// scope and container name
 *  L<name>		// local variable
 *  L(<name>)		// local variable
 *  G<name>		// global variable
 *  G(<name>)		// global variable
 *  T<name>		// text file entry
 *  T(<name>)		// text file entry
 *  Q<name>		// literal, ends the query
 *  Q(<name>)		// literal, ends the query
 *			// otherwise the current args
 *
 *  <Cond>
 *  U			// undefined
 *  D			// defined
 *  E			// eval
 *
 *  <Full>
 *  A			// keep the whole key=value item
 *
 *  <KV/OV>		// accessor
 *  K<key>		// values of the items with this key
 *  K(<key>)		// values of the items with this key
 *  K*			// values of all key=value items
 *  V<key>		// keys of the items with this value
 *  V(<key>)		// keys of the items with this value
 *  V*			// keys of all key=value items
 *  O			// items without '='
 *			// otherwise the raw items
 *
 *  <Index>		// index in scope, single digit, origin 1
 *  !			// prefix: count from the right edge
 *
 *  <Range>
 *  *			// star - the whole scope
 *  +<digit>		// plus - tail from the index
 *  -<digit>		// minus - head up to the index
 *  #			// pound - number of items
 *
 *  <List>
 *  (<n>)		// index
 *  (<n>:<m>)		// range
 *  (<n>,<m>,...)	// list
 *  !<n>		// inside the parentheses: counted from the right
 *
 *  Names and keys are lower case letters, or any text in parentheses.
 */
	
 public class ArgsQuery
 {
  static final int  UNSPECIFIED		= -1;

 /**
  *  scope for <Scope>
  */
  static final int  NONE 		=  0;
  int  scope				= UNSPECIFIED;
  static final int  CURRENT	=  0;
  static final int  LOCAL		=  1;
  static final int  GLOBAL	=  2;
  static final int  LIT		=  3;
  static final int  TEXT		=  4;

 /**
  *  accessor for <KV/OV>
  */
  int  accessor		= UNSPECIFIED;
  static final int  RAW		=  0;
  static final int  ORD		=  1;
  static final int  KEY		=  2;
  static final int  VAL		=  3;

 /**
  *  index for <Index>
  */
  int  index		= 0;

 /**
  *  length of the parsed query
  */
  int  length		= 0;

 /**
  *  name for $L, $G, $T and $Q
  */
  String  name		= null;

 /**
  *  key for <KV/OV>
  */
  String  key		= null;

 /**
  *  code for <Cond>
  */
  int  cond		= UNSPECIFIED;
  static final int  UND = 0;
  static final int  DEF = 1;
  static final int  EVAL = 2;

 /**
  *  end of the source string
  */
  int  end		;

 /**
  *  low, high for a colon pair <Range>
  */
  int  low		= 0;
  int  high		= 0;

 /**
  *  list for <List>
  */
  int  list[]		= null;

 /**
  *  range for <Range>
  */
  int  range		= UNSPECIFIED;
  static final int  ALL		=  0;		// asterisk
  static final int  HEAD	=  1;		// minus
  static final int  TAIL	=  2;		// plus
  static final int  SIZE	=  3;		// pound
  static final int  PAIR	=  4;		// colon pair
  static final int  LIST	=  5;		// comma list

 /**
  *  origin for <Index>
  */
  int  origin		= UNSPECIFIED;
  static final int  RIGHT	=  0;

 /**
  *  qualified for <Full>
  */
  int  qualified		= UNSPECIFIED;
  static final int  FULL	=  0;

 /**
  *  valid syntax
  */
  boolean  valid		= false;

 /**
  *  syntax characters
  */
  static final char  STAR	= '*';
  static final char  PLUS	= '+';
  static final char  MINUS	= '-';
  static final char  SHARP	= '#';
  static final char  COMMA	= ',';
  static final char  COLON	= ':';
  static final char  LEFTP	= '(';
  static final char  RIGHTP	= ')';
  static final char  EXCLAM	= '!';

 /**
  *  Parse from the origin character.
  *
  *  @param  str		the block or expression to parse into an arg query
  *  @param	org		the origin position to start at
  */
  public ArgsQuery ( String str, int org )
   {
    int  pos = org;
    char  curr;
    end = str.length();

    while ( pos < end )
     {
      curr = str.charAt( pos );

     /**
      * <Index>
      */
      if ( Character.isDigit( curr ) )
       {
        // A digit ends the query: only one index digit is read, so "12" parses as index 1 and the
        // trailing "2" is left outside the query length.
        index = Character.digit( curr, 10 );
        // A preceding "!" makes the index negative, so "!2" becomes -2, which genOutput turns into
        // k - 1, the second item from the right.
        if ( origin == RIGHT ) index = -index;
        if ( scope == UNSPECIFIED )  scope = CURRENT;
        if(	 accessor == UNSPECIFIED )  accessor = RAW;
        pos ++;
        break;
       }
     /**
      * <Range>
      */
      else if ( curr == PLUS || curr == MINUS )
       {
        if ( scope == UNSPECIFIED )  scope = CURRENT;
        if ( accessor == UNSPECIFIED )  accessor = RAW;
        // "+" or "-" must come before the digit and only once; "3+" or "+-" stops the parse with
        // valid left false.
        if ( range != UNSPECIFIED || index != 0 )  return;
        range = TAIL;
        if ( curr == MINUS )  range = HEAD;
        pos ++;
       }
     /**
      * Right Origin for <Index>
      */
      else if ( curr == EXCLAM )
       {
        if ( scope == UNSPECIFIED )  scope = CURRENT;
        if ( accessor == UNSPECIFIED )	accessor = RAW;
        // "!" is only accepted before the index digit, since it sets origin for the digit that
        // follows.
        if ( index != 0 )  return;
        origin = RIGHT;
        pos ++;
       }
     /**
      * <Range>
      */
      else if ( curr == STAR || curr == SHARP )
       {
        if ( scope == UNSPECIFIED )  scope = CURRENT;
        if ( accessor == UNSPECIFIED )  accessor = RAW;
        if ( range != UNSPECIFIED || index != 0 )  return;
        range = ALL;
        if ( curr == SHARP )  range = SIZE;
        pos ++;
        break;
       }
     /**
      * <List>
      */
      else if ( curr == LEFTP )
       {
        if ( scope == UNSPECIFIED )  scope = CURRENT;
        if ( accessor == UNSPECIFIED )  accessor = RAW;
        // getNumber stores the index, pair or list itself and returns the number of characters
        // consumed, with 0 meaning a syntax error.
        int asize = getNumber( str, pos );
        if ( asize == 0 )  return;
        pos += asize;
        break;
       }
     /**
      * <Full>
      */
      else if ( curr == 'A' )
       {
        if ( qualified != UNSPECIFIED )  return;
        qualified = FULL;
        pos ++;
       }
     /**
      * <Cond>
      */
      else if ( curr == 'U' )
       {
        if ( cond != UNSPECIFIED )  return;
        cond = UND;			// && undefined
        pos ++;
       }
      else if ( curr == 'D' )
       {
        if ( cond != UNSPECIFIED )  return;
        cond = DEF;			// && defined
        pos ++;
       }
      else if ( curr == 'E' )
       {
        if ( cond != UNSPECIFIED )  return;
        cond = EVAL;
        pos ++;
       }
     /**
      * $L
      */
      else if ( curr == 'L' )
       {
        scope = LOCAL;
        pos ++;
        // This local shadows the length field, which stays 0 until the parse succeeds.
        int  length = getName( str, pos );
        if ( length == 0 )  return;
        pos += length;
        // Unlike Q, a named scope does not end the query, so an accessor, range or index may still
        // follow, as in "Lname3".
        continue;
       }
     /**
      * $Q
      */
      else if ( curr == 'Q' )
       {
        scope = LIT;
        // A literal always has range ALL so it satisfies the validity check below without an
        // index.
        range = ALL;
        pos ++;
        int  length = getName( str, pos );
        if ( length == 0 )  return;
        pos += length;
        break;
       }
     /**
      * $G
      */
      else if ( curr == 'G' )
       {
        scope = GLOBAL;
        pos ++;
        int  length = getName( str, pos );
        if ( length == 0 )  return;
        pos += length;
        continue;
       }
     /**
      * $T
      */
      else if ( curr == 'T' )
       {
        scope = TEXT;
        pos ++;
        int  length = getName( str, pos );
        if ( length == 0 )  return;
        pos += length;
        continue;
       }
     /**
      * <KV/OV>
      */
      else if ( curr == 'K' || curr == 'V' )
       {
        // Only one of K, V or O may appear, and it must come before any character that defaults
        // the accessor to RAW.
        if ( accessor != UNSPECIFIED )  return;
        pos ++;
        accessor = KEY;
        if ( curr == 'V' )  accessor = VAL;
        int  length = getKey( str, pos );
        if ( length == 0 )  return;
        pos += length;
        continue;
       }
      else if ( curr == 'O' )
       {
        if ( accessor != UNSPECIFIED )  return;
        accessor = ORD;
        pos ++;
       }
     /**
      * misc error
      */
      else
       {
        return;
       }
     }

   /**
    * a valid query needs an index, or a range other than - and +
    */
    if ( scope != UNSPECIFIED &&
          (
           index != 0
           ||
           (
            range != TAIL &&
            range != HEAD &&
            range != UNSPECIFIED
           )
          )
       )
     {
      // Length counts from org to the first character not consumed, so the caller can skip past
      // the query text.
      length = pos - org;
      valid = true;
     }
   }



  int  getName ( String str, int org )
   {
    int  length = 0;
    int  pos = org;
    // Callers only reach here after pos++, so a name letter at the very end of the string leaves
    // nothing to read and reports 0.
    if ( pos >= end )  return 0;
    char  curr = str.charAt( pos );

    if ( Character.isLowerCase( curr ) )
     {
      do {
          pos ++;
          if ( pos >= end )  break;
          curr = str.charAt( pos );
         }
        while ( Character.isLowerCase( curr ) );

      length = pos - org;
      if ( length > 0 )  name = str.substring( org, org + length );
     }
    else if ( curr == LEFTP )
     {
      do {
          pos ++;
          if ( pos >= end )  break;
          curr = str.charAt( pos );
         }
        while ( curr != RIGHTP );

      // An unclosed parenthesis reports 0 so the caller abandons the parse.
      if ( pos >= end )  return 0;
      // The text between the parentheses is taken as is, so "L()" yields an empty name with length
      // 2.
      name = str.substring( org + 1, pos );
      pos ++;
      length = pos - org;
     }

    return length;
   }



  int  getKey ( String str, int org )
   {
    int  length = 0;
    int  pos = org;
    if ( pos >= end )  return 0;
    char  curr = str.charAt( pos );

    if ( Character.isLowerCase( curr ) )
     {
      do {
          pos ++;
          if ( pos >= end )  break;
          curr = str.charAt( pos );
         }
        while ( Character.isLowerCase( curr ) );

      length = pos - org;
      if ( length > 0 )  key = str.substring( org, org + length );
     }
    else if ( curr == LEFTP )
     {
      do {
          pos ++;
          if ( pos >= end )  break;
          curr = str.charAt( pos );
         }
        while ( curr != RIGHTP );

      if ( pos >= end )  return 0;
      key = str.substring( org + 1, pos );
      pos ++;
      length = pos - org;
     }
    else if ( curr == STAR )
     {
      // "*" is stored as the key and eval treats it as matching every key=value item.
      key = "*";
      pos ++;
      length = pos - org;
     }

    return length;
   }



  int  getNumber ( String str, int org )
   {
    int  length = 0;
    int  pos = org;
    char  curr = str.charAt( pos );
    int  entry = 0;
    int  num;
    boolean  wot1 = false;
    // Sized to the remaining text, which is always at least the number of entries, since each
    // entry needs its own delimiter character.
    int  nums[] = new int[ str.length() - org ];


   /**
    *  Accumulate numbers
    */
    if ( curr == LEFTP )
     {
      int  where = org;
      boolean  sign = false;
      do {
          pos ++;
          if ( pos >= end )  break;
          curr = str.charAt( pos );

          if ( curr == EXCLAM )
           {
            sign = true;
            where ++;
            continue;
           }
          if ( !(curr == RIGHTP || curr == COLON || curr == COMMA) )  continue;

          // An empty or non-numeric entry such as "()" or "(a)" makes the whole list invalid.
          try {
               num = Integer.parseInt( str.substring( where + 1, pos ) );
              }
            catch ( Exception e )
             {
              return 0;
             }

          if ( sign )  num = -num;
          nums[ entry ++ ] = num;

          if ( curr == COLON )
           {
            // A second colon, as in "(1:2:3)", is rejected.
            if ( wot1 )  return 0;
            wot1 = true;
           }

          where = pos;
          sign = false;
         }
        while ( curr != RIGHTP );

      if ( pos >= end )  return 0;
      // A single entry is an index, so "(12)" allows indexes above 9 and "(!3)" yields -3.
      if ( entry == 1 )  index = nums[ 0 ];
      else if ( wot1 )  // colon
       {
        // Mixing colon and comma, as in "(1:2,3)", leaves three entries and is rejected.
        if ( entry != 2 )  return 0;
        if ( range != UNSPECIFIED )  return 0;
        low = nums[ 0 ];
        high = nums[ 1 ];
        range = PAIR;
       }
      else
       {
        if ( range != UNSPECIFIED )  return 0;
        list = new int[ entry ];
        java.lang.System.arraycopy( nums, 0, list, 0, entry );
        range = LIST;
       }
      pos ++;
      length = pos - org;
     }

    return length;
   }


  void  p ( String x )
   {
    System.out.println( x );
   }



  static final String[]  xSCOPE = { "UNSPECIFIED", "CURRENT", "LOCAL",
                                   "GLOBAL", "LIT", "TEXT" };
  static final String[]  xACCESSOR = { "UNSPECIFIED", "RAW", "ORD",
                                      "KEY", "VAL" };
  static final String[]  xMODE = { "UNSPECIFIED", "UND", "DEF",
                                  "EVAL" };
  static final String[]  xRANGE = { "UNSPECIFIED", "ALL", "HEAD", "TAIL", "SIZE", "PAIR",
                                   "LIST" };
  static final String[]  xQUAL = { "UNSPECIFIED", "FULL" };

  void  print ( )
   {
    // Every mode code starts at -1 for UNSPECIFIED, so adding 1 maps it onto the name tables.
    p( "scope: " + xSCOPE[ scope + 1 ] );
    p( "accessor: " + xACCESSOR[ accessor + 1 ] );

    p( "length: " + length );
    p( "index: " + index  );

    p( "name: " + name  );
    p( "key: " + key  );

    p( "mode: " + xMODE[ cond + 1 ] );

    p( "low/high: " + low + "/" + high  );
    p( "valid: " + valid  );

    p( "range: " + xRANGE[ range + 1  ] );
    p( "qualified: " + xQUAL[ qualified + 1 ] );

    String  disp = "";
    if ( list != null )
     {
      for ( int  li : list )
       {
        disp += ( li + " " );
       }
     }
    p( "list: " + disp );
   }



  static final String[] SA = new String[0];

 /**
  *  Render a string array selected by the scope.
  *
  *  @param  input	the current args
  *  @param  loc	the local variables
  *  @param  glob	the global variables
  *  @param  tm		the text manager for text file entries
  */

  String  eval ( String[] input, HashMap<String,String[]> loc, HashMap<String,String[]> glob, TextManager tm )
   {
    // eval must only be called on a query whose parse set valid.
    if ( ! valid )  throw new SyntaxError( "unexpected result" );

    // A null input returns null even for a scope that does not read it.
    if ( input == null )  return null;

    String[]  t = null;

    if ( scope == CURRENT )
     {
      t = input;
     }
    else if ( scope == LOCAL )
     {
      t = loc.get( name );
     }
    else if ( scope == GLOBAL )
     {
      t = glob.get( name );
     }
    else if ( scope == TEXT )
     {
      ArrayList<String>  temp =
       tm.getDestArray( tm.getFileEntry( name ) );
      if ( temp == null )  return null;
      t = temp.toArray( SA );
     }
    else if ( scope == LIT )
     {
      // A literal returns its text directly, bypassing accessor and range.
      return name;
     }
    else  throw new SyntaxError( "unexpected result" );

    if ( t == null )  return null;

    ArrayList<String>  items = new ArrayList<String>();

    if ( accessor == RAW )
     {
      for ( String s : t ) 
       { 
         items.add( s ); 
       }
      return genOutput( items );
     }
    else if ( accessor == KEY )
     {
      // P1.key=P1.value
      // p1.key=p1.value
      String  check = "";
      if ( ! key.equals( "*" ) )
       {
        check = key + "=";
       }
      for ( String ti : t )
       {
        // && binds tighter than ||, so either a key prefix match or, for "*", an "=" after the
        // first character selects the item.
        if (
             check != "" &&
             ti.startsWith( check )
             ||
             check == "" &&
             ti.indexOf( "=" ) > 0
           )
         {
          if ( qualified == FULL )
           {
            items.add( ti );
           }
          else
           {
            // Only the first "=" splits, so "a=b=c" under K yields "b=c".
            items.add( ti.substring( ti.indexOf( "=" ) + 1 ) );
           }
         }
       }
      return genOutput( items );
 	}
    else if ( accessor == VAL )
     {
      // P1.key=P1.value
      // p1.key=p1.value
      String  check = "";
      if ( ! key.equals( "*" ) )
       {
        check = "=" + key;
       }
      for ( String ti : t )
       {
        if (
             check != "" &&
             ti.endsWith( check )
             ||
             check == "" &&
             ti.indexOf( "=" ) >= 0 &&
             ti.indexOf( "=" ) < ti.length() - 1
           )
         {
          if ( qualified == FULL )
           {
            items.add( ti );
           }
          else
           {
            // Again the first "=" splits, so "a=b=c" under V(c) yields "a".
            items.add( ti.substring( 0, ti.indexOf( "=" ) ) );
           }
         }
       }
      return genOutput( items );
 	}
    else if ( accessor == ORD )
     {
      // nvpset -> ovset
      for ( String ti : t )
       {
        if ( ti.contains( "=" ) )  continue;
        items.add( ti );
       }
      return genOutput( items );
     }

    return null;
   }



 /**
  *  Retrieve the elements described by the range.
  *
  *  @param  items	our items to select from
  */
  public String  genOutput ( ArrayList<String> items )
   {
    String  x = "-bug-";
    StringBuilder  sb;

    int  k = items.size();

    // SIZE answers even for an empty item list, returning "0".
    if ( range == SIZE )  return "" + k;
    if ( k == 0 )  return null;

    int  wIndex = index;

   // negative indexes count from the right
    if ( wIndex < 0 )  wIndex = k + wIndex + 1;

    if ( range == UNSPECIFIED )
     {
      // An index of 0 or beyond the item count gives null rather than an error.
      if ( wIndex > k || wIndex < 1 )  return null;
      x = items.get( wIndex - 1 );
     }
   /**
    *  Gen Ranged Output
    */
     else
     {
      int  a = 0;
      int  z = k - 1;

      sb = new StringBuilder();

     /**
      * List -> a set of indexes (from here or the right)
      */
      if ( range == LIST )
       {
        boolean  hadFirst = false;

        for ( int  q : list )
         {
          // Out-of-range list entries are dropped; a negative one too far left still sets
          // hadFirst, so a separator can be appended without an item.
          if ( q > k )  continue;
          if ( hadFirst )   { sb.append( " " ); }
          if ( q > 0 )	sb.append( items.get( q - 1 ) );
          else
           {
            int qq = k + q + 1;
            if ( qq > 0 && qq <= k )	sb.append( items.get( qq - 1 ) );
           }
          hadFirst = true;
         }

        if ( ! hadFirst ) return null;

        return sb.toString();
       }
     /**
      * From index to TAIL or HEAD
      */
      else if ( range == TAIL )
       {
        // With index 3 and TAIL, items 3 through k are joined; with HEAD, items 1 through 3.
        a = wIndex - 1;
       }

      else if ( range == HEAD )
       {
        z = wIndex - 1;
       }

      else if ( range == PAIR )
       {
       /**
        * bounds of zero or below count from the right,
        * out-of-bounds items are skipped below
        */
        if ( low > 0 )	a = low - 1;
        else		a = k + low;
        // With k = 5, "(2:!1)" gives a = 1 and z = 4, items 2 to 5; a bound of 0 maps to k, one
        // past the end.
        if ( high > 0 )	z = high - 1;
        else		z = k + high;
       }

     /**
      *  Chug together the various items
      */
      boolean  hadFirst = false;

      for ( int i = a; i <= z; i ++ )
       {
        // Bounds outside the list are clipped here, so a pair with no overlap returns null.
        if ( i < 0 || i >= k )  continue;
        if ( hadFirst )  sb.append( " " );
        sb.append( items.get( i ) );
        hadFirst = true;
       }

      if ( ! hadFirst )  return null;

      x = sb.toString();
     }

    return x;
   }


 }

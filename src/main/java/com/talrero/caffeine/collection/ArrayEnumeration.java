package com.talrero.caffeine.collection;

import java.util.Enumeration;

/**
 * This class implements the Enumeration interface by using an array
 * of Objects. This class starts the enumeration at array index position
 * 0.
 * 
 */

public class ArrayEnumeration implements Enumeration
{

  /**
   * A null array is accepted and gives an empty enumeration, since hasMoreElements reports false.
   */
  public ArrayEnumeration (Object [] anArray)
  {
    gArray = anArray;
    gCursor =0;
  }

  public final boolean hasMoreElements ()
  {
    if (gArray == null)
      return false;
    return gCursor < gArray.length;
  }

  public final Object nextElement ()
  {
    // Past the end this throws ArrayIndexOutOfBoundsException, not NoSuchElementException.
    Object  currentObject = gArray[gCursor];
    gCursor++;
    return currentObject;
  }

  private Object []  gArray = null;
  private int gCursor = 0;
}

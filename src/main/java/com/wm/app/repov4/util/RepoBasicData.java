/*
 * A MemData whose equals compares contents with Objects.dataCompare against any IData and returns
 * false for null or other types; create and newInstance make new instances of it.
 */
package com.wm.app.repov4.util;

import com.wm.data.IData;
import com.wm.util.data.MemData;
import com.wm.util.data.Objects;

/**
 * Implementation of the MemData class for general use.
 * 
 */
public class RepoBasicData extends MemData 
{
  
  public static IData create() {
    return new RepoBasicData();
  }
  
  public MemData newInstance() { return new RepoBasicData(); }

  public boolean equals( Object o ){
	  if(!(o instanceof IData)){
		  return false;
	  }
	  return Objects.dataCompare(this, (IData) o );
  }
}

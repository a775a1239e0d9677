/*
 * Subclass of MemData whose newInstance creates another MData.
 */
package com.wm.driver.queue.data;

import com.wm.util.data.MemData;

final class MData extends com.wm.util.data.MemData
  {
  public MemData newInstance() { return new MData(); }
  }

/*
 * Standard ListResourceBundle mapping numbered APLog keys to log message texts.
 */
package com.zallador.is.metadata.resources;

import com.zallador.is.metadata.util.APLog;

import java.util.ListResourceBundle;

public class APMessageBundle extends ListResourceBundle
{
  /**
   * Keys come from APLog.string with the number shown; numbers skip ranges, so a new message must
   * use a number not already present here.
   */
  private static final Object[][] CONTENTS = { { APLog.string(0), "-----------------------------" }, 
    { APLog.string(1), "ERROR: {0}" }, 
    { APLog.string(2), "{0}" }, 
    { APLog.string(50), "Asset Publisher package initializing" }, 
    { APLog.string(51), "Asset Publisher package shutting down" }, 
    { APLog.string(100), "no recent event" }, 
    { APLog.string(150), "error retrieving adapter connection data: {0}" }, 
    { APLog.string(151), "defaulting to base service" }, 
    { APLog.string(152), "defaulting to NS service" }, 
    { APLog.string(153), "unknown node type {0}" }, 
    { APLog.string(200), "Configuration" }, 
    { APLog.string(250), "Assets retracted" }, 
    { APLog.string(300), "Settings changed successfully." }, 
    { APLog.string(350), "Test of CentraSite connection failed." }, 
    { APLog.string(351), "Test of CentraSite connection was successful." }, 
    { APLog.string(400), "Packages published" }, 
    { APLog.string(450), "Publish initiated for packages" } };

  /**
   * Returns the shared array itself, which the ListResourceBundle base reads when building its
   * lookup.
   */
  @Override
  public Object[][] getContents() { return CONTENTS; }
}

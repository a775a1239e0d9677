/*
 * Gathers and confirms migration data, reports whether it is selected, holds a MigratorBean, and
 * codes itself as IData.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.util.coder.IDataCodable;

public interface IMigratorClient extends IDataCodable 
{
  public void gatherData() throws MigrationException;
  public void confirmData();  
  public MigratorBean getMigratorBean();
  public void setMigratorBean(MigratorBean migratorBean);
  public boolean isSelected();  
  
}

package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

public interface IMigrator
{

  /**
   * Runs one migration step with data from the pipeline; any failure is thrown to the caller.
   */
  public void migrate(IData pipeline) throws Exception;

  /**
   * Gets the migratorBean for this migrator.
   * 
   * @return The migratorBean
   */
  public MigratorBean getMigratorBean();

  /**
   * Sets the migratorBean for this migrator.
   * 
   * @param migratorBean
   *          The migratorBean to set.
   */
  public void setMigratorBean(MigratorBean migratorBean);

}

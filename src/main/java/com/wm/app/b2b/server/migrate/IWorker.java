package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

import java.io.File;

public interface IWorker
{

  /**
   * Do any defined pre-processing. For example, extract files from zip
   * 
   * @param parentDir The directory of the source Integration Server
   * @throws MigrationException
   */
  public void preProcess(File parentDir, IData pipeline)
    throws MigrationException;

  /**
   * Do any defined post-processing. For example, compress files that were
   * extracted in preProcess step.
   * 
   * @param parentDir The directory of the source Integration Server
   * @throws MigrationException
   */
  public void postProcess(File parentDir)
    throws MigrationException;
}

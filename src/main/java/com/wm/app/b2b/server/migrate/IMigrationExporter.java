package com.wm.app.b2b.server.migrate;

import java.io.File;

/*
 * Used to export Integration Server configuration
 */
public interface IMigrationExporter
{
  /**
   * Writes the configuration into outputDir.
   */
  void exportConfiguration(File outputDir) throws MigrationException;
}

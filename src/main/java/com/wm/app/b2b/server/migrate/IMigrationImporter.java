/*
 * Loads configuration from a file, imports it into migrator containers, and returns the imported
 * data.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

import java.io.File;
import java.util.List;

public interface IMigrationImporter
{
   void loadConfiguration(File zipFile) throws MigrationException;
   void importConfiguration(List<MigratorContainer> containers) throws MigrationException;  
   IData getDataImported();
}

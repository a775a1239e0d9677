package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

public interface IRepoMigrator {	
	/**
	 * 
	 * @param folder  - folder to convert
	 * @param folderType - folder's type, eg: service and node
	 * @param doc - document to convert
	 */
  public void migrateItem(String folder, String folderType, IData doc);
}

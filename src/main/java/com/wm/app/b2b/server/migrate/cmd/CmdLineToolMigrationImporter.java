/*
 * Pushes previously loaded migration data into the console client of each initialized migrator,
 * using that migrator's bean name to look up its section of importedData. These are the same keys
 * that CmdLineToolMigrationExporter writes, so exported data round-trips per migrator.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.AbstractMigrationImporter;
import com.wm.app.b2b.server.migrate.IMigratorClient;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigratorContainer;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.List;

/**
 * This class imports previously exported migration data into the command line clients.
 */
public class CmdLineToolMigrationImporter extends AbstractMigrationImporter {

	public void importConfiguration(List<MigratorContainer> containers) throws MigrationException {
		for (MigratorContainer container : containers) {
			// Uninitialized containers are skipped, as they are in the exporter's collectData.
			if (container.isInitialized()) {
				IMigratorClient migratorClient = container.getCmdLineClient();
				final IData dataInput = IDataUtil.getIData(importedData.getCursor(),
						container.getMigratorBean().getName());
				migratorClient.setIData(dataInput);
			}
		}
	}
}

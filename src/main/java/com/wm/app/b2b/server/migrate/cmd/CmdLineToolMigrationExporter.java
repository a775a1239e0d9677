package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.AbstractMigrationExporter;
import com.wm.app.b2b.server.migrate.IMigratorClient;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigratorContainer;
import com.wm.data.IData;
import com.wm.util.Values;

import java.util.List;

/**
 * This class exports the migration data gathered by the command line clients.
 */
public class CmdLineToolMigrationExporter extends AbstractMigrationExporter {

	/**
	 * Constructor
	 *
	 * @param containers
	 * @param installationData
	 */
	public CmdLineToolMigrationExporter(List<MigratorContainer> containers, InstallationData installationData) {
		super(containers, installationData);
	}

	/**
	 * Collects the data of every initialized migrator into an IData object,
	 * keyed by the migrator's name.
	 *
	 * @return the collected data
	 */
	@Override
	protected IData collectData() throws MigrationException {
		// Migrators that were not initialized are left out, so an import only finds keys for those
		// that were.
		Values data = new Values();
		for (MigratorContainer container : containers) {
			if (!container.isInitialized()) {
				continue;
			}
			IMigratorClient migratorClient = container.getCmdLineClient();
			data.put(container.getMigratorBean().getName(), migratorClient.getIData());
		}
		return data;
	}
}

/*
 * Writes a migration export file. A subclass gathers the data in collectData; exportConfiguration
 * then adds the source version, destination version and over-install flag to it and writes the
 * whole structure to the given file as XML. An IOException from writing is rethrown as a
 * MigrationException.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Exports the collected migration data, together with the installation version
 * information, to an XML file.
 *
 */
public abstract class AbstractMigrationExporter implements IMigrationExporter {
	/**
	 * Both fields hold the references given to the constructor, and subclasses read them while
	 * collecting data.
	 */
	protected List<MigratorContainer> containers;
	protected InstallationData installationData;

	protected AbstractMigrationExporter(List<MigratorContainer> containers, InstallationData installationData) {
		this.containers = containers;
		this.installationData = installationData;
	}

	private void save(File f, IData data) throws IOException {
	    // Serialize to file in XML format
	    IDataXMLCoder coder = new IDataXMLCoder();
	    coder.setUseOIDs(false);
	    coder.writeToFile(f, data);
	}

	/**
	 * Collects the exported data
	 */
	protected abstract IData collectData() throws MigrationException;
	
	
	@Override
	public void exportConfiguration(File f) throws MigrationException {
		IData data = collectData();

		IDataCursor dc = data.getCursor();
		// These keys are added only after collectData returns, so they are written into the
		// structure the subclass built.
		IDataUtil.put(dc, "srcVersion", installationData.getSrcVersion());
		IDataUtil.put(dc, "destVersion", installationData.getDestVersion());
		// The flag is stored as the text true or false, not as a boolean.
		IDataUtil.put(dc, "isOverInstall",String.valueOf(installationData.isOverInstall()));
		
		try {
			save(f, data);
		} catch(IOException ex) {
			throw new MigrationException(ex);
		}

	}

}

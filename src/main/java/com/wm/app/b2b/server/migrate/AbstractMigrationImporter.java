package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

public abstract class AbstractMigrationImporter implements IMigrationImporter {
	/**
	 * Returns importedData
	 * @return  importedData
	 */
	public IData getDataImported() {
		return importedData;
	}

	/**
	 * Holds the data loaded by loadConfiguration; null until a configuration has
	 * been loaded.
	 */
	protected IData importedData;

    
    /**
     * Object IDs are turned off here to match AbstractMigrationExporter.save, which writes the
     * file the same way.
     */
    private IData load(File f) throws IOException {
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.setUseOIDs(false);

        IData data = coder.readFromFile(f);
        return data;
	}

	public void loadConfiguration(File f) throws MigrationException {
	   try {
	       // importedData keeps its previous value if the read throws.
	       importedData = load(f);
	   } catch(IOException ex) {
			throw new MigrationException(ex);
       }
	}

}

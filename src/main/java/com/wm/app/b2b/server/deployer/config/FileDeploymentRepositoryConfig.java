/*
 * Holds the root directory of a file-based deployment repository and converts it to and from an
 * IData document under the single key "rootDir". This lets it be encoded through IDataCodable.
 */
package com.wm.app.b2b.server.deployer.config;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.Serializable;

public class FileDeploymentRepositoryConfig implements IDataCodable,
        Serializable {

    private static final long serialVersionUID = 1L;

    private String rootDir;
    
    /**
     * Reads the root directory through setIData. rootDir stays null if the document has no
     * "rootDir" key.
     */
    public FileDeploymentRepositoryConfig(IData idata) {
        setIData(idata);
    }
    
    public FileDeploymentRepositoryConfig(String rootDir) {
        this.rootDir = rootDir;
    }
    
    /**
     * toString is called on every entry's value, so all entries, not only rootDir, must be
     * non-null. If "rootDir" appears more than once, the last one wins. The cursor is destroyed
     * once the loop ends.
     */
    public void setIData(IData idata) {
        IDataCursor idc = idata.getCursor();
        while (idc.next()) {
            String key = idc.getKey();
            String value = idc.getValue().toString();
            if ("rootDir".equals(key)) {
                setRootDir(value);
            }
        }
        idc.destroy();
    }

    /**
     * Builds a fresh document holding only the rootDir entry. The entry is written even when
     * rootDir is null.
     */
    public IData getIData() {
        IData idata = IDataFactory.create();
        IDataCursor idc = idata.getCursor();

        // append at the end
        idc.insertAfter("rootDir", rootDir);

        idc.destroy();
        return idata;
    }
    
    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

  
    /**
     * Reads test.dat from the working directory with the XML coder, with OIDs turned off, and
     * prints the decoded root directory.
     */
    public static void main(String[] args) throws Exception {
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.setUseOIDs(false);
        File f = new File("test.dat");
        IData idata = coder.readFromFile(f);
        FileDeploymentRepositoryConfig schedulerConfig = new FileDeploymentRepositoryConfig(
                idata);
        System.out.println(schedulerConfig.getRootDir());
    }
}

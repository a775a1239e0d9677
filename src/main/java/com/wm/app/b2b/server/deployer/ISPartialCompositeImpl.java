package com.wm.app.b2b.server.deployer;

import com.talrero.deployer.common.acdl.AcdlException;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.deployer.common.acdl.PartialComposite;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * This is Webmethods specific implementation of the interface <code>PartialComposite</code>
 * that creates a partial composite containing a subset of assets from
 * a full Composite.
 * 
 *
 * @see PartialComposite
 */
public class ISPartialCompositeImpl implements PartialComposite
{
    
    private List<AcdlReportMessage> messages = null;
    private File partialBinary = null;
    private File partialAcdl = null;
    private boolean isReplace = false;
    private String patchId = null;
    
    /** 
     * Constructs the webmethods specific implementation of partial composite.
     */
    public ISPartialCompositeImpl() {
    }

    /**
     * Reads the full ACDL, writes the partial ACDL and zip into the replicate deployer "out"
     * directory, and records their paths and the report messages. It returns true on success; any
     * IO or deployer failure becomes an AcdlException instead of returning false.
     */
    public boolean createPartialComposite(File fullAcdl,
                                          File fullBinary,
                                          List<String> selectedAssets)
        throws AcdlException {
        FileInputStream zipStream = null;
        boolean status = false;
        
        try {
            // The ACDL stream is closed only on the normal path. If parsing throws, it is not
            // closed here.
            FileInputStream acdlStream = new FileInputStream(fullAcdl);
            CompositeConfig compositeCfg = new CompositeConfig(acdlStream);
            acdlStream.close();
            
            // Set flag indicating if partial ACDL is for patch (default) or replace 
            compositeCfg.setPartialPackageManifest(!isReplace());
            compositeCfg.setPartialPackagePatchId(patchId);
            
            // Work directory for the extracted assets
            String workSource = DeployerUtils.getWorkDir().getAbsolutePath();
            
            // Target Directory - where the assets are copied before creating a replicate zip file
            String workTarget = DeployerUtils.getWorkDir().getAbsolutePath();
            zipStream = new FileInputStream(fullBinary);
            // Output (destination) directory for the generated partial ACDL and binary (zip)
            File outDir = new File(Server.getResources().getReplicateDeployerDir(), "out"); //$NON-NLS-1$
            DeployerProcessor processor = new DeployerProcessor();
            messages = processor.createPartialContribution(workSource, workTarget, selectedAssets, zipStream, compositeCfg, outDir);
            
            // The output file names are built from the composite name. They are computed here, not
            // read back from the processor, so they must match what createPartialContribution
            // writes into outDir.
            String zipFileName = compositeCfg.getName() + ".zip"; //$NON-NLS-1$
            partialBinary = new File(outDir, zipFileName);
            
            String acdlFileName = compositeCfg.getName() + ".acdl"; //$NON-NLS-1$
            partialAcdl = new File(outDir, acdlFileName);
            
            status = true;
        } catch (IOException e) {
            throw new AcdlException(e);
        }  catch (DeployerException ex) {
            throw new AcdlException(ex);
        } finally {
            // A close failure is ignored so that it cannot mask the result or an exception already
            // in flight.
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException ioe) {
                }
            }
        }
        
        return status;
    }
    
    @Override
    public File getPartialAcdl() {
        return partialAcdl;
    }
    
    @Override
    public File getPartialBinary() {
        return partialBinary;
    }
    
    @Override
    public List<AcdlReportMessage> getReportMessages() {
        return messages;
    }
    
    @Override
    public boolean isReplace() {
        return isReplace;
    }
    
    /**
     * Set the ID for partial composite remediation
     */
    public void setPatchId(String id) {
        patchId = id;
    }
    
    /**
     * Set flag to indicate if partial composite is to replace or patch
     */
    public void setReplace(boolean replace) {
        isReplace = replace;
    }
    
    @Override
    public boolean cleanup() {
        return true;
    }
}

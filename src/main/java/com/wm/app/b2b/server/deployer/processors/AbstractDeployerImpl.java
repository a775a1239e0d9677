/*
 * Shared base for the deployers. It supplies a check for whether extraction can run, a wrapper for
 * calling a server service, loading of server.cnf, copying of selected data files into a partial
 * contribution, and the error and summary messages added to the report. Each helper that needs the
 * asset type calls the subclass's getAssetImplementationType, which both selects components and
 * labels messages. Subclasses such as the ACL deployer call an error helper once per failed asset
 * and a summary helper once after their loop.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

abstract public class AbstractDeployerImpl
    implements IDeployer {

    /**
     * Defaults to the config directory itself. A subclass can return a specific file, such as
     * acls.cnf, which makes canExtractAssets stricter.
     */
    protected File getConfigFile(FileHandler fileHandler) {
        return fileHandler.getResources().getConfigDir();
    }


    public boolean canExtractAssets(FileHandler fileHandler) {
        // Extraction is possible when that file or directory exists on disk.
        File configFile = getConfigFile(fileHandler);
        if (configFile.exists()) {
            return true;
        }
        return false;
    }

    protected IData executeService(String interfaceName, String serviceName,
                                   IData input) throws DeployerException {
        // Any failure of the call, checked or unchecked, is rethrown as a DeployerException around
        // the original.
        try {
            return Service.doInvoke(interfaceName, serviceName, input);
        } catch (Exception ex) {
            throw new DeployerException(ex);
        }

    }

    protected Properties loadServerCnf(FileHandler fileHandler)
        throws IOException, DeployerException {
        // a server that has never run has no server.cnf yet: it runs on the defaults
        if (!fileHandler.constructFileObjectFromRootDir("config", "server.cnf").exists()) {
            return new Properties();
        }
        return fileHandler.getFileAsProperties("config", "server.cnf");
    }

    /**
     * Copies the data files of the assets in <code>assetNames</code> from
     * <code>dirName</code> and adds their components to <code>outCompositeCfg</code>.
     */
    public void createPartialContribution(List<String> assetNames,
                                                 CompositeConfig inCompositeCfg,
                                                 CompositeConfig outCompositeCfg,
                                                 FileHandler fileHandler,
                                                 List<AcdlReportMessage> messages,
                                                 String dirName) throws DeployerException {

        // Only components of this deployer's implementation type are considered. Names in
        // assetNames that belong to other types, or are absent from the composite, are ignored
        // without a message.
        List<ComponentConfig> components =
            inCompositeCfg.getComponents(getAssetImplementationType());
        try {
            // The whole loop shares one try block. The first copy that fails stops the remaining
            // components, and those already added stay in outCompositeCfg.
            for (ComponentConfig component : components) {
                String componentName = component.getName();
                if (assetNames.contains(componentName)) {
                    String fileName = fileHandler.getDataFileName(componentName);
                    // The file is copied before the component is added, so a component reaches the
                    // output only if its data file was copied.
                    fileHandler.copyFile(dirName, fileName);
                    outCompositeCfg.addComponent(component);
                }

            }
        } catch(Exception e) {
            if(e instanceof DeployerException) {
                throw (DeployerException)e;
            }
            DeployerException de = new DeployerException(e);
            // Gives the wrapper the cause's stack trace, so the report points at the failing copy
            // rather than at this rethrow.
            de.setStackTrace(e.getStackTrace());
            throw de;

        }
    }

    protected void handleErrorOnExtract(List<AcdlReportMessage> messages, Exception ex,
                                        ComponentConfig cc) {

        // cc is null when the failure happened before a component was created. The type is then
        // used for both the name and the implementation type of the message.
        if (cc != null) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                                               ex.getMessage(),
                                               cc.getName(), cc.getImplementationType(), ex));
        } else {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                                               ex.getMessage(),
                                               getAssetImplementationType(),
                                               getAssetImplementationType(), ex));
        }

    }

    protected void handleErrorOnDeploy(List<AcdlReportMessage> messages, Exception ex,
                                       ComponentConfig cc) {
        // Same rule as on extract: without a component, the type fills both the name and the type
        // fields.
        if (cc != null) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                                               ex.getMessage(),
                                               cc.getName(), cc.getImplementationType(), ex));
        } else {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                                               ex.getMessage(),
                                               getAssetImplementationType(),
                                               getAssetImplementationType(), ex));
        }

    }

    protected void handleSummaryOnDeploy(List<AcdlReportMessage> messages, int successCount,
                                         int failCount) {
        String assetImplementationType = getAssetImplementationType();

        // Example: 4 deployed and 0 failed adds a SUCCESS message built from deploySuccess with 4
        // and the type. 3 and 1 adds an ERROR built from deployError with 3, 1 and the type. 0 and
        // 0 adds nothing.
        if (failCount == 0 && successCount != 0) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.SUCCESS,
                                               DeployerUtils.formatMessage("deploySuccess",
                                                                           new Object[] { successCount,
                                                                                          assetImplementationType
                                                                           }),
                                               assetImplementationType,
                                               assetImplementationType));
        } else if (failCount != 0) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                                               DeployerUtils.formatMessage("deployError",
                                                                           new Object[] {
                                                                           successCount,
                                                                           failCount,
                                                                           assetImplementationType
                                                                           }),
                                               assetImplementationType,
                                               assetImplementationType));
        }


    }

    protected void handleSummaryOnExtract(List<AcdlReportMessage> messages, int successCount,
                                          int failCount) {
        String assetImplementationType = getAssetImplementationType();

        // Same rule as the deploy summary but with the extract templates. An extract that found
        // nothing, such as a server with only built-in ACLs, adds no summary.
        if (failCount == 0 && successCount != 0) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.SUCCESS,
                                               DeployerUtils.formatMessage("extractSuccess",
                                                                           new Object[] { successCount,
                                                                                          assetImplementationType
                                                                           }),
                                               assetImplementationType,
                                               assetImplementationType));
        } else if (failCount != 0) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                                               DeployerUtils.formatMessage("extractError",
                                                                           new Object[] {
                                                                           successCount,
                                                                           failCount,
                                                                           assetImplementationType
                                                                           }),
                                               assetImplementationType,
                                               assetImplementationType));
        }


    }
}

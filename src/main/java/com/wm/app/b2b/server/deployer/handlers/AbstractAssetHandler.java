/*
 * Copies the files of chosen components from an input composite into a package and adds those
 * components to an output composite, with each subclass deciding through addAsset which
 * implementation types take part. createPartialContribution looks up each requested name, asks
 * addAsset about the component's type, and for accepted components calls DeployerUtils.addFiles.
 * File errors become error messages rather than exceptions.
 */
package com.wm.app.b2b.server.deployer.handlers;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;

import java.util.ArrayList;
import java.util.List;

abstract public class AbstractAssetHandler
    implements AssetHandler {

    public void createPartialContribution(List<String> assetNames,
                                          CompositeConfig inCompositeConfig,
                                          CompositeConfig outCompositeConfig,
                                          FileHandler fileHandler,
                                          List<AcdlReportMessage> messages) throws DeployerException {

        String packageName = inCompositeConfig.getName();
        // Shared across every addFiles call in this run, so the folders recorded for one asset are
        // still there for the next.
        List<String> addedFolders = new ArrayList<String>();
        for (String assetName : assetNames ) {
            ComponentConfig component = inCompositeConfig.getComponent(assetName);
            // Names not found in the input composite are skipped without any message.
            if (component != null) {
                String implementationType = component.getImplementation().getType();
                if (addAsset(implementationType)) {
                    try {
                        //add all files associated with the ACDL asset
                        DeployerUtils.addFiles(component, fileHandler, packageName, addedFolders);

                    } catch (DeployerException ex) {
                        AcdlReportMessage message =
                            new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                                                  ex.getMessage(),
                                                  component.getName(),
                                                  component.getImplementationType(),
                                                  ex);
                        messages.add(message);
                    }


                    // This runs whether or not the file copy above failed, so an asset whose files
                    // could not be added still appears in the output composite, with its error
                    // recorded in messages.
                    outCompositeConfig.addComponent(component);
                }

            }

        }
    }

    /**
     * Determines whether the passed in implementation type should be handled or not.
     * When packaging, the files and components of handled implementation types are
     * added to the package.
     *
     * Subclasses override this to decide which implementation types to handle.
     */
    abstract protected boolean addAsset(String implementationType);
}

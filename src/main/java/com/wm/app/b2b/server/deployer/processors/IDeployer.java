package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;

import java.util.List;

/**
 * Contract for a per-asset-type deployer: extract assets from a server into a file store, deploy
 * them back, and build partial contributions. The type string returned by
 * getAssetImplementationType is the key that selects which components a deployer handles.
 */
public interface IDeployer {

    /**
     * Specifies whether a deployer should be used for asset extraction from server.
     *
     * @param fileHandler
     * @return
     */
    public boolean canExtractAssets(FileHandler fileHandler);

    /**
     * Retrieves the asset implementation type that this deployer deploys.
     *
     * @return
     */
    public String getAssetImplementationType();

    /**
     * Extracts assets of the corresponding type.
     * Returns the component configs of the extracted assets.
     *
     * @param fileHandler
     * @param messages
     * @return
     * @throws DeployerException
     */
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;

    /**
     * Deploys the components by reading them from the fileHandler into the configured host
     * 
     * @param compositeConfig
     * @param fileHandler
     * @param messages
     * @throws DeployerException
     */
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException;

    /**
     * Creates a Partial Inbound Composite Config for all the assets in this type provided in the inbound composite
     * 
     * @param assetNames
     * @param inCompositeConfig
     * @param outCompositeConfig
     * @param fileHandler
     * @param messages
     * @throws DeployerException
     */
    public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException;
}

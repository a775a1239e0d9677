package com.wm.app.b2b.server.deployer.handlers;

import com.zallador.is.metadata.assets.Asset;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;

import java.util.List;

/**
 * Contract for per-asset-type handlers that take part in extract, partial packaging and the steps
 * around deployment.
 */
public interface AssetHandler {
    /**
     * Gets the asset from the IS environment and returns its component config.
     * Implementations may choose to package the assets in some specific way (copy
     * service assets to 'services' directory of Contribution Composites etc.)
     */
    ComponentConfig extract(Asset asset, List<AcdlReportMessage> messages) throws DeployerException;

    /**
     * Pick the assets whose names are in <code>assetNames</code> list and append to
     * the <code>outCompositeConfig</code>.
     *
     * If the implementation does not have any additional processing to be done
     * outCompositeConfig = inCompositeConfig essentially becomes a copy
     */
    void createPartialContribution(List<String> assetNames,
                                   CompositeConfig inCompositeConfig,
                                   CompositeConfig outCompositeConfig,
                                   FileHandler fileHandler,
                                   List<AcdlReportMessage> messages) throws DeployerException;

    /**
     * Performs additional processing required before saving the assets to the IS runtime
     * environment.
     */
    void preDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> messages);

    /**
     * Performs additional processing required after deploying the assets to the
     * IS Runtime environment.
     */
    void postDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> messages);
}

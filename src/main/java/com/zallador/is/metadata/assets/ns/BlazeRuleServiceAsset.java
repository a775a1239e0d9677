package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.util.Values;

/**
 * (JAXR - ESBRuleServiceAsset) A rule service: a flow service run by a rules engine, deployed with
 * its deployment descriptor and compiled project, named in the service's hints.
 */
public class BlazeRuleServiceAsset extends FlowServiceAsset {

    /**
     * Keys in the service's hints whose values name the deployment descriptor and the compiled
     * project.
     */
    public static final String HINT_DEPLOYMENT_DESCRIPTOR = "deploymentDescriptor";
    public static final String HINT_COMPILED_PROJECT = "compiledProject";

    public BlazeRuleServiceAsset(FlowSvcImpl svc, com.wm.app.b2b.server.Package pkg) {
        super(svc, pkg);
    }

    /**
     * Returns null when there is no node, no hints or no entry for the key. A hint that is not a
     * string is given by its toString.
     */
    private String getHint(String key) {
        Values hints = (getNode() == null) ? null : getNode().getHints();
        Object v = (hints == null) ? null : hints.get(key);
        return (v == null) ? null : v.toString();
    }

    public String getDeploymentDescriptor() {
        return getHint(HINT_DEPLOYMENT_DESCRIPTOR);
    }

    public String getCompiledProject() {
        return getHint(HINT_COMPILED_PROJECT);
    }

    @Override
    public String getJAXRClassification() {
        // The classification this asset is filed under in JAXR, overriding the flow service's.
        return "ESBRuleServiceAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.RULE_SERVICE;
    }
}

/*
 * Maps Integration Server namespace nodes and packages to asset objects, holding no state of its
 * own. The entry point is create: a null node means a server or package asset, service nodes go to
 * createServiceAsset, and trigger nodes go to createTriggerAsset. createServiceAsset in turn hands
 * Java and flow services to helpers that choose a subclass by service subtype. Node or service
 * types that match no branch produce null, so callers of create must be ready for a null asset.
 */
package com.zallador.is.metadata.assets;

import com.zallador.is.metadata.assets.ns.AdapterConnectionAsset;
import com.zallador.is.metadata.assets.ns.AdapterListenerAsset;
import com.zallador.is.metadata.assets.ns.AdapterNotificationAsset;
import com.zallador.is.metadata.assets.ns.AdapterServiceAsset;
import com.zallador.is.metadata.assets.ns.BaseServiceAsset;
import com.zallador.is.metadata.assets.ns.BlazeRuleServiceAsset;
import com.zallador.is.metadata.assets.ns.CServiceAsset;
import com.zallador.is.metadata.assets.ns.DotNetServiceAsset;
import com.zallador.is.metadata.assets.ns.FlatFileDictionaryAsset;
import com.zallador.is.metadata.assets.ns.FlatFileSchemaAsset;
import com.zallador.is.metadata.assets.ns.FlowServiceAsset;
import com.zallador.is.metadata.assets.ns.InterfaceAsset;
import com.zallador.is.metadata.assets.ns.JMSTriggerAsset;
import com.zallador.is.metadata.assets.ns.JavaServiceAsset;
import com.zallador.is.metadata.assets.ns.NSRecordAsset;
import com.zallador.is.metadata.assets.ns.NSSchemaAsset;
import com.zallador.is.metadata.assets.ns.NSServiceAsset;
import com.zallador.is.metadata.assets.ns.NSTriggerAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.assets.ns.TriggerAsset;
import com.zallador.is.metadata.assets.ns.WSConnectorServiceAsset;
import com.zallador.is.metadata.assets.ns.WSDConsumerAsset;
import com.zallador.is.metadata.assets.ns.WSDProviderAsset;
import com.zallador.is.metadata.assets.ns.XSLTServiceAsset;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.util.APLog;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;

/**
 * Factory class for IS assets
 */
public class AssetFactory {

    /**
     * Flow service
     *
     * @param svc node
     * @param pkg parent package
     * @return an IS Service Asset
     * @throws APException
     */
    public Asset createFlowServiceAsset(FlowSvcImpl svc, Package pkg) throws APException {
        // The subtype string decides the asset class: "webservice" yields a web service connector
        // asset, while any other subtype falls through to a plain flow service asset.
        final NSServiceType svcType = svc.getServiceType();
        final String svcSubType = svcType.getSubtype();
        if (svcSubType.equals("webservice")) {
            return new WSConnectorServiceAsset(svc, pkg);
        } else if (svcSubType.equals("webtap")) {
            APLog.debug(new Object[] { "webtap is not yet handled" }); // TODO
            return null;
        }
        // Reached for every flow subtype not matched above, including ordinary flow services.
        return new FlowServiceAsset(svc, pkg);
    }
    
    /**
     * Java service
     *
     * @param svc node
     * @param pkg parent package
     * 
     * @return an IS Service Asset
     * @throws APException
     */
    public Asset createJavaServiceAsset(JavaService svc, Package pkg) throws APException {
        final NSServiceType svcType = svc.getServiceType();
        final String svcSubType = svcType.getSubtype();      
        // The null check lets a Java service with no subtype become a plain JavaServiceAsset; only
        // the exact subtype "c" selects CServiceAsset.
        if (svcSubType != null && svcSubType.equals("c")) {
            return new CServiceAsset(svc, pkg);
        }
        return new JavaServiceAsset(svc, pkg);
    }

    
    /**
     * Create an IS Service Asset
     * 
     * @param svc service node
     * @param pkg parent package
     * @return an IS Service Asset
     * @throws APException
     */
    public Asset createServiceAsset(NSService svc, Package pkg) throws APException {
        Asset asset = null;
        final NSServiceType svcType = svc.getServiceType();
        final String svcTypeStr = svcType.getValue();
        svcType.getSubtype();
        // The branch order matters: the type predicates on NSServiceType are tried first, then
        // exact type strings, and only then the class-based fallbacks. Some type strings are
        // accepted both bare and with a "/unknown" suffix, as in "AdapterService" and
        // "AdapterService/unknown", while others such as "dotnet/unknown" match only the exact
        // string.
        if (svcType.isJavaService()) {
            asset = createJavaServiceAsset((JavaService)svc, pkg);
        } else if (svcType.isFlowService()) {
            asset = createFlowServiceAsset((FlowSvcImpl)svc, pkg);
        } else if (svcType.isSpecService()) {
            asset = new SpecServiceAsset((SpecService)svc, pkg);
        } else if ("dotnet/unknown".equals(svcTypeStr)) {
            asset = new DotNetServiceAsset((BaseService)svc, pkg);
        } else if ("AdapterService/unknown".equals(svcTypeStr) || "AdapterService".equals(svcTypeStr)) {
            asset = new AdapterServiceAsset((BaseService)svc, pkg);
        } else if ("mainframetran".equals(svcTypeStr) || "mainframetran/unknown".equals(svcTypeStr)) {
        	APLog.trace(new Object[] { "mainframe trans is not yet handled" }); // TODO
        } else if ("mainframegroup/unknown".equals(svcTypeStr)) {
        	APLog.trace(new Object[] { "mainframe group is not yet handled" }); // TODO
        } else if ("xsltservice".equals(svcTypeStr) || "xsltservice/unknown".equals(svcTypeStr)) {
        	asset = new XSLTServiceAsset((BaseService)svc, pkg);
        } else if ("rule/blaze".equals(svcTypeStr)) {
        	// The cast assumes a "rule/blaze" service is a FlowSvcImpl; any other class raises
        	// ClassCastException here.
        	asset = new BlazeRuleServiceAsset((FlowSvcImpl)svc, pkg);
        // unknown but derived from BaseService
        } else if (svc instanceof BaseService) {
            APLog.info(APLog.MSG_BASE_SERVICE);
        	asset = new BaseServiceAsset((BaseService)svc, pkg);
        } else {
            APLog.info(APLog.MSG_NS_SERVICE);
        	asset = new NSServiceAsset(svc, pkg);
        }
        // asset is still null here for the branches that only write a log entry and assign
        // nothing.
        return asset;
    }


    /**
     * @param ts
     * @param pkg
     * @return
     * @throws APException
     */
    public Asset createTriggerAsset(NSTrigger ts, Package pkg) throws APException {
        Asset asset = null;
        // The specific trigger classes are tested before NSTrigger. Because ts is declared as
        // NSTrigger, the last test holds for any non-null trigger, so a non-null trigger always
        // gets an asset and only a null ts returns null.
        if (ts instanceof JMSTrigger) {
            asset = new JMSTriggerAsset((JMSTrigger) ts, pkg);
        } else if (ts instanceof Trigger) {
            asset = new TriggerAsset((Trigger) ts, pkg);
        } else if (ts instanceof NSTrigger) {
            asset = new NSTriggerAsset(ts, pkg);
        }
        return asset;
    }
    
    /**
     * @param nd
     * @param pkg
     * @return
     */
    public boolean canCreateAsset(NSNode nd, Package pkg) {
        // Hook consulted first by create; when it returns false, create returns null before
        // inspecting the node.
        return true;
    }
    

    /**
     * Create asset node-based IS asset
     * 
     * @param nd IS node or null
     * @param pkg IS package or null
     * @return IS asset
     * @throws APException
     */
    public Asset create(NSNode nd, Package pkg) throws APException {
        Asset asset = null;
        if (! canCreateAsset(nd, pkg )) {
            return null;
        }
        // A null node selects by package: no package gives the ServerAsset for this server, and a
        // package alone gives a PackageAsset for it.
        if (nd == null) {
            if (pkg == null) {
                asset = new ServerAsset();
            } else {
                asset = new PackageAsset(pkg);
            }
        } else {
            final NSType type = nd.getNodeTypeObj();
            final String typeStr = type.getValue();
            // Services and web service descriptors are recognised by class; all other nodes are
            // dispatched on the string value of their node type.
            if (nd instanceof NSService) {
                asset = createServiceAsset((NSService)nd, pkg );

            } else if (nd instanceof NSWSDescriptor) {
                final NSWSDescriptor wsd = (NSWSDescriptor)nd;
                // An inbound descriptor becomes a provider asset, an outbound one a consumer
                // asset.
                final boolean b = wsd.isInbound();
                asset = b? new WSDProviderAsset(wsd, pkg )
                        :  new WSDConsumerAsset(wsd, pkg );
                
            } else if ("schema".equals(typeStr)) {
                asset = new NSSchemaAsset((NSSchema)nd, pkg );
            } else if ("interface".equals(typeStr)) {
                final Interface intf = (com.wm.app.b2b.server.ns.Interface)nd;
                asset = new InterfaceAsset(intf, pkg );
            } else if ("record".equals(typeStr)) {
                final NSRecord rec = (NSRecord)nd;
                // Records go through NSRecordAsset.create rather than a constructor, so which
                // asset comes back for a record is decided there.
                asset = NSRecordAsset.create(rec, pkg);
            } else if ("webMethods/trigger".equals(typeStr)) {
                asset = createTriggerAsset((NSTrigger)nd, pkg );
            } else if ("AdapterRuntimeNotification".equals(typeStr)) {
                asset = new AdapterNotificationAsset(nd, pkg);
            } else if ("AdapterRuntimeListener".equals(typeStr)) {
                asset = new AdapterListenerAsset(nd, pkg);
            } else if ("ConnectionData".equals(typeStr)) {                
                asset = new AdapterConnectionAsset(nd, pkg);
            } else if ("mainframepool".equals(typeStr)) {
                APLog.trace(new Object[] { "mainframe pool is not yet handled" });
            } else if ("Flat File Schema".equals(typeStr)) {
                asset = new FlatFileSchemaAsset(nd, pkg);
            } else if ("Document Part Holder".equals(typeStr)) {
                asset = new FlatFileDictionaryAsset(nd, pkg);
            } else if ("mainframe3270".equals(typeStr)) {
                APLog.trace(new Object[] { "mainframe 3270 is not yet handled" }); 
            } else {
                // Unrecognised node types are logged with their type object, and create returns
                // null for them.
                APLog.debug(APLog.MSG_UNKNOWN_NODE, new Object[] { type });
            }
        }
        return asset;
    }

}

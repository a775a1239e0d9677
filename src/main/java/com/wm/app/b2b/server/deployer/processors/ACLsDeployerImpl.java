/*
 * Moves the server's access control lists between the server and a deployment package. extract
 * reads every ACL except the built-in ones and records its allowed and denied groups as group
 * references on a new component. It then writes an IData holding the name and both lists into the
 * acls folder. deploy reads those files back by component name and passes each one to the
 * wm.server.access aclUpdate service. createPartialContribution copies selected files from the
 * same folder. Each pass reports per-ACL errors and a closing summary through the base class.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class ACLsDeployerImpl
    extends AbstractDeployerImpl {

    private static final String CONFIG_FILE = "acls.cnf";
    private static final String USER_FILE = "users.cnf";

    public ACLsDeployerImpl() {
    }

    public String getAssetImplementationType() {
        return "isacl";
    }

    /**
     * canExtractAssets checks this file, so extraction is offered only when acls.cnf exists.
     */
    @Override
    protected File getConfigFile(FileHandler fileHandler) {
        return fileHandler.getResources().getConfigFile(CONFIG_FILE);
    }


    public List<ComponentConfig> extract(FileHandler fileHandler,
                                         List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> aclCfgs = new ArrayList<ComponentConfig>();
        Resources res = fileHandler.getResources();


        try {
            // If the managers are not already running, they are loaded offline from the config
            // files. UserManager has to be ready because createComponentConfigForACL looks up each
            // group through it.
            if (!UserManager.isInit()) {
                UserManager.initOffline(res.getConfigFile(USER_FILE));
            }
            if (!ACLManager.isRunning()) {
                ACLManager.initOffline(res.getConfigFile(CONFIG_FILE));
            }
        } catch (Exception e) {
            // A DeployerException is rethrown as it is. Anything else is wrapped, so callers only
            // ever see DeployerException.
            if(e instanceof DeployerException) {
                throw (DeployerException)e;
            }
            throw new DeployerException(e);
        }


        int successCount = 0, failCount = 0;
        String aclname = null;
        Enumeration acls;
        acls=ACLManager.groupKeys();
        IData acldata = null;
        while (acls.hasMoreElements()) {
            aclname = (String) acls.nextElement();
            ACLGroup acl = ACLManager.getGroup(aclname);
            // isDefaultAcl filters out the six built-in names, so Administrators, for example, is
            // never packaged.
            if (acl != null && !isDefaultAcl(aclname)) { //skip the default ACLs
                // A fresh IData for each ACL, filled by createComponentConfigForACL and then
                // written out by addACLToZipFile.
                acldata = IDataFactory.create();
                ComponentConfig config = null;
                try {
                    config = createComponentConfigForACL(acl, acldata);
                    addACLToZipFile(acldata, config.getName(), fileHandler);
                    aclCfgs.add(config);
                    successCount++;
                } catch (Exception ex) {
                    // If the component could not be built, config is still null here, and the
                    // error is reported under the implementation type instead of a component name.
                    handleErrorOnExtract(messages, ex, config);
                    failCount++;
                }
            }

        }

        handleSummaryOnExtract(messages, successCount, failCount);

        return aclCfgs;
    }

    /**
     * Names the component from the ACL name and fills acldata with aclname, allowList and
     * denyList.
     */
    private ComponentConfig createComponentConfigForACL(ACLGroup acl,
                                                  IData acldata) throws DeployerException {


        ComponentConfig componentCfg =
            ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("Acl",
                                                  acl.getName()),
                                    getAssetImplementationType());
        componentCfg.setDisplayName(acl.getName());

        //store groups and create references
        //TODO: what if same group is part of both allow and deny list? Ignore for now
        Vector<String> allow = new Vector<String>();
        Vector<String> deny = new Vector<String>();
        Enumeration allowGroups = acl.getAllowList();
        while (allowGroups.hasMoreElements()) {
            String name = (String)allowGroups.nextElement();
            // Group names that UserManager does not know are dropped: they get neither a reference
            // nor a place in the list.
            Group grp = UserManager.getGroup(name);
            if (grp != null) {
                GroupsDeployerImpl.addGroupReference(componentCfg, grp.getName());
                allow.add(grp.getName());
            }

        }
        Enumeration denyGroups = acl.getDenyList();
        while (denyGroups.hasMoreElements()) {
            String name = (String)denyGroups.nextElement();
            Group grp = UserManager.getGroup(name);
            if (grp != null) {
                GroupsDeployerImpl.addGroupReference(componentCfg, grp.getName());
                deny.add(grp.getName());
            }
        }
        // An ACL with no known groups yields empty arrays rather than nulls.
        String[] allowList = new String[allow.size()];
        allow.toArray(allowList);
        String[] denyList = new String[deny.size()];
        deny.toArray(denyList);

        IDataCursor cur = acldata.getCursor();
        cur.insertAfter("aclname", acl.getName());
        cur.insertAfter("allowList", allowList);
        cur.insertAfter("denyList", denyList);
        cur.destroy();
        return componentCfg;
    }

    /**
     * The file name is derived from the component name in the same way as aclFromComponent, which
     * is how deploy finds each ACL's data.
     */
    private void addACLToZipFile(IData data, String name, FileHandler fileHandler) throws Exception {
        String fileName = fileHandler.getDataFileName(name);
        fileHandler.addFile("acls", fileName, data);
    }

    public void createPartialContribution(List<String> assetNames,
                                          CompositeConfig inCompositeConfig,
                                          CompositeConfig outCompositeConfig,
                                          FileHandler fileHandler,
                                          List<AcdlReportMessage> messages) throws DeployerException {
        // The same folder that extract writes to and deploy reads from.
        String dirName = "acls";
        super.createPartialContribution(assetNames, inCompositeConfig, outCompositeConfig, fileHandler,
                                        messages, dirName);
    }

    public void deploy(CompositeConfig compositeConfig,
                       FileHandler fileHandler,
                       List<AcdlReportMessage> messages) throws DeployerException {

        List<ComponentConfig> components =
            compositeConfig.getComponents(getAssetImplementationType());
        String dirNm = "acls";
        int successCount=0, failCount=0;
        // A failure on one ACL is recorded and the loop continues, so the remaining ACLs are still
        // applied.
        for (ComponentConfig component : components) {
            try {
                IData data = aclFromComponent(component, fileHandler, dirNm);
                // The IData read from the package, holding the aclname, allowList and denyList
                // keys written by extract, is passed to the service unchanged.
                executeService("wm.server.access", "aclUpdate", data);
                successCount++;
            } catch (Exception ex) {
                handleErrorOnDeploy(messages, ex, component);
                failCount++;
            }
        }
        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    private IData aclFromComponent(ComponentConfig component, FileHandler fileHandler,
                                   String dirNm) throws DeployerException, IOException {

        String fileNm = fileHandler.getDataFileName(component.getName());
        return fileHandler.getFileAsIData(dirNm, fileNm);

    }

    /**
     * Tells whether the given ACL is one of the built-in ACLs.
     */
    private static boolean isDefaultAcl(String acl) {
        // The comparison is exact and case-sensitive, so administrators is not treated as
        // built-in.
        if ("Administrators".equals(acl) || "Anonymous".equals(acl) || "Replicators".equals(acl)
            || "Developers".equals(acl) || "Default".equals(acl) || "Internal".equals(acl)) {
            return true;
        }
        return false;
    }

    public static void addAclReference(ComponentConfig componentConfig, String acl) {

        // Null, empty or whitespace-only names and built-in ACLs add no reference. Otherwise one
        // runtime name fills the first three fields of the reference.
        if (acl != null && acl.trim().length() > 0) {
            if (!isDefaultAcl(acl)) {
                String name = DeployerUtils.formRuntimeComponentName("Acl", acl);
                componentConfig.addReference(name, name, name, "run");
            }
        }

    }


}

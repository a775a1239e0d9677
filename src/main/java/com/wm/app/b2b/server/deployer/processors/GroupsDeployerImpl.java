/*
 * Copies the server's user groups into a deployment archive and applies them to a target server.
 * `extract` first makes sure the user manager is running, starting it offline from users.cnf if it
 * is not. It then writes a data file under "groups" for each group that is not built in, and
 * builds a component config that references each member user. `deploy` reads those files back, one
 * per "isgroup" component, and passes each to wm.server.access:groupUpdate. Each group succeeds or
 * fails on its own, and a summary message is added at the end.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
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

public class GroupsDeployerImpl extends AbstractDeployerImpl {
    /**
     * Loaded by `extract` when the user manager is not yet running, and also returned by
     * `getConfigFile`.
     */
    private static final String CONFIG_FILE = "users.cnf";

    @Override
    public String getAssetImplementationType() {
        return "isgroup";
    }

    @Override
    protected File getConfigFile(FileHandler fileHandler) {
        return fileHandler.getResources().getConfigFile(CONFIG_FILE);
    }

    @Override
    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> groupCfgs = new ArrayList<ComponentConfig>();
        Resources res = fileHandler.getResources();

        // Offline start from the resources' users.cnf. A DeployerException is rethrown unchanged
        // and anything else is wrapped, so callers only ever see DeployerException.
        if (!UserManager.isInit()) {
            try {
                UserManager.initOffline(res.getConfigFile(CONFIG_FILE));
            } catch (Exception e) {
                if (e instanceof DeployerException) {
                    throw (DeployerException) e;
                }
                throw new DeployerException(e);
            }
        }

        String groupname = null;
        Enumeration groups = UserManager.listGroups( true );
        IData groupdata = null;
        Group group;

        int successCount = 0;
        int failCount = 0;

        while ( groups.hasMoreElements() )
        {
            groupname = (String) groups.nextElement();
            group = UserManager.getGroup( groupname );

            // Names whose lookup returns null, and the five built-in groups, are skipped without
            // counting as a success or a failure.
            if (group != null && !isDefaultGroup(groupname)) {
                // A fresh IData for each group keeps one group's fields out of the next group's
                // file.
                groupdata = IDataFactory.create();

                // Stays null if `createComponentConfigForGroup` throws, so the error handler can
                // receive a null config.
                ComponentConfig config = null;
                try {
                    config = createComponentConfigForGroup(group, groupdata);
                    addGroupToZipFile(groupdata, config.getName(), fileHandler);
                    // The config is added only after its file is written, so the returned list
                    // matches the files stored under "groups".
                    groupCfgs.add(config);

                    successCount++;

                } catch (Exception ex) {
                    handleErrorOnExtract(messages, ex, config);
                    failCount++;
                }
            }
        }

        handleSummaryOnExtract(messages, successCount, failCount);

        return groupCfgs;
    }


    /**
     * The component name comes from `formRuntimeComponentName("Group", name)`. Each member user
     * becomes a reference, and groupdata gets "groupname" plus "userList" as an array. For
     * example, group "Ops" with members u1 and u2 yields userList ["u1","u2"] and two user
     * references.
     */
    private ComponentConfig createComponentConfigForGroup(Group group, IData groupdata) throws DeployerException {
    	ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("Group", group.getName()), getAssetImplementationType());
    	componentCfg.setDisplayName(group.getName());

    	Vector<String> users = group.membershipNames();
    	for (String user : users) {
    		UsersDeployerImpl.addUserReference(componentCfg, user);
    	}

    	String[] userList = new String[users.size()];
    	users.toArray(userList);

    	IDataCursor cur = groupdata.getCursor();
    	cur.insertAfter("groupname", group.getName());	
	    cur.insertAfter("userList", userList);	
    	cur.destroy();

    	return componentCfg;
        
    }

    /**
     * The file name comes from `getDataFileName` on the component name, which `groupFromComponent`
     * recomputes on deploy. The "groups" directory must stay the same in `extract`, `deploy` and
     * `createPartialContribution`.
     */
    private void addGroupToZipFile(IData data, String name, FileHandler fileHandler) throws Exception {
    	String fileName = fileHandler.getDataFileName(name);
        fileHandler.addFile("groups", fileName, data);
    }

    @Override
    public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws  DeployerException {
        String dirName = "groups"; 
        super.createPartialContribution(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages, dirName);
    }

    @Override
    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
       
        // Only components of this deployer's "isgroup" type are applied.
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		String dirNm = "groups"; 
        
        int successCount = 0;
        int failCount = 0;

        for (ComponentConfig component : components) {
            try {
            	IData data = groupFromComponent(component, fileHandler, dirNm);
            	// The stored IData (groupname, userList) is sent as is; nothing from the
            	// component's properties is merged in.
            	executeService("wm.server.access", "groupUpdate", data);

                successCount++;

            } catch (Exception ex) {
                handleErrorOnDeploy(messages, ex, component);
                failCount++;
            }
        }

        handleSummaryOnDeploy(messages, successCount, failCount);

    }

    private IData groupFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm) throws DeployerException, IOException {

    	String fileNm = fileHandler.getDataFileName(component.getName());

        return fileHandler.getFileAsIData(dirNm, fileNm);
    }

     /**
      * Exact, case-sensitive match, so "administrators" is not treated as built in.
      */
     private static boolean isDefaultGroup(String group) {
        if ("Everybody".equals(group) || "Administrators".equals(group) ||
            "Anonymous".equals(group)    || "Developers".equals(group)    ||
            "Replicators".equals(group)) {
            return true;
        }
        return false;
    }

     public static void addGroupReference(ComponentConfig componentConfig, String group) {

         // Null, blank and built-in group names add no reference. Other names become a "run"
         // reference to the group's runtime component.
         if (group != null && group.trim().length() > 0 && !isDefaultGroup(group)) {
             componentConfig.addReference(group, DeployerUtils.formRuntimeComponentName("Group", group), group, "run");
         }
     }

}

package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.User;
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

/**
 * Extracts Integration Server users from users.cnf into the "users" folder of the archive and
 * deploys them through wm.server.access:userUpdate. The built-in default users are skipped.
 */
public class UsersDeployerImpl extends AbstractDeployerImpl
{
	private static final String CONFIG_FILE = "users.cnf";
	
	public String getAssetImplementationType()
	{
		return "isuser";
	}

	protected File getConfigFile(FileHandler fileHandler) 
	{
		return fileHandler.getResources().getConfigFile(CONFIG_FILE);
	}
	
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
	throws DeployerException
	{
		ArrayList<ComponentConfig> userCfgs = new ArrayList<ComponentConfig>();
		Resources res = fileHandler.getResources();
		
		//  Only initialize the UserManager offline if it has not already been 
		//  initialized
		if ( ! UserManager.isInit())
		{
			try
			{
				UserManager.initOffline(res.getConfigFile(CONFIG_FILE));
			}
			catch (Exception e)
			{
				//  If it is already a DeployerException, just re-throw it verbatim
				if (e instanceof DeployerException)
				{
					throw (DeployerException) e;
				}
				
				//  If it isn't, wrap in a DeployerException
				throw new DeployerException(e);
			}
		}
		
		String username = null;
		Enumeration users = UserManager.listUsers(true);
		IData userdata = null;

      int successCount = 0;
      int failCount = 0;
		while (users.hasMoreElements())
		{
			username = (String) users.nextElement();
			
			User user = UserManager.getUser(username);
			// Null users and default users are skipped without being counted.
			if (user != null && ! isDefaultUser(username))
			{
				// A fresh IData is made for each user, so a failed user leaves no keys behind for
				// the next one.
				userdata = IDataFactory.create();
				ComponentConfig config = null;
				try
				{
					config = createComponentConfigForUser(user, userdata);
					addUserToZipFile(userdata, config.getName(), fileHandler);
					userCfgs.add(config);
		         successCount++;
				}
				catch (Exception ex)
				{
					// config is null if building the component failed.
					handleErrorOnExtract(messages, ex, config);
					failCount++;
				}
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return userCfgs;
	}
	
	/**
	 * @param user
	 * @param userdata
	 * @return {@link ComponentConfig} for the given user 
	 * 
	 * @throws DeployerException
	 */
	private ComponentConfig createComponentConfigForUser(User user, IData userdata)
	throws DeployerException
	{
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
			DeployerUtils.formRuntimeComponentName("User", user.getName()), 
			getAssetImplementationType()
		);
					
		componentCfg.setDisplayName(user.getName());

		// Every group membership becomes a reference to a group component. The same names are also
		// stored as groupList in the user data.
		Vector<String> groups = user.membershipNames();
		for (String group : groups)
		{
			GroupsDeployerImpl.addGroupReference(componentCfg, group);
		}
		
		String[] groupList = new String[groups.size()];
		groups.toArray(groupList);
		
		IDataCursor cur = userdata.getCursor();
		cur.insertAfter("username", user.getName());
		// The password is written to the archive data exactly as User.getPassword returns it.
		cur.insertAfter("password", user.getPassword());
		cur.insertAfter("groupList", groupList);
		cur.destroy();
		
		return componentCfg;
	}
	
	/**
	 * Add the user data to the "users" folder of the zip file.
	 * 
	 * @param data
	 * @param name
	 * @param fileHandler
	 * @throws DeployerException
	 * @throws IOException
	 */
	private void addUserToZipFile(IData data, 
										   String name, 
										   FileHandler fileHandler)
	throws DeployerException, 
	       IOException
	{
		String fileName = fileHandler.getDataFileName(name);
		fileHandler.addFile("users", 
								  fileName, 
								  data);
	}
	
	public void createPartialContribution(List<String> assetNames,
			CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, 
			FileHandler fileHandler, 
			List<AcdlReportMessage> messages)
	throws DeployerException
	{
		String dirName = "users";
		super.createPartialContribution(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages, dirName);
	}
	
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) 
	throws DeployerException
	{
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		String dirNm = "users";

      int successCount = 0;
      int failCount = 0;
		for (ComponentConfig component : components)
		{
			try
			{
				IData data = userFromComponent(component, fileHandler, dirNm);
				// userUpdate is called for every user whether or not the user already exists on
				// the target. A failure is recorded and the next user is processed.
				executeService("wm.server.access", "userUpdate", data);
	         successCount++;
			}
			catch (Exception e)
			{
				handleErrorOnDeploy(messages, e, component);
				failCount++;
			}
		}
	   handleSummaryOnDeploy(messages, successCount, failCount);
	}
	
	/**
	 * Get the User from the zip archive.
	 * @param component describing the user in the ACDL
	 * @param fileHandler used to get the relevant content files from the zip archive
	 * @param dirNm the name of the folder in the zip archive to look in for this user
	 * @return <code>IData</code> the actual user object
	 * @throws DeployerException
	 * @throws IOException
	 */
	private IData userFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm)
	throws DeployerException, IOException 
	{
		String fileNm = fileHandler.getDataFileName(component.getName());
			
		return fileHandler.getFileAsIData(dirNm, fileNm);
	}
	
	/**
	 * Default users are neither extracted nor referenced.
	 * 
	 * @param user named to check
	 * @return whether the user is one of the canonical default users.
	 */
	private static boolean isDefaultUser(String user)
	{
		if ("Administrator".equals(user) 
		 || "Default".equals(user)
		 || "Replicator".equals(user)
		 || "Developer".equals(user))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * For a user that is not a default user, adds a reference to that user to the component in the ACDL
	 * @param componentConfig
	 * @param user
	 */
	public static void addUserReference(ComponentConfig componentConfig, String user)
	{
		// Blank and default users get no reference. A reference of type "run" ties the component
		// to the user it runs as.
		if (user != null && user.trim().length() > 0 && !isDefaultUser(user))
		{
			componentConfig.addReference(user, 
												  DeployerUtils.formRuntimeComponentName("User", user), 
												  user, 
												  "run");
		}
	}
}

/*
 * Moves scheduled user tasks between a server's internal database and a deployment archive.
 * extract opens an offline JDBC connection and reads every task row, then closes the connection.
 * For each task not on the exclude list, it builds an ACDL component with service and user
 * references plus four substitutable properties, and writes the task's values into the archive's
 * "tasks" folder. deploy walks the composite's "istask" components and reads each task file back.
 * It reshapes dates, interval and bit masks into the form the wm.server.schedule services take,
 * applies substituted runAsUser and target values, then updates or adds the task and adjusts its
 * suspended state.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.scheduler.ScheduleDB;
import com.wm.app.b2b.server.scheduler.ScheduleUtil;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ScheduledTaskDeployerImpl extends AbstractDeployerImpl
{
	/**
	 * Alias of the offline connection pool whose database extract reads the tasks from.
	 */
	private static final String JDBC_POOL_ALIAS = "ISInternal";
	/**
	 * Stored target values: getClusterTargetNode turns them into the display strings below on
	 * extract, and substituteParameters turns the display strings back on deploy.
	 */
	private static final String ANY = "$any";
	private static final String ALL = "$all";
	private static final String ANY_SERVER = "Any server";
	private static final String ALL_SERVERS = "All servers";
	
	/**
	 * Points at the same directory that canExtractAssets checks.
	 */
	protected File getConfigFile(FileHandler fileHandler)
	{
		return fileHandler.getResources().getJdbcFunctionDir();
	}

	@Override
	public boolean canExtractAssets(FileHandler fileHandler)
	{
		File jdbcFunctionDir = fileHandler.getResources().getJdbcFunctionDir();
		
		// listFiles is non-null for a readable directory, so an empty directory still returns
		// true; a missing path or a plain file returns false.
		if (jdbcFunctionDir.exists() && jdbcFunctionDir.listFiles() != null)
		{
			return true;
		}
		
		return false;
	}
	
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
	throws DeployerException
	{
		ArrayList<ComponentConfig> taskCfgs = new ArrayList<ComponentConfig>();
		String serverDir = fileHandler.getRootDir().getAbsolutePath();

		Connection conn = null;
		ScheduledTask[] tasks = null;
		Properties serverCnf = null;
		
		//  Read the tasks directly from the internal database via an offline connection
		try
		{
			// When no pool manager exists for the alias, conn is null and getScheduledTasks throws
			// IllegalStateException, which passes through unwrapped because only SQLException is
			// caught there.
			conn = getDatabaseConnection(JDBC_POOL_ALIAS, serverDir);
		}
		catch (Exception ex)
		{
			throw new DeployerException(ex);
		}
		
		try
		{
			tasks = getScheduledTasks(conn);
		}
		catch (SQLException ex)
		{
			throw new DeployerException(ex);
		}
		finally
		{
			// The connection is released as soon as the rows are read; everything after this works
			// on the in-memory task array.
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (SQLException ex)
				{
					// ignore close failure
				}
			}
		}
		
		try
		{
			serverCnf = loadServerCnf(fileHandler);
		}
		catch (IOException ex)
		{
			throw new DeployerException(ex);
		}

      int successCount = 0;
      int failCount = 0;
		for (ScheduledTask task : tasks)
		{   
			ComponentConfig cc = null;
			// Excluded tasks are skipped without a message and count toward neither total.
			if(!shouldExclude(task.getService()))
			{
				try
				{
					cc = createComponentForACDL(task, serverCnf);
	
					// A null component marks a task that refers to another task; it gets no file,
					// no entry and no count.
					if (cc != null)
					{
						createFilesForZipArchive(task, fileHandler);
						taskCfgs.add(cc);
				      successCount++;
					}
				}
				catch (Exception ex)
				{
					// cc is still null here when building the component threw, and non-null when
					// writing the archive file failed.
					handleErrorOnExtract(messages, ex, cc);
					failCount++;
				}
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return taskCfgs;
	}
	
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
	throws DeployerException
	{
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		String dirNm = "tasks";
      int successCount = 0;
      int failCount = 0;
      
		for (ComponentConfig component : components)
		{
			Values task = null;
			
			try
			{
				task = taskFromComponent(component, fileHandler, dirNm);
				
				// Reshaping and substitution happen before taskExists, whose check may rename
				// "oid" in the same Values.
				massageTaskValues(task);
				substituteParameters(task, component);
				
				// Only "true" suspends an existing task before its update; the "none" default
				// written by extract does not.
				String suspend = DeployerUtils.resolveCompositeComponentProperty("suspendTasksDuringDeploy",
																					 "suspendDuringDeploy", compositeConfig, component);
				
				// Built before taskExists removes "oid" from a new task, so the suspend and wakeup
				// calls below still have the id.
				IData taskIdData = IDataFactory.create(new String[][] { {"oid", task.getString("oid") } });
				
				boolean suspended = false;
				// A false result also rewrites task into the form addUserTask takes.
				if (taskExists(task))
				{
					if (PropertyConfig.VALUE_TRUE.equals(suspend))
					{
						IData result = executeService("wm.server.schedule", "suspendUserTask", taskIdData);
						// Stays false for new tasks and whenever the service does not report a
						// suspension.
						suspended = ValuesEmulator.getBoolean(result, "taskSuspended");
					}

					executeService("wm.server.schedule", "updateUserTask", task.getIData());
				}
				else
				{
					executeService("wm.server.schedule", "addUserTask", task.getIData());
				}
				
				String activate = DeployerUtils.resolveCompositeComponentProperty("activateTasksAfterDeploy",
																					  "activateAfterDeploy", compositeConfig, component);
				
				// "true" wakes only a task suspended just above; "false" suspends unless it was
				// suspended here; "none" changes nothing, so a task suspended for the deploy with
				// activate "none" stays suspended.
				if (PropertyConfig.VALUE_TRUE.equals(activate) && suspended)
				{
					executeService("wm.server.schedule", "wakeupUserTask", taskIdData);
				}
				else if (PropertyConfig.VALUE_FALSE.equals(activate) && !suspended)
				{
					executeService("wm.server.schedule", "suspendUserTask", taskIdData);
				}
	         // Reached only when every service call above succeeded; any exception counts the
	         // component as a failure and the loop moves on.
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
	 * Applies the substitutable "runAsUser" and "target" properties of the component to the task.
	 */
	private void substituteParameters(Values task, ComponentConfig component)
	{
		PropertyConfig property = component.getProperty("runAsUser");
		if (property != null)
		{
			task.setValue("runAsUser", property.getValue()); 
		}
		
		property = component.getProperty("target");
		if (property != null)
		{
			String value = property.getValue();
			// Matching ignores case, so "any server" also maps to $any; any other value, such as a
			// node name, is copied as is.
			if (ANY_SERVER.equalsIgnoreCase(value))
			{
				task.setValue("target", ANY);
			}
			else if (ALL_SERVERS.equalsIgnoreCase(value))
			{
				task.setValue("target", ALL);
			}
			else
			{
				task.setValue("target", value);
			}
		}
	}
	
	private boolean taskExists(Values task)
	throws DeployerException
	{
		IData in = IDataFactory.create(new Object[][] { {"oid", task.getString("oid") } });
		IData out = executeService("wm.server.schedule", "getUserTask", in);
		
		// Only the literal "false" counts as missing; any other value, including an absent key,
		// takes the update path.
		String validOid = ValuesEmulator.getString(out, "validOid");

		//  if the task being deployed does not exist, then we premunge him to have the Values 
     //  be in the format needed for wm.server.schedule#addUserTask
		if ("false".equals(validOid))
		{
			task.put("taskID", task.get("oid"));
			task.remove("oid");
			
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Indicate whether the service of a user task should be excluded from the zip file.
	 * 
	 * This version of the method excludes the following services:
	 * wm.tn.archive:extendedArchive
	 * wm.tn.queuing:deliverBatch
	 * wm.monitor.admin:imageCleanup
	 * 
	 * @param serviceName the fully qualified name of the service in the user task.
	 * @return whether the service should be excluded
	 */
	private boolean shouldExclude(String serviceName)
	{
		// Matching is exact and case-sensitive; a null service name is not excluded.
		List<String> excludeServices = new ArrayList<String>();

		excludeServices.add("wm.tn.archive:extendedArchive");
		excludeServices.add("wm.tn.queuing:deliverBatch");
		excludeServices.add("wm.monitor.admin:imageCleanup");
		
		if (excludeServices.contains(serviceName))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get the task from the zip archive.
	 * @param component describing the task in the ACDL
	 * @param fileHandler used to get the relevant content files from the zip archive
	 * @param dirNm the name of the folder in the zip archive to look in for this task
	 * @return <code>Values</code> object representing the task parsed from the file in the zip archive
	 * @throws DeployerException
	 * @throws IOException
	 */
	private Values taskFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm)
	throws DeployerException, IOException 
	{
		// Derives the file name from the component name the same way createFilesForZipArchive
		// does, so deploy finds the file extract wrote.
		String fileNm = fileHandler.getDataFileName(component.getName());
		return fileHandler.getFileAsValues(dirNm, fileNm);
	}
	
	private void massageTaskValues(Values task)
	{
		// Types other than once, repeat and complex are passed on unchanged.
		String type = task.getString("type");

		if ("once".equals(type))
		{
			massageOneTimeTaskValues(task);
		}
		else if ("repeat".equals(type))
		{
			massageRepeatingTaskValues(task);
		}
		else if ("complex".equals(type))
		{
			massageComplexTaskValues(task);
		}
	}
	
	private void massageOneTimeTaskValues(Values task)
	{
		// Unlike the other types, -1 is not skipped here and is formatted like any other value.
		long start = task.getLong("startDate");
		String[] dt = dateTimeFromLong(start);
		task.put("date", dt[0]);
		task.put("time", dt[1]);
	}
	
	private void massageRepeatingTaskValues(Values task)
	{
		long start = task.getLong("startDate");
		// A value of -1 is skipped, leaving no start-date or start-time key.
		if (start != -1)
		{
			String[] dtStart = dateTimeFromLong(start);
			task.put("start-date", dtStart[0]);
			task.put("start-time", dtStart[1]);
		}

		long end = task.getLong("endDate");
		if (end != -1)
		{
			String[] dtEnd = dateTimeFromLong(end);
			task.put("end-date", dtEnd[0]);
			task.put("end-time", dtEnd[1]);
		}

		//  interval is stored in milliseconds, the service expects seconds
		long interval = task.getLong("interval");
		// Integer division truncates: 90000 becomes 90, and 1500 becomes 1.
		task.put("interval", interval / 1000);
	}
	
	private void massageComplexTaskValues(Values task)
	{
		long start = task.getLong("startDate");
		if (start != -1)
		{
			String[] dtStart = dateTimeFromLong(start);
			task.put("start-date", dtStart[0]);
			task.put("start-time", dtStart[1]);
		}

		long end = task.getLong("endDate");
		if (end != -1)
		{
			String[] dtEnd = dateTimeFromLong(end);
			task.put("end-date", dtEnd[0]);
			task.put("end-time", dtEnd[1]);
		}

		long interval = task.getLong("interval");
		// Same truncating conversion as for repeating tasks.
		task.put("interval", interval / 1000);

		long minuteMask = task.getLong("minuteMask");
		// Every list starts at index 0: minutes 0-59, hours 0-23, months 0-11, days of month 0-30,
		// days of week 0-6. For example, a minute mask of 5 gives {"0","2"}.
		String[] minutes = arrayFromMask(0, 60, minuteMask);
		task.put("minList", minutes);

		long hourMask = task.getLong("hourMask");
		String[] hours = arrayFromMask(0, 24, hourMask);
		task.put("hourList", hours);

		long monthMask = task.getLong("monthMask");
		String[] months = arrayFromMask(0, 12, monthMask);
		task.put("monthList", months);

		long domMask = task.getLong("dayOfMonthMask");
		String[] doms = arrayFromMask(0, 31, domMask);
		task.put("mo_dayList", doms);

		long dowMask = task.getLong("dayOfWeekMask");
		String[] dows = arrayFromMask(0, 7, dowMask);
		task.put("wk_dayList", dows);
	}
	
	private String[] dateTimeFromLong(long when)
	{
		String[] dt = new String[2];
		// The date and the time are formatted from the same instant as two separate strings.
		dt[0] = DateTimeDT.dateTimeFormat(when, "yyyy/MM/dd");
		dt[1] = DateTimeDT.dateTimeFormat(when, "HH:mm:ss");

		return dt;
	}
	
	/**
	 * Lists the indices of the bits set in the mask as strings.
	 */
	private String[] arrayFromMask(int startIndex, int maskLength, long mask)
	{
		ArrayList<String> list = new ArrayList<String>();
		
		for (int i = 0; i < maskLength; i++)
		{
			String val = Integer.toString(startIndex +i);
			// Bits at or above maskLength are ignored. For example, mask 10 (binary 1010) with
			// length 7 gives {"1","3"}.
			long mbit = (1L << (i + startIndex));
			if ((mask & mbit) == mbit)
			{
				list.add(val);
			}
		}
		
		String[] array = new String[list.size()];
		list.toArray(array);
		return array;
	}	
	
	public void createPartialContribution(List<String> assetNames,
			CompositeConfig inCompositeCfg,
			CompositeConfig outCompositeCfg, 
			FileHandler fileHandler,
			List<AcdlReportMessage> messages)
	throws DeployerException
	{
		String dirName = "tasks";
		// Uses the same "tasks" folder that extract writes and deploy reads.
		super.createPartialContribution(assetNames, inCompositeCfg, outCompositeCfg, fileHandler, messages, dirName);
	}

	public String getAssetImplementationType()
	{
		// Tags components on extract and selects them in deploy.
		return "istask";
	}
	
	private ScheduledTask[] getScheduledTasks(Connection conn)
	throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql;
		
		if (conn == null)
		{
			throw new IllegalStateException("JDBC Connection is null.");
		}
		
		// The SQL text comes from ScheduleDB after this call; the database type was already set in
		// getDatabaseConnection earlier in extract.
		ScheduleDB.initializeSQLStrings();
		
		sql = ScheduleDB.alltasksString();
		stmt = conn.prepareStatement(sql);
		
		// The query takes two bind parameters, both set to "N".
		stmt.setString(1, "N");
		stmt.setString(2, "N");
		
		rs = stmt.executeQuery();
		
		ArrayList<ScheduledTask> list = new ArrayList<ScheduledTask>();
		int r = 0;
		while (rs.next())
		{
			// Each row is turned into a task by ScheduleDB; with no rows the returned array is
			// empty.
			list.add(ScheduleDB.getTaskFromResultSet(rs));
			r++;
		}

		ScheduledTask[] ret = new ScheduledTask[list.size()];
		
		return list.toArray(ret);
	}
	
	private Connection getDatabaseConnection(String alias, String serverDir)
	throws Exception
	{
		// The offline manager is initialized for the given server root before the alias lookup.
		JDBCOfflineConnectionMgr.init(serverDir, false, null);
		JDBCOfflineConnectionMgr connMgr = JDBCOfflineConnectionMgr.getConnectionMgr(alias, false);

		Connection conn = null;
		if (connMgr != null)
		{
			conn = connMgr.getConnection();
			// The vendor is recorded on ScheduleDB before getScheduledTasks builds its SQL.
			ScheduleDB.setDBType(connMgr.getDBVendor());
		}
		
		return conn;
	}

	
	/**
	 * Builds the ACDL component for a task, or returns null for a task that references another one.
	 */
	private ComponentConfig createComponentForACDL(ScheduledTask task, Properties serverCnf)
	{
	   // A missing property defaults to "false"; the value is trimmed, so " true " counts as true
	   // and any other text as false.
	   String aware = serverCnf.getProperty("watt.server.cluster.aware", "false");
	   boolean clusterAware = Boolean.valueOf(aware.trim()).booleanValue();
		
		// Tasks that refer to another task are left out of the ACDL.
		if (task.getUUIDRef() != null)
		{
			return null;
		}
		
		// Uses the same "Task" name that createFilesForZipArchive uses, which ties the component
		// to its archive file.
		String name = DeployerUtils.formRuntimeComponentName("Task", task.getUUID());
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(name, getAssetImplementationType());
		componentCfg.setDisplayName(task.getService());
				
		String svc = task.getService();
		if (svc != null && svc.length() > 0)
		{
			// The service reference is added only for a non-empty name, though the display name is
			// set from the service either way.
			componentCfg.addReference(svc, 
											  DeployerUtils.formComponentName(svc),
											  svc, 
			                          "design");
		}
		
		String user = task.getUser();
		if (user != null && user.length() > 0)
		{
			// Default users and blank names produce no reference, because addUserReference checks
			// both.
			UsersDeployerImpl.addUserReference(componentCfg, user);
		}
		
		addSubstitutableParameters(task, componentCfg, user, clusterAware);
		
		return componentCfg;
	}
	
	private void addSubstitutableParameters(ScheduledTask task, ComponentConfig componentCfg, String user, boolean clusterAware)
	{
		// The value may be null or empty when the task has no user.
		PropertyConfig propertyConfig = new PropertyConfig("runAsUser", user, DisplayNameConstants.getDisplayName("runAsUser"));
		componentCfg.addProperty(propertyConfig);
		
		propertyConfig = new PropertyConfig("target", getClusterTargetNode(task, clusterAware),
															DisplayNameConstants.getDisplayName("target"));
		componentCfg.addProperty(propertyConfig);
		
		// Deploy suspends only on "true", so this "none" default leaves existing tasks running
		// during updates.
		propertyConfig = new PropertyConfig("suspendDuringDeploy", 
		                                    "none", 
							                     DisplayNameConstants.getDisplayName("suspendDuringDeploy"));
		componentCfg.addProperty(propertyConfig);
		
		// The task's current state at extract time becomes the default for reactivation on deploy.
		propertyConfig = new PropertyConfig("activateAfterDeploy", getTaskState(task),
															DisplayNameConstants.getDisplayName("activateAfterDeploy"));
		componentCfg.addProperty(propertyConfig);
	}
	
	/**
	 * Maps the task state to the "activateAfterDeploy" property value.
	 */
	private String getTaskState(ScheduledTask task)
	{
		// STATE_SUSPENDED maps to "false", STATE_READY and STATE_RUNNING map to "true", and any other
		// state maps to "none".
		if (task.getState() == ScheduledTask.STATE_SUSPENDED)
		{
			return PropertyConfig.VALUE_FALSE;
		}
		
		if (task.getState() == ScheduledTask.STATE_READY 
		 || task.getState() == ScheduledTask.STATE_RUNNING)
		{
			return PropertyConfig.VALUE_TRUE;
		}
		
		return "none";
	}
	
	/**
	 * Returns the display form of the task's target node, or null when the server is not cluster aware.
	 */
	private String getClusterTargetNode(ScheduledTask task, boolean clusterAware)
	{
		// On a server that is not cluster aware, the target property is written with a null value.
		if (!clusterAware)
		{
			return null;
		}
		
		String target = task.getTarget();
		
		if (ANY.equals(target))
		{
			return ANY_SERVER;
		}
		else if (ALL.equals(target))
		{
			return ALL_SERVERS;
		}
		else
		{
			return target;
		}
	}
	
	private void createFilesForZipArchive(ScheduledTask task, FileHandler fileHandler)
	throws DeployerException, IOException
	{
		// Mirrors the check in createComponentForACDL; extract calls this only after a non-null
		// component.
		if (task.getUUIDRef() != null)
		{
			return;
		}
		
		// deploy later reads these Values back with getFileAsValues from the same "tasks" folder.
		Values taskVals	= ScheduleUtil.task2values(task);
		String taskNm = DeployerUtils.formRuntimeComponentName("Task", task.getUUID());
		String fileNm = fileHandler.getDataFileName(taskNm);
		fileHandler.addFile("tasks", fileNm, taskVals);
	}
}

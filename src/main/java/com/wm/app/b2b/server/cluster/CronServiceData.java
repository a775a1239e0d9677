/*
 * Holds a scheduled job's settings: the run-as user, whether the job is persisted, its input
 * Values and whether it runs in the cluster. getValues writes them under four keys, with the
 * booleans as "true"/"false" strings. initializeFromValues reads them back and trims the user
 * name. The static helpers read a single flag straight from raw Values.
 */
package com.wm.app.b2b.server.cluster;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class CronServiceData implements ValuesCodable, IDataPortable {

  private boolean persistJob;
  private String runAsUser;
  private Values inputs;
  private boolean runInCluster;

  public CronServiceData(boolean persist, String user, Values in) {
    persistJob = persist;
    runAsUser = user;
    inputs = in;
    // The three-argument form never runs in the cluster.
    runInCluster = false;
  }

  public CronServiceData(boolean persist, String user, Values in, boolean runInClsr) {
    this(persist, user, in);
    runInCluster = runInClsr;
  }

  public CronServiceData(Values val) {
    initializeFromValues(val);
  }

  public String getRunAsUser() {
    return runAsUser;
  }

  public boolean isJobPersisted() {
    return persistJob;
  }

  public Values getInputs() {
    return inputs;
  }
  
  public boolean isRunInCluster() {
	return runInCluster;
  }

  public Values getValues() {
    // Booleans are written as strings and read back by getBoolean in initializeFromValues.
    Object[][] o = { { "runAsUser", runAsUser }, { "persistJob", Boolean.toString(persistJob) }, { "runInCluster", Boolean.toString(runInCluster) }, { "inputs", inputs } };
    return new Values(o);
  }

  public void setValues(Values val) {
    initializeFromValues(val);
  }

  private void initializeFromValues(Values val) {
    // A null Values gives a persisted, non-cluster job and leaves the user and inputs unchanged.
    if(val == null) {
      persistJob = true;
      runInCluster = false;
      return;
    }
    
    // treat like a string, trim surrounding whitespace
    runAsUser = val.getString("runAsUser");
    // A user name of "  admin " is stored as "admin"; a missing name stays null.
    runAsUser = runAsUser == null ? null : runAsUser.trim();
    persistJob = val.getBoolean("persistJob");
    runInCluster = val.getBoolean("runInCluster");
    inputs = val.getValues("inputs");
  }
  
  // cheap accessors for quick usage
  public static boolean isRunInCluster(Values v) {
	return v.getBoolean("runInCluster");	  
  }
  
  public static boolean isJobPersisted(Values v) {
	return v.getBoolean("persistJob");	  
  }
  
  
  public IData getAsData() {
    return getValues().getIData();
  }

  public void setFromData(IData data) {
    setValues(Values.use(data));
  }
  
}

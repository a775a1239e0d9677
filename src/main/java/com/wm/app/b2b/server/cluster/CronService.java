/*
 * Runs one scheduled service: the service name is held as an NSName and the job settings as a
 * CronServiceData. Each run creates a fresh session for the run-as user, invokes the service on a
 * deep clone of the stored inputs and deletes the session afterwards. The same object converts to
 * and from IData under the two keys "name" and "cust", which getValue and setValue map onto the
 * fields.
 */
package com.wm.app.b2b.server.cluster;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

public class CronService implements Runnable, Codable, IDataPortable {
  public NSName             nsName;
  public CronServiceData cust;
  public CronService() { }

  public CronService(String service, CronServiceData cs) {
    try {
      // A bad service name is logged and leaves nsName null.
      nsName = NSName.create(service);
    } catch(Exception e) {
      Server.logError(e);
    }
    cust = cs;
  }

  public void run() {
    Session session = null;
    // create session
    User user = UserManager.getUser(cust.getRunAsUser());
    session = StateManager.createContext(Integer.MAX_VALUE, "system", user);
    session.setUser(user);
    session.clearModified();

    try {
      // Deep-cloning the inputs keeps changes the service makes to its pipeline out of the stored
      // job inputs, so each run starts from the same data.
      session.invoke(UserManager.getUser(cust.getRunAsUser()), nsName, Values.use(IDataUtil.deepClone(cust.getInputs())));
    } catch(Exception e) {
      Server.logError(e);
    } finally {
      // Runs even when the invoke fails, so every run deletes its session.
      StateManager.deleteContext(session.getSessionID());
    }
  }

  public Object getValue(String key) {
    // Keys match case-insensitively; an unknown key returns null.
    if (key.equalsIgnoreCase("name")) {
      return (Object) nsName.toString();
    } else if (key.equalsIgnoreCase("cust")) {
      return (Object) cust;
    } else {
      return null;
    }
  }

  public void setValue(String key, Object value) {
    if (key.equalsIgnoreCase("name")) {
      nsName = NSName.create((String) value);
    } else if (key.equalsIgnoreCase("cust")) {
      // The value must be a Values; it is rebuilt into a new CronServiceData.
      cust = new CronServiceData((Values) value);
    }
  }

  public String[] getValueKeys() {
    String[] s = { "name", "cust" };
    return s;
  }

  void setValues(Values values) {
    // Each key from getValueKeys is looked up in the supplied Values and passed to setValue.
    String keys[] = getValueKeys();
    for (int i = 0; i < keys.length; i++) {
      setValue(keys[i], values.get(keys[i]));
    }
  }

  Values getValues() {
    Values val = new Values();
    String keys[] = getValueKeys();
    for (int i = 0; i < keys.length; i++) {
      val.put(keys[i], getValue(keys[i]));
    }
    return val;
  }

  public IData getAsData() {
    return getValues().getIData();
  }

  public void setFromData(IData data) {
    setValues(Values.use(data));
  }

}

/*
 * Holds a named access-control entry as two sets of group source names, one allowed and one
 * denied. The entry can be stored and restored through the Codable name/allow/deny keys, and it
 * decides whether a user gets access. When a restored group name cannot be resolved yet, the name
 * is kept with an "@--@" marker. A callback is then queued with the GroupLoader daemon, which
 * polls UserManager every scan interval. Once the group resolves, the callback swaps the marker
 * for the real name and re-registers the ACL with ACLManager. After any callback has run in a
 * scan, ACLManager.save is called.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ACLGroup implements Codable
{
	String name;
	/**
	 * Both sets hold group source-name strings rather than Group objects. An entry ending in
	 * "@--@" is a group that has not resolved yet.
	 */
	HashSet allow = new HashSet();
	HashSet deny = new HashSet();

	public ACLGroup() 
	{
	}
	
	public ACLGroup(String name) 
	{
		this.name = name;
	}

	/**
	 * A null array is skipped. Each element must be non-null, because addAllow and addDeny call
	 * getSourceName on it.
	 */
	public ACLGroup(String name, Group allow[], Group deny[]) 
	{
		this(name);
		if (allow != null) {
			for (int i = 0; i < allow.length; i++)
				addAllow(allow[i]);
		}
		if (deny != null) {
			for (int i = 0; i < deny.length; i++)
				addDeny(deny[i]);
		}
	}
	
 String valueKeys[] = {"name", "allow", "deny"};

 public String[] getValueKeys() 
{
 return valueKeys;
}

 public Object getValue(String vn) 
{
	 if (vn.equals("name")) {
		 return name;
	 } else if (vn.equals("allow")) {
		 // Produces a Values map in which each name maps to itself, for example
		 // {"admins"="admins"}. Pending entries keep their "@--@" suffix, so an unresolved group
		 // is written out and retried again when it is read back.
		 return convertToString(allow);
	 } else if (vn.equals("deny")) {
		 return convertToString(deny);
	 }
	 return null;
 }

 /**
  * Unknown keys are ignored. The allow and deny values must be Values, or the cast throws
  * ClassCastException.
  */
 public void setValue(String vn, Object value) 
{
 if (vn.equals("name")) {
	 name = (String)value;
	 return;
 } else if (vn.equals("allow")) {
	 allow = convertToGroup((Values)value);
	 return;
} else if (vn.equals("deny")) {
	 deny = convertToGroup((Values)value);
	 return;
 }
}

 Values convertToString(HashSet v)
 {
     Values nv = new Values();
     for (Iterator e = v.iterator(); e.hasNext(); ) {
    	 String o = (String)e.next();
         nv.put(o, o);
     }
     return nv;
 }

 /**
  * Builds a new set from the Values keys. Each name is resolved through UserManager and stored
  * under its source name. A name that cannot be resolved is stored as name+"@--@" and handed to
  * the GroupLoader.
  */
 HashSet convertToGroup(Values v)
 {
     final HashSet nv = new HashSet();
     for (Enumeration e = v.keys(); e.hasMoreElements(); ) {
         String o = (String)e.nextElement();
         
         // Strip the pending-group marker from entries saved before the group was available
         if(o !=null && o.endsWith("@--@"))
        	 o = o.substring(0,o.indexOf("@--@"));
         
         Group g = UserManager.getGroup(o);
         if (g != null){
        	 nv.add(g.getSourceName());
         }else{	
         	final String aclName = this.name;
     		GroupLoader.getInstance().loadGroupWhenAvailable(o, new PostGroupLoadingCallback(){
         			public void execute(Group loadedGroup) {
         				if(loadedGroup != null){
         					String groupName = loadedGroup.getSourceName();
         					// The swap happens only if the placeholder is still in the set, looked
         					// up under the loaded group's source name. A second callback for the
         					// same name therefore changes nothing.
         					if(nv.remove(groupName + "@--@")){
         						nv.add(groupName);
         						ACLManager.addGroup(ACLGroup.this);
         					}
         				}
         		}
         	});
         	// The placeholder keeps the name in the set, so getValue writes it back out. Because
         	// it never resolves as a group, matches never counts it.
         	nv.add(o + "@--@");// place holder to determine status
         }
     }
     return nv;
 }

 public String getName() 
{
	 return name;
}

 public synchronized void addAllow(Group ug) 
{
	 allow.add(ug.getSourceName());
}

 public synchronized void addDeny(Group ug) 
{
	 deny.add(ug.getSourceName());
}

 public boolean allows(Group group) 
{
	 return allow.contains(group.getSourceName());
}

 public boolean denies(Group group) 
{
	 return deny.contains(group.getSourceName());
}
 
 /**
  * With defAccess false, the user needs an allow match and no deny match. With defAccess true, the
  * user is allowed unless denied, but an allow match overrides a deny. For example, a user in both
  * lists is refused under false and admitted under true.
  */
 public boolean allow(User user, boolean defAccess) 
{
	 boolean isAllowed = false;
	 boolean isDenied = false;
	 boolean doWeAllow = false;
	 // our answer at this level depends on the default setting
     // If the defaultAccess setting is false, we default to Deny, and we look
     // for explicit ALLOWS
     // if the defaultAccess setting is true, we default to Allow, and we look
     // for explicit DENYS, by default ALLOW
     if (defAccess == false) {
         isAllowed = matches(user, allow);
         isDenied = matches(user, deny);
         if (isAllowed && ! isDenied) {
             doWeAllow = true;
         }
    } else {
        isDenied = false;
        isDenied = matches(user, deny);
        if (! isDenied) {
            doWeAllow = true;
        } else {
            isAllowed = matches(user, allow);
            if (isAllowed) {
                doWeAllow = true;
            } else {
                doWeAllow = false;
            }
        }
    }
     return doWeAllow;
    
}
    
 public Enumeration getAllowList() 
{
	 return new IteratorEnumerator(allow.iterator());
}

 public Enumeration getDenyList() 
{
 return new IteratorEnumerator(deny.iterator());
}

 private static final class IteratorEnumerator implements Enumeration 
{
 Iterator iter = null;

 public IteratorEnumerator(Iterator iter) 
{
	 this.iter = iter;
}

 public boolean hasMoreElements() 
{
	 return iter.hasNext();
}

 public Object nextElement() 
{
	 return iter.next();
}

}

 /**
  * An empty set never matches. A set that contains the Everybody group's source name matches any
  * user. Otherwise each name is resolved and checked with hasMember until the first hit. Names
  * that do not resolve are skipped.
  */
 boolean matches(User user, HashSet hash) 
{
	 boolean matches = false;
	 if (hash.size() > 0){
		 if (hash.contains(UserManager.getGroup("local/Everybody").getSourceName())){
			 matches = true;
		 }
		 Iterator e = hash.iterator();
		 while (e.hasNext() && matches == false) {
			 String grpName = (String)e.next();
			 Group grp = UserManager.getGroup(grpName);
			 if (grp != null){
				 matches = user.hasMember(grp);
			 }
		 }
	 }
	 return matches;
}

 /**
  * Formats the entry as, for example, "acl1 ( +admins +devs ) ( -guests )".
  */
 public String toString()
{
	 String s = name.toString();
	 Iterator a = allow.iterator();
	 s = s + " (";
	 while (a.hasNext()) {
		 s = s + " +" + a.next().toString();
	}
	 s = s + " )";
	 Iterator d = deny.iterator();
	 s = s + " (";
	 while (d.hasNext()) {
		 s = s + " -" + d.next().toString();
	}
	 s = s + " )";
	 return s ;
	
}

 public static int WM=1;
 public static int NIS=2;
 public static int LDAP=3;
 int source = WM;

 public int getSource()
 {
    return source;
 }

 public void setSource( int src )
 {
    // Values outside WM to LDAP fall back to WM, so 7 becomes 1.
    source = ( src < WM || src > LDAP ) ? WM : src;
 }

 /**
  * Returns 0, 1 or 2, depending on whether the exact name was removed from neither set, one set or
  * both.
  */
 public synchronized int remove(String userGroupName) {
   int count = 0;
   if (allow.remove(userGroupName)) {
      count += 1;
   }
   if (deny.remove(userGroupName)) {
      count += 1;
   }
   return count;
 }
 
 private static class GroupLoader{
	 private static Object lock = new Object();
	 /**
	  * The scan period is in milliseconds, defaults to 10000, and is read once when the class
	  * initialises.
	  */
	 private static int scanInterval = Config.getPositiveIntProperty(10*1000, "watt.server.acl.groupScanInterval"); /* default 10 seconds */
	 /**
	  * The singleton is created during class initialisation, and its constructor starts the single
	  * daemon watch thread.
	  */
	 private static GroupLoader gLoader = new GroupLoader(scanInterval);
     private static ConcurrentHashMap<String, ArrayList<PostGroupLoadingCallback>> gMap = new ConcurrentHashMap<String, ArrayList<PostGroupLoadingCallback>>();
 
 	private GroupLoader(int scanInterval) {
		GroupLoader.scanInterval = scanInterval;
		Thread watchDog = new Thread(new GroupLoadingTask());
		watchDog.setDaemon(true);
		watchDog.start();
	}
 	
	private static GroupLoader getInstance(){
		return gLoader;
	}
 
	/**
	 * @param groupname - group short name.
	 * @param callback
	 */
	public void loadGroupWhenAvailable(String groupname, PostGroupLoadingCallback callback){
		if(callback == null || groupname == null)
			return;
		
		synchronized(GroupLoader.lock){
			if(GroupLoader.gMap.containsKey(groupname))
				GroupLoader.gMap.get(groupname).add(callback);
			else{
				ArrayList<PostGroupLoadingCallback> list = new ArrayList<PostGroupLoadingCallback>();
				list.add(callback);
				GroupLoader.gMap.put(groupname, list);
			}
			
			GroupLoader.lock.notify();
		}
	}
 	
 	private class GroupLoadingTask implements Runnable{
 		
 		public void run() {
 			while(true){
 				synchronized (lock) {
					// The emptiness check and the wait happen under the same lock, so a notify
					// sent between them cannot be lost.
					if(gMap.size() == 0){
						try {
							lock.wait();
						} catch (InterruptedException e) {	}
					}
				}
 				
				try {
					// The thread sleeps before every scan, so a newly queued group is checked no
					// sooner than one interval later.
					Thread.sleep(scanInterval);
				} catch (InterruptedException e) { }
				
				if(!UserManager.isJndiInitialized())
					UserManager.jndiInit();
				
 				// Iterating the ConcurrentHashMap key view stays valid while other threads add
 				// names during the scan.
 				Iterator<String> ite = gMap.keySet().iterator();
 				boolean stateChanged = false;
 				while(ite.hasNext()){
 					String groupName = ite.next();
 					Group group = UserManager.getGroup(groupName);
 					if(group != null){
 						// A resolved name is dropped before its callbacks run; unresolved names are
 						// logged and retried on the next pass.
 						ArrayList<PostGroupLoadingCallback> targets;
 						synchronized (lock) {
 							// A callback registered concurrently either lands in this removed list
 							// and runs now, or starts a new list and runs on a later pass.
 							targets = gMap.remove(groupName);
 						}
 						ArrayList<PostGroupLoadingCallback> copy = (ArrayList<PostGroupLoadingCallback>)targets.clone();
 						for(PostGroupLoadingCallback notifier : copy){
 							notifier.execute(group);
 							stateChanged = true;
 						}
 					}else{
 						Object[] arg = new Object[1];
 						arg[0] = groupName;
 						// Each pass logs one debug entry per name that is still unresolved.
 						JournalLogger.logDebugPlus(1, 11, 24, arg);
 					}
 				}
 				
 				// The save runs at most once per pass, and only if a callback ran. An IOException
 				// is dropped, and the thread keeps going.
 				if(stateChanged){
 					try {
						ACLManager.save();
					} catch (IOException e) {	}
 				}
 			}
 		}
 	}
 	
 }
 
 interface PostGroupLoadingCallback{
	 public void execute(Group loadedGroup);
 }
}

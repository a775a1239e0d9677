package com.zallador.metadata;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.util.TimedCallbackMap;

import java.util.Collection;
import java.util.Iterator;

/**
 * <h5>Description</h5>
 * 
 * <p/>
 * Main router for tracking and using Registry objects.
 */
public class RegistryManager {
    // static data
    
    public static final String REG_TIMEOUT_PROP = "watt.server.metadata.registry.timeout";
    /**
     * Minutes; the constructor converts it to milliseconds.
     */
    public static final long REG_TIMEOUT_DEFAULT = 10L;    

    // data

    protected TimedCallbackMap<String, Registry> registries;
    private Collection<Class<? extends RegistryBean>> beanTypes;
    
    // singleton
    
    private static RegistryManager instance;

    private RegistryManager() {
    	// timeout property is in minutes
    	long timeout = 1000L * 60L * Long.getLong(REG_TIMEOUT_PROP, REG_TIMEOUT_DEFAULT);
        registries = new TimedCallbackMap<String, Registry>(new RegistryCloser(), timeout);
        
    }

    /**
     * Lazy creation without synchronization, so concurrent first calls can create two managers.
     */
    public static RegistryManager getInstance() {
        if (instance == null) {
            instance = new RegistryManager();
        }
        return instance;
    }

    public void setBeanTypes(Collection<Class<? extends RegistryBean>> types){
        beanTypes = types;
    }
    
    /**
     * Get a registry for the given set of credentials.
     * 
     * @param url
     *            URL of the registry
     * @param username
     *            user to connect as
     * @param password
     *            password to use
     * @return a Registry object
     * @throws RegistryException
     *            if the registry cannot be created
     */
    public Registry getRegistry(String url, String username, String password) throws RegistryException {
    	// Bean types must be set first because each new Registry registers them at creation.
    	checkState();
        // Cached per URL, user and session, so different sessions never share a connection.
        String key = makeKey(url, username);
        Registry registry = registries.get(key);

        if (registry == null) {
            registry = createAndStoreRegistry(url, username, password, key);
        } else if (registry.isDirty()) {
            // Remove the dirty registry and put a new connection
            // into "registries".
            registries.remove(key);
            registry = createAndStoreRegistry(url, username, password, key);
        }
        return registry;
    }

	private Registry createAndStoreRegistry(String url, String username, String password, String key) throws RegistryException
	{
		Registry registry;
		registry = new Registry(url, username, password);
        // If adding types fails, the new Registry is not cached but its connection stays open.
        registry.addBeanTypes(beanTypes);
        registries.put(key, registry);
		return registry;
	}

    /**
     * A missing entry is ignored; if disconnect fails, the entry stays in the map.
     */
    public void releaseRegistry(String url, String username) throws RegistryException {
        String key = makeKey(url, username);
        Registry reg = registries.get(key);

        if (reg != null) {
            reg.disconnect();

            // The registry is closed, so remove it from the map;
            // the next getRegistry call creates a new one.
            registries.remove(key);
        }
    }
    
    public void releaseRegistries() {
		RegistryException excep = null;
        Iterator<String> keys = registries.keySet().iterator();
    	// Entries are removed while iterating over the key set's iterator.
    	while ( keys.hasNext() ) {
    		String key = keys.next();
    		Registry reg = registries.get(key);
    		try	{
    			reg.disconnect();
    		} catch (RegistryException e) {
    			// Only the first failure is logged; every entry is still removed.
    			if (excep == null) {
    				excep = e;
    			}
    		}
    		registries.remove(key);
    	}
    	if (excep != null) {
    		AuditLogManager.errorLog(excep);
    }
    }

    private String makeKey(String url, String username) {
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        sb.append('_');
        sb.append(username);
        sb.append('_');

        // If there's a current session, just use the session ID. If not, use
        // the hash code for this thread.
        Session ssn = InvokeState.getCurrentSession();
        if (ssn != null) {
            sb.append(ssn.getSessionID());
        } else {
            // Without a session the thread's identity hash is used, so calls on other threads get
            // separate registries.
            String threadStr = Long.toString(Thread.currentThread().hashCode());
            sb.append(threadStr);
        }

        return sb.toString();
    }
    
    private void checkState() {
    	// Null or empty types are both refused.
    	if ((beanTypes == null) || (beanTypes.size() == 0))
    		throw new IllegalStateException("You must call RegistryManager.setBeanTypes before you can use this method.");
    }
}

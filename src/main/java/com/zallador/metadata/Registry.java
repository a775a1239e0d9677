package com.zallador.metadata;

import com.centrasite.jaxr.CentraSiteConnection;
import com.centrasite.jaxr.JAXRAccessor;
import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.Configuration;
import com.zallador.centrasite.appl.framework.SessionContext;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;
import com.zallador.centrasite.appl.framework.beans.standard.StandardMappingManager;
import com.zallador.centrasite.appl.framework.persistence.BeanMode;
import com.zallador.centrasite.appl.framework.persistence.Query;
import com.zallador.centrasite.appl.framework.persistence.impl.StandaloneRegistryProvider;
import com.zallador.centrasite.appl.framework.persistence.search.Predicate;
import com.zallador.centrasite.appl.framework.persistence.search.Predicates;
import com.zallador.centrasite.appl.framework.persistence.search.Search;
import com.zallador.centrasite.appl.framework.types.TypeDescription;
import com.zallador.centrasite.appl.framework.types.TypeManager;
import com.zallador.is.metadata.util.APLog;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;

/**
 * Class that represents a connection to a CentraSite registry.
 */
public class Registry implements Comparable {

	private static final boolean DEBUG = false;

	private StandaloneRegistryProvider registryProvider;
	private Configuration configuration;
	private SessionContext context;
	private String registryURL;
	private String registryUsername;
	private String registryPassword;
	private boolean dirty;

	// lifecycle 

	protected Registry(String url, String username, String password) throws RegistryException {
		try {
			this.registryURL = url;
			this.registryUsername = username;
			this.registryPassword = password;

			// The provider opens the connection with these credentials; any failure here or in
			// context creation becomes a RegistryException.
			registryProvider = new StandaloneRegistryProvider(this.registryURL, this.registryUsername,
					this.registryPassword, true);

			// Each Registry adds its own shutdown hook, so hooks accumulate for the life of the
			// JVM.
			Runtime.getRuntime().addShutdownHook(new RegistryShutdownHook(registryProvider));

			createSessionContext();
			// Cleared only after the context exists; a failure before this never yields an
			// instance.
			dirty = false;			
		}
		catch (Exception e) {
			throw new RegistryException(e);
		}
	}

	/**
	 * <h5>Description</h5>
	 * 
	 * This method retrieves the underlying CentraSite connection and closes it.
	 * 
	 * @throws RegistryException
	 *           if the connection cannot be successfully closed
	 */
	protected void disconnect() throws RegistryException {
		try {
			Connection conn = registryProvider.getConnection();
			if (!conn.isClosed()) {
				conn.close();
			}
		}
		catch (JAXRException e) {
			// Marks this instance unusable so RegistryManager replaces it on the next getRegistry
			// call.
			dirty = true;
			throw new RegistryException(APLog.CANT_CLOSE_CONN, e);
		}
	}	

	// publish operations

	/**
	 * <p/>
	 * 
	 * Add the supplied collection of bean types to the list of known types in
	 * the registry.
	 * 
	 * @param types
	 *          collection of registry bean types
	 */
	public void addBeanTypes(Collection<Class<? extends RegistryBean>> types) throws RegistryException {
		Iterator<Class<? extends RegistryBean>> iter = types.iterator();
		try {
			while (iter.hasNext()) {
				Class<? extends RegistryBean> type = iter.next();
				// Types added before a failing one stay registered; the instance is marked dirty
				// anyway.
				configuration.addBeanType(type);
			}
		}
		catch (CSAppFrameworkException e) {
			dirty = true;
			throw new RegistryException(APLog.CANT_CREATE_CFG, e);
		}
	}

	/**
	 * <h5>Description</h5>
	 * 
	 * <p/>
	 * Create a new instance of a given bean class. Note this doesn't guarantee
	 * the bean will have been published to the registry yet.
	 * 
	 * @param registryBeanClass
	 *          type of bean to create.
	 * @return the created bean
	 */
	public RegistryBean createInstance(Class<? extends RegistryBean> registryBeanClass) {
		RegistryBean bean = context.getCurrentBeanPool().create(registryBeanClass);
		return bean;
	}

	/**
	 * <h5>Description</h5>
	 * <p/>
	 * 
	 * Create a slot with the specified name, value and type.
	 * 
	 * @param name
	 *          name of the slot to create.
	 * @param value
	 *          string value to assign to the slot
	 * @param type
	 *          slot type
	 * @return a new populated slot object.
	 */
	public Slot createSlot(String name, String value, String type) throws RegistryException {
		try {
			// A new mapping manager is built per call against the same provider.
			StandardMappingManager smm = new StandardMappingManager(registryProvider);
			return smm.createSlot(name, value, type);
		}
		catch (CSAppFrameworkException e) {
			dirty = true;
			throw new RegistryException(e);
		}
	}

	/**
	 * <p/>
	 * 
	 * Saves the bean changes to the CentraSite registry instance.
	 * 
	 * @param beans
	 *          beans to save
	 */
	public void publish(Collection<RegistryBean> beans){
		// flush() pushes the pooled update to the registry; without it changes stay in the bean
		// pool.
		context.getCurrentBeanPool().update(beans);
		context.getCurrentBeanPool().flush();
	}
	
	public String publish(RegistryBean bean) {
		context.getCurrentBeanPool().update(bean);
		context.getCurrentBeanPool().flush();
		// The key is read after the flush, once the registry has assigned one.
		return bean.getKey().getId();
	}

	/**
	 * <h5>Description</h5>
	 * <p/>
	 * Delete a bean in the CentraSite registry.
	 * 
	 * @param bean
	 *          bean to be deleted
	 */
	public void retract(RegistryBean bean) {
		context.getCurrentBeanPool().delete(bean);
		context.getCurrentBeanPool().flush();
	}

	public void retract(Collection<RegistryBean> beans){
		context.getCurrentBeanPool().delete(beans);
		context.getCurrentBeanPool().flush();
	}

	
	/**
	 * Returns true if the named type is defined in this instance, false
	 * otherwise.
	 * 
	 * @param type
	 *          name of type to check existence for
	 * @return true if the type exists, false otherwise
	 */
	public boolean typeExists(String type) throws RegistryException {
		TypeDescription typeDescription = null;
		TypeManager typeManager = context.getTypeManager();
		try {
			typeDescription = typeManager.getType(type);
			return (typeDescription != null) ? true : false;
		}
		catch (CSAppFrameworkException e) {
			dirty = true;
			throw new RegistryException(e);
		}
	}

	public RegistryBean read(Class<? extends RegistryBean> clss, String id){
		return context.getCurrentBeanPool().read(clss,id);
	}
	
   /**
    * Search for a bean with a given property matching the value specified
    * <br>This provide a simplified way of invoking a search for the case 
    * of a single property and value expression.  
    * */  
   public List<? extends RegistryBean> search(Class<? extends RegistryBean> clss, String property, String value) throws RegistryException {
	   List<? extends RegistryBean> list = null;
	   try {
	     Search search = context.getCurrentBeanPool().createSearch(clss);
	     // A null property searches all beans of the class with no filter.
	     if (property != null)
	    	 search.addPredicate(Predicates.eq(property, value));
	     list = search.result();
	   } catch (CSAppFrameworkException e) {
			dirty = true;
	     throw new RegistryException(e);
	   }
	   return list;
   }
   
   /**
    * Search for beans matching all of the given predicates.
    * */  
   public List<? extends RegistryBean> search(SearchPredicate[] predicates) throws RegistryException {
		// Unlike the single-property search, a failure here does not mark the instance dirty.
		List<? extends RegistryBean> list = null;
		try {
			Search search = context.getCurrentBeanPool().createSearch();
			for (SearchPredicate p : predicates) {
				Predicate pred = createPredicate(p);
				search.addPredicate(pred);
			}
			list = search.result();
		} catch (CSAppFrameworkException e) {
			throw new RegistryException(e);
		}
		return list;
	}
   
 	private Predicate createPredicate(SearchPredicate sp) throws RegistryException {
		Predicate pred = null;
		try {
			// Only LIKE casts the value, so a non-String value for LIKE throws ClassCastException.
			switch (sp.getOperator()) {
				case EQ:
					pred = Predicates.eq(sp.getProperty(), sp.getValue(), sp
							.getBeanClass());
					break;
				case NE:
					pred = Predicates.ne(sp.getProperty(), sp.getValue(), sp
							.getBeanClass());
					break;
				case LT:
					pred = Predicates.lt(sp.getProperty(), sp.getValue(), sp
							.getBeanClass());
					break;
				case LE:
					pred = Predicates.le(sp.getProperty(), sp.getValue(), sp
							.getBeanClass());
					break;
				case GT:
					pred = Predicates.gt(sp.getProperty(), sp.getValue(), sp
							.getBeanClass());
					break;
				case GE:
					pred = Predicates.ge(sp.getProperty(), sp.getValue(), sp
							.getBeanClass());
					break;
				case LIKE:
					pred = Predicates.like(sp.getProperty(), (String) sp
							.getValue(), sp.getBeanClass());
					break;
				default:
					// Reached for an operator not handled above; this is not wrapped in
					// RegistryException.
					throw new IllegalArgumentException("bad SearchPredicate: " + sp.toString());
			}
		} catch (CSAppFrameworkException e) {
			throw new RegistryException(e);
		}
		return pred;
	}   
	   
	/**
	 * Run a given query against this (the current) registry and return the
	 * resulting list of beans.
	 * 
	 * @param query
	 *          query to run
	 * @return list of beans resulting from running the query.
	 */
	public List<? extends RegistryBean> runQuery(Query<? extends RegistryBean> query) throws RegistryException {
		try {
			return context.getCurrentBeanPool().run(query);
		}
		catch (CSAppFrameworkException e) {
			throw new RegistryException(e);
		}
	}
	// utilities & access
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(registryURL);
		sb.append(", ");
		sb.append(registryUsername);
		sb.append(']');
		return sb.toString();
	}

	public String getURL() {
		return registryURL;
	}
	public String getUsername() {
		return registryUsername;
	}
	public String getPassword() {
		return registryPassword;
	}
	public JAXRAccessor getJAXRAccessor() throws RegistryException {
		JAXRAccessor ja = null;
		try {
			Connection conn = registryProvider.getConnection();
			// Reuses the open provider connection; if it is closed, a fresh accessor connects with
			// the stored credentials.
			if (!conn.isClosed())
				ja = new JAXRAccessor((CentraSiteConnection) conn);
			if (ja == null)
				ja = new JAXRAccessor(getURL(), getUsername(), getPassword(), true);
		}
		catch (JAXRException je) {
			throw new RegistryException(je);
		}
		return ja;
	}
	protected boolean isDirty() {
		return dirty;
	}
	
	// private stuff
	
	private void createSessionContext() throws RegistryException {
		// create the configuration & set our registry provider
		configuration = new Configuration();
		// BACKED bean mode and this provider must be set before the session context is created
		// from the configuration.
		configuration.setBeanMode(BeanMode.BACKED);
		configuration.setRegistryProvider(registryProvider);

		// create the session context from the configuration
		context = SessionContext.createInstance(configuration);
		// A null context marks the instance dirty and aborts the constructor.
		if (context == null){
			dirty = true;
			throw new RegistryException(APLog.CANT_CREATE_CTX); 
			
		}

	}

	private void log(String msg){
		System.out.println("** Registry "+msg);
	}
	
	
	/**
	 * Debug routine that writes information about the bean to stdout.
	 */
	private void logBean(String msg, RegistryBean bean){
		if (bean != null){
			log(msg+"\t"+bean.getName());
			if (bean.getKey() != null){
				log("\t\t"+bean.getKey().getId());				
			}
		}
	}
	
	/**
	 * Equal URL and user compare as 0; otherwise the hash codes order them, and equal hashes give
	 * -1 both ways, which is not a consistent ordering.
	 */
	public int compareTo(Object o) {
		Registry other = (Registry)o;
		if (toString().equals(other.toString()))
			return 0;
		
		if (this.hashCode() > other.hashCode()) return 1;
		
		return -1;
	}
}

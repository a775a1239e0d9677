package com.talrero.caffeine.i18n;

import com.talrero.caffeine.api.extension.ResourceSet;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 *
 * This abstract provides a skeletal implementation of a resource cache soley responsible
 * for storing resource-notional resources (e.g. icons and localized objects). 
 */
public abstract class AbstractResourceSet implements ResourceSet{
	
    
	private String _applicationDir;
	private HashMap _resourceBundleClassesToInstancesMap = new HashMap(2);

	private String FILE_URL_SCHEME = "file:";
	
	

	/** 
	 * Get the directory (whether the top or HOME level uf the application, or a 
	 * "resources" subdirectory below that, or the URL "tree") containing
	 * the resources to which this instance refers. 
	 */
	public abstract String getResourcesHome();
	
	
	/** 
	 * Get a (preferably) unique identifier of this set of resources.  The uniqueness
	 * should span across all resource sets known by <code>ResourceManager</code>,
	 * in order to make registration of a ResourceSet implementer with 
	 * <code>ResourceManager</code> as effective as possible.
	 */
	public abstract String getUniqueId(); 
	

	public abstract Object getResource(String aResourceName);

	
	
	public ImageIcon getIconResource(String aResourceName) throws MissingResourceException{
		ImageIcon icon = null;
		try{
			URL iconURL = null; 
			String path = getResourcesHome();
            // A null resources home fails here with NullPointerException, before the null check
            // below can run. A jar path skips this branch and is loaded through a jar URL instead.
            if (!path.endsWith(".jar")) {
	        	String absolutePath = null;
                if (path == null || path.equals("")){
                	absolutePath = aResourceName;
                }
                else{
                	absolutePath = path + File.separator + aResourceName;
                }
    			// ImageIcon built from a file path does not throw on a missing file; it yields an
    			// icon with no image, so no MissingResourceException comes from this branch.
    			icon = new ImageIcon(absolutePath);
    		return icon;
            }
			// Example: home "/app/res.jar" and name "a.gif" give "file:/app/res.jar!/a.gif", used
			// as the path of a "jar" URL.
			String absolutePath = FILE_URL_SCHEME + path + "!/" + aResourceName;
			iconURL = new URL("jar", null, -1, absolutePath);
			if (iconURL == null){
			throw new MissingResourceException("icon URL path (using URL \"jar\" protocal) = " + absolutePath,
										getClass().getName(),
										aResourceName);
			}
			icon = new ImageIcon(iconURL);
		}
		catch (Exception ee){
				// Only MissingResourceException reaches the caller; any other failure, such as a
				// malformed URL, is printed and the method returns null.
				if (ee instanceof MissingResourceException){
					throw (MissingResourceException)ee;
				}
				ee.printStackTrace();
		}
		return icon;
		
	}



	public String getResourceFullPath(String aResourceName) throws MissingResourceException{
		if (getResourcesHome() == null) {
			throw new IllegalStateException("_resourcesHome not set; cannot retrieve full path for name \"" + aResourceName + "\"");
		}
		String fullPath = null;
		if (getResourcesHome().endsWith(".jar")){
			// Unlike getIconResource, no separator is inserted for a directory home, so the home
			// must already end with one; "/res/" plus "a.gif" gives "/res/a.gif".
			fullPath = getResourcesHome() + "!/" + aResourceName;
		}
		else {
			fullPath = getResourcesHome() + aResourceName;
		}
		return fullPath; 
	}

	
	
	/** Retrieves a localized resource in the form of an Object.
	 * The resource data is read from the resource bundle named aResourceBundleClassName;
	 * bundle instances are cached per bundle class.
	 * @param aResourceName A String containing the unique String identifier
	 * for the resource being sought.
	 * @param aResourceBundleClassName A String containing the exactly-qualified
	 * name of the resource bundle to load the resource from.
	 * @return A localized Object for the resource being sought.
	 * @throws MissingResourceException if the identified resource could not be found.
	 */
	 public Object getLocalizedResource(String aResourceName,
	 					String aResourceBundleClassName) throws MissingResourceException{
		ResourceBundle bundle = null;
			Object resource = null;
			Exception e = null;
			try {
				// Loading the class first makes an unknown bundle name surface as
				// ClassNotFoundException, which the finally block turns into
				// MissingResourceException. The loaded Class is also the cache key.
				Class c = getClass().getClassLoader().loadClass(aResourceBundleClassName);
				if(_resourceBundleClassesToInstancesMap.containsKey(c) && _resourceBundleClassesToInstancesMap.get(c) != null){
					bundle = (ResourceBundle) _resourceBundleClassesToInstancesMap.get(c);
				}
				else{
					// getBundle uses the default locale, and the result is cached per class, so
					// later locale changes are not picked up by this instance.
					bundle = ResourceBundle.getBundle(aResourceBundleClassName);
					_resourceBundleClassesToInstancesMap.put(c, bundle);
				}
				// A missing key throws MissingResourceException straight from getObject; the
				// finally block rethrows only the class-loading failure.
				resource = bundle.getObject(aResourceName);
			}
			catch(ClassNotFoundException cnfe){
				e = cnfe;
				cnfe.printStackTrace();
			}
			finally{
				if (e != null) {
					throw new MissingResourceException(e.getMessage(), aResourceBundleClassName, aResourceName);
				}
			}
			return resource;
	}
	
	
	/** Sets the name of the directory in which the Application for which this instance
	  * is attempting to load resources was installed.
	  * @param applicationInstalledLocation A String containing a path to the 
	  * installation directory of the Application containing the Plugin containing
	  * this instance.
	  */
	public void setApplicationDir(String applicationInstalledLocation){
		_applicationDir = applicationInstalledLocation;
	}

	public String getApplicationDir(){
		return _applicationDir;
	}
}

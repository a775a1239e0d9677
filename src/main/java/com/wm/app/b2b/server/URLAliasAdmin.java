package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the URL Alias map.  URL Alias's allow IS to service requests
 * to more than one url.
 */

public class URLAliasAdmin {

    /**
     * map holding urlalias key and url in values
     */
    static Map<String,UrlAlias> httpUrlAliases = null;

    /**
     * map holding urlalias key and url in values for server type configuration
     * will only be created on demand
     */
    static Map serverAliases = null;

    /**
     * URL Alias configuration in package has this as the file name.
     */
    public static final String URL_ALIAS_FILE = "urlalias.cnf";

    // initialize the url aliases
    static {
        // Runs once at class load, so the alias map exists and server-level aliases from the
        // config directory are registered before any static method here is used.
        initUrlAliases();
    }

    /**
     * Get a list of attribute aliases
     * @return IData[]
     */
    public static IData[] getAliasList(){

        /* create a treemap so that contents are sorted in getAliasList */
        TreeMap<String,UrlAlias> sortedMap = new TreeMap<String,UrlAlias>(httpUrlAliases);

        // The array is sized from the sorted copy rather than the live map, so aliases added or
        // removed concurrently cannot make the index run past the end.
        IData[] aliasList = new IData[sortedMap.size()];

        Set<String> keySet = sortedMap.keySet();
        Iterator<String> aliasI = keySet.iterator();
        UrlAlias nextAlias;
        // The index follows the key order of the TreeMap, so the list comes back sorted by alias
        // name; an empty map gives an empty array.
        for(int i = 0;aliasI.hasNext();i++){
            nextAlias = sortedMap.get(aliasI.next());
            aliasList[i] = nextAlias.getIData();
        }

        return aliasList;
    }

    /**
     * Add a url alias to the IS.
     * @param urlAlias
     * @param targetURL
     * @param association
     * @param pkgName
     */
    public static void addUrlAlias(String urlAlias, String targetURL, String association, String pkgName) throws NSException{
        addUrlAlias(new UrlAlias(urlAlias, targetURL, association, pkgName));
    }

    /**
     * Add a url alias to the IS.
     * @param data (alias, urlPath, association, package)
     */
    public static void addUrlAlias(IData data) throws NSException {

        addUrlAlias(new UrlAlias(data));
    }

    /**
     * Add a url alias to the IS.
     * @param alias
     */
    public static void addUrlAlias(UrlAlias alias) throws NSException {
        // ignore null aliases
        if(alias.alias == null || alias.urlPath == null || alias.assn == null)
            return;

        // if the alias already points to the same url, do nothing
        UrlAlias oldTarget = httpUrlAliases.get(alias.alias);

        // Re-adding an alias with the same target returns early, so nothing is logged; a different
        // target replaces the entry and keeps no trace of the old one.
        if(oldTarget != null) {

	    if(alias.urlPath.equals(oldTarget.urlPath) ) {

		return;
	    }
        }

	// A put replaces any earlier entry, including one owned by another package; conflict checks
	// happen only in registerCnfContents.
	httpUrlAliases.put(alias.alias, alias);
	String[] o = {alias.alias, alias.urlPath};
	JournalLogger.logInfo(7, 53, o);
    }

    /**
     * remove a url alias from the IS.
     * @param urlAlias
     */
    public static void removeUrlAlias(String urlAlias) {
        // Changes only the in-memory map; the package or server config file is left as it was, so
        // the alias comes back on the next load.
        httpUrlAliases.remove(urlAlias);
    }

    // remove a package alias
    public static void removeAliasFromPackage(String urlAlias)
    {
        UrlAlias alias = httpUrlAliases.get(urlAlias);
        if(alias == null)
            return;
        // The entry is removed from memory even when the package or its config directory no longer
        // exists.
        httpUrlAliases.remove(urlAlias);
        if(alias.pkgName == null)
            return;

        Package pkg = PackageManager.getPackage(alias.pkgName);
        if(pkg == null)
            return;

        // Passing false means no directory is created; if it is missing the file is null and
        // getValuesFromConfigFile returns null.
        File cnfFile = getAliasConfigFile(alias.pkgName, false);
        if(cnfFile == null)
            return;
        Values aliases = getValuesFromConfigFile(cnfFile);
        if(aliases == null)
            aliases = new Values();
        // When this was the last alias, saveToPackage deletes the file instead of writing an empty
        // one.
        aliases.remove(alias.alias);
        saveToPackage(cnfFile, aliases);
    }

    // update the node alias
    public static void updateNodeAlias(String newAlias, String oldAlias){

        //get the old alias
        UrlAlias alias = httpUrlAliases.get(oldAlias);

        //remove it from the httpUrlAliases
        httpUrlAliases.remove(oldAlias);

        // The same object is reused, so any caller still holding it sees the new name.
        alias.alias = newAlias;

        //add the new url alias
        httpUrlAliases.put(newAlias, alias);
        //we want to make sure that the node is updated for the new alias
        updateSvcNode(newAlias, alias.assn);
    }

    // remove the node Alias
    public static void removeNodeAlias(String aliasStr){
        //get the url alias
        UrlAlias alias = httpUrlAliases.get(aliasStr);
        //remove it
        httpUrlAliases.remove(aliasStr);
        //we need to update the service node when the url alias is removed
        //By setting the url alias to null, we will make sure that the alias is removed from the node
        updateSvcNode(null, alias.assn);
    }


    /**
     * nsname must name an existing NSService node; a null newAlias clears the alias stored on the
     * node.
     */
    static void updateSvcNode(String newAlias, String nsname){

        String nodeName = nsname;

        NSService svc = (NSService) Namespace.current().getNode(nodeName);

        svc.setUrlInvokeAlias(newAlias);

        try
        {
            // A failure to persist the node is only printed, so the in-memory service and the
            // stored node can differ afterwards.
            NSFacade.updateNSNode(svc);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * check to see if the urlAlias is an alias
     * @param urlAlias
     * @return boolean - true if a url alias is found
     */
    public static boolean isAlias(String urlAlias) {
         // Null checks let this be called before initialisation or with no alias, and it then
         // reports false rather than throwing.
         if(httpUrlAliases == null || urlAlias == null)
            return false;
        // look for the key as an alias in the alias map
        // if found, return true
        if(httpUrlAliases.containsKey(urlAlias))
            return true;
        else
            return false;
    }

    /**
     * get the URL assoicated with an alias
     * @param urlAlias
     * @return the target url if found, otherwise the alias
     */
    public static String resolveUrlAlias(String urlAlias) {
        // An unknown or null alias is returned unchanged, so callers can always pass the result on
        // as a path.
        if(httpUrlAliases == null || urlAlias == null)
            return urlAlias;

        UrlAlias targetUrl = httpUrlAliases.get(urlAlias);

        // if the target was found return it, otherwise return the alias
            if(targetUrl != null)
                return targetUrl.urlPath;
        else
            return urlAlias;
    }

    // get the alias configuration
    public static IData getAlias(String urlAlias)
    {
        // Returns null for an unknown alias, so callers can tell "not found" apart from an alias
        // whose target equals its name.
        if(httpUrlAliases == null || urlAlias == null)
            return null;

        UrlAlias alias = httpUrlAliases.get(urlAlias);

        if(alias != null) {
	    return alias.getIData();
        } else
            return null;
    }



    /**
     * The null check keeps an existing map, so calling this again reloads server aliases without
     * dropping aliases already registered.
     */
    static void initUrlAliases(){
        if(httpUrlAliases == null){
            httpUrlAliases = new ConcurrentHashMap<String,UrlAlias>();
        }
        loadServerAliasMap();
    }

    /**
     * Always records the alias as package-associated, whatever association the caller has in mind.
     */
    public static synchronized void addToPackage(String urlAlias, String targetURL, String pkgName) throws NSException {

        addToPackage(new UrlAlias(urlAlias, targetURL,
                                  UrlAlias.ASSOCIATION_PKG, pkgName));
    }


    /**
     * Adds URL alias configuration to the associated package
     * @param alias
     */
    public static void addToPackage(UrlAlias alias){

        // if package is wrong or missing, no operation
        if(alias.pkgName == null)
            return;
        Package pkg = PackageManager.getPackage(alias.pkgName);
        if(pkg == null)
            return;

        // force is true so a missing config directory is created before writing.
        File cnfFile = getAliasConfigFile(alias.pkgName, true);

        Values aliases = null;

        aliases = getValuesFromConfigFile(cnfFile);

        // A missing or unreadable file is treated as holding no aliases, so the new entry starts a
        // fresh file and overwrites an unreadable one.
        if(aliases == null){
            aliases = new Values();
        }

        // Only the alias name and target are written; association and package are implied by the
        // file's location.
        aliases.put(alias.alias, alias.urlPath);
        saveToPackage(cnfFile, aliases);
    }

    /**
     * Updates URL alias configuration to the associated package
     * @param urlAlias
     * @param targetURL
     * @param association
     * @param pkgName
     * @throws NSException
     */
    public static synchronized  void updatePackage(String urlAlias, String targetURL,
                                                   String association, String pkgName) throws NSException {
        updatePackage(new UrlAlias(urlAlias, targetURL,
                                   association, pkgName));
    }


    /**
     * Writes only to the package file; the in-memory map is not touched here.
     */
    public static void updatePackage(UrlAlias alias){


        // if package is wrong or missing, no operation
        if(alias.pkgName == null)
            return;
        Package pkg = PackageManager.getPackage(alias.pkgName);
        if(pkg == null)
            return;

        File cnfFile = getAliasConfigFile(alias.pkgName, true);

        Values aliases = getValuesFromConfigFile(cnfFile);

        if(aliases == null){
            aliases = new Values();
        }
        // need to do this so that REmove and ADD operations can be batched correctly
        aliases.remove(alias.alias);
        // Removing first moves the entry to the end of the Values rather than updating it in
        // place.
        aliases.put(alias.alias, alias.urlPath);
        saveToPackage(cnfFile, aliases);
    }

    /**
     * Saves the alias values to the cnfFile or deletes
     * cnfFile if aliases are empty
     * @param cnfFile
     * @param aliases
     */
    static void saveToPackage(File cnfFile, Values aliases) {
        // save the aliases back to the package
        try{
            // An empty set deletes the file instead of leaving an empty config behind.
            if(aliases.isEmpty()){
                cnfFile.delete();
            }else{
                XMLCoder coder = new XMLCoder(true);
                coder.writeToFile(cnfFile, aliases);
            }
        }catch(IOException e){
            // A write failure is swallowed, so callers get no sign that the file was not saved.
            Object[] o = {e.toString(), cnfFile.toString()};
        }

    }
    /**
     * registers the url aliases of the named package
     * @param pkgName
     */
    public static void processPackage(String pkgName){
        // An empty or null name is ignored; an unknown package goes through to the Package
        // overload, which stops on null.
        if((pkgName == null) || (pkgName.length() == 0)){
            return;
        }
        processPackage(PackageManager.getPackage(pkgName));
    }

    /**
     * handles the urlalias configuration file found in the package.
     * Registers the URL aliases found in the configuration file
     * @param pkg
     */
    static void processPackage(Package pkg){
        if(pkg == null){
            return;
        }

        // Passing false means a package without a config directory gives null here and is skipped.
        File config = getAliasConfigFile(pkg.getName(), false);

        if((config == null) || (!config.exists())){
            return;
        }

        //don't load config of disabled pkgs

        if(!pkg.getState().isEnabled()){
            return;
        }

        // read the aliases from the configuration file in the package
        Values vals = getValuesFromConfigFile(config);
        if(vals == null){
            return;
        }


        // register the url aliases
        registerCnfContents(vals, pkg);
    }

    /**
     * removes the url aliases of a package
     * @param pkg
     */
    static void removePackage(Package pkg){
        if(pkg == null){
            return;
        }

        // invoke the remove by name method
        removePackage(pkg.getName());
    }

    /**
     * removes all url aliases registered by the named package
     */
    static void removePackage(String pkgName){
        // Empty names are skipped so aliases with no package are never bulk-removed by accident.
        if(pkgName == null || pkgName.length() == 0){
            return;
        }

        // removes all aliases for the package
        Collection<UrlAlias> entries = httpUrlAliases.values();
        // Removing through the values iterator of the ConcurrentHashMap is allowed while other
        // threads change the map.
        Iterator<UrlAlias> aliasI = entries.iterator();
        UrlAlias alias;
        while(aliasI.hasNext()){
            alias = aliasI.next();
            if(pkgName.equals(alias.pkgName)){
                aliasI.remove();
            }
        }
    }
    /**
     * returns the location of the package's url alias configuration file.
     * Creates the config directory if force is set, otherwise returns null
     * when the directory is missing
     */
    private static File getAliasConfigFile(String pkg, boolean force){
        Resources srvResources = Server.getResources();
        if (!force)
            srvResources = new Resources(srvResources.getRootDir(), false);
        File configDir = srvResources.getPackageConfigDir(pkg);
        if(!configDir.exists()){
            if(!force)
                return null;
            // The result of mkdir is not checked; a failure only shows when the file is written.
            configDir.mkdir();
        }

        File cfgFile = new File(configDir, URL_ALIAS_FILE);
        return cfgFile;
    }

    /**
     * reads Values from an xml configuration file
     */
    private static Values getValuesFromConfigFile(File cnfFile){
        if(cnfFile == null){
            return null;
        }
        Values vals = null;
        try{
            XMLCoder coder = new XMLCoder(true);
            // The file must decode to a Values; a different root type makes this cast throw
            // ClassCastException, which is not caught.
            vals = coder.readFromFile(cnfFile);
        }catch(IOException e){
            Object[] o = {e.toString(), cnfFile.toString()};
            // Read errors give null, which callers treat as having no aliases.
            return null;
        }

        // return the configuration file
        return vals;
    }

    /**
     * register all the contents in the configuration file if there is no registration
     * already
     */
    private static void registerCnfContents(IData vals, Package pkg){
        String aliasStr;
        String urlPath;
        UrlAlias oldalias;
        String oldPkg;
        String assn;
        String pkgName = null;

        // A null package marks the contents as server-level aliases with no package name.
        if (pkg != null){
            assn = UrlAlias.ASSOCIATION_PKG;
            pkgName = pkg.getName();
        }
        else
            assn = UrlAlias.ASSOCIATION_SRVR;
        IDataCursor vc = vals.getCursor();
        while(vc.next()){
            try{
                aliasStr = vc.getKey();
                urlPath = (String)vc.getValue();

               //ignore empty and null values
                if(aliasStr == null || aliasStr.equals("") || urlPath == null || urlPath.equals("")){
                    // Blank keys or targets are skipped rather than registered.
                    continue;
                }
                oldalias = httpUrlAliases.get(aliasStr);
                // The first registration wins: a later duplicate is only logged and never replaces
                // the existing target.
                if(oldalias == null){
                    addUrlAlias(aliasStr, urlPath, assn, pkgName);
                }else {
                    oldPkg = oldalias.pkgName;
                    if (assn.equals(UrlAlias.ASSOCIATION_PKG)){
                        if (oldPkg != null && !oldPkg.equals("") ){ // both are packages
                            String o[]={aliasStr, pkgName, oldPkg, oldalias.urlPath};
                            JournalLogger.logWarning(58, 28, o);
                            String[] o2 = {aliasStr, oldPkg, oldalias.urlPath};
                            Exception e = new ServiceSetupException(ServiceSetupExceptionBundle.class,
                                                                    ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED3,
                                                                    "", o2);
                            // The package still loads but is flagged with a warning for this
                            // alias.
                            pkg.getState().setLoadedWithWarning(aliasStr, e.getLocalizedMessage());
                        }
                        else {
                            // old one is  a server mapped alias
                            String o[]={aliasStr, pkgName, oldalias.urlPath};
                            JournalLogger.logWarning(57, 28, o);
                            String[] o2 = { aliasStr, oldalias.urlPath};
                            Exception e = new ServiceSetupException(ServiceSetupExceptionBundle.class,
                                                                    ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED2,
                                                                    "", o2);
                            pkg.getState().setLoadedWithWarning(aliasStr, e.getLocalizedMessage());
                        }
                    }
                    else {// alias registered at server level
                        if (oldPkg != null && !oldPkg.equals("") ){ // old is  a registerd package
                            String o[]={aliasStr,  oldPkg, oldalias.urlPath};
                            JournalLogger.logWarning(60, 28, o);
                        }
                        else{
                            // new and old both server mapped aliases
                            String o[]={aliasStr,  oldalias.urlPath};
                            JournalLogger.logWarning(59, 28, o);
                        }
                    }
                }
            }catch(NSException e){
                // this should never happen
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the server level aliases from the urlalias.cnf file
     * that is stored in the server's config directory.
     */
    static void loadServerAliasMap(){
        File confDir = null;
        try{
            // A NullPointerException during early startup is ignored, so loading is skipped rather
            // than failing class initialisation.
            confDir = Server.getConfDir();
        }catch (NullPointerException npe){
        }
        if (confDir != null){
            File cnf = new File(confDir, URL_ALIAS_FILE);
            if(cnf.exists()){//load only if the file exists
                Values vals = getValuesFromConfigFile(cnf);
                if(vals == null || vals.isEmpty()){
                    return;
                }
                // Keeps a separate copy of server aliases so removeServerAlias can rewrite the
                // server file without the package aliases.
                serverAliases = ValuesUtil.valuesToMap(vals, new ConcurrentHashMap());
                registerCnfContents(vals, null);
            }
        }
    }

    public static void removeServerAlias(String urlAlias){
        // With no server aliases loaded, even the in-memory entry is left in place.
        if(serverAliases == null){
            return;
        }
        // Removed from the live map before the server-map check, so package aliases with this name
        // are dropped from memory too.
        httpUrlAliases.remove(urlAlias);

        if(!serverAliases.containsKey(urlAlias)){
            return;
        }
        serverAliases.remove(urlAlias);
        if(serverAliases.isEmpty()){
            // Setting this to null makes saveServerAliasMap delete the file.
            serverAliases = null;
        }
        saveServerAliasMap();
    }

    static void saveServerAliasMap(){
        File file = new File(Server.getConfDir(), URL_ALIAS_FILE);
        try{
            if(serverAliases == null){
                file.delete();
            }else{
                XMLCoder coder = new XMLCoder(true);
                Values vals = ValuesUtil.getValues(serverAliases);
                coder.writeToFile(file, vals);
            }
        }catch(IOException e){
            // A write failure is swallowed; memory and file can then differ.
            Object[] o = {e.toString(), file.toString()};
        }
    }
}

/*
 * Watches an install directory for jar archives, unpacks each into a directory named after the jar
 * under a plugins root, puts the jar on a shared class loader and registers every extension listed
 * in the jar's meta.cnf. startPluginLoading sets up the directories and a class loader seeded from
 * the startUpClasspath stored in init.cnf. It runs one install pass on the calling thread, then
 * starts a low-priority daemon PluginInstaller that repeats the pass after sleeping
 * searchFrequency milliseconds. Each pass installs new jars, appends their URLs to the active
 * classpath and persists it, and registers their extensions; on the first pass it also registers
 * the extensions already on the startup classpath. Failed jars are copied to failedInstalls and
 * their reasons appended to failures.txt, and the install-directory jars and partial installs are
 * deleted at the end of the pass.
 */
package com.talrero.caffeine.extension;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.api.extension.Extension;
import com.talrero.caffeine.api.extension.ExtensionException;
import com.talrero.caffeine.api.extension.PlugInMeta;
import com.talrero.caffeine.api.extension.ResourceManager;
import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.obsolete.DefaultPlugInMeta;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.FileUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.ClasspathUtils;
import com.wm.util.classloader.AdvisoryClassLoader;
import com.wm.util.coder.XMLCoderWrapper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.SwingUtilities;

/**
 * Provides hot-deployment support for plugin installation. Typical usage of the
 * class is to create an instance and then call
 * startPluginLoading(...) on it. <p>Plugins are installed from
 * files with <b>.jar</b> extension, which contain the following:
 * <ul>
 * <li>meta.cnf file that describes the plugin and presents the
 * <code>Extension</code> class that Caffeine should load</li>
 * <li>classes and properties files for the plugin itself</li>
 * <li>optional help and i18n resource archives.</li>
 * </ul>
 * <p>The Extension subclass from this file is initialized through
 * <code>Extension.init(PlugInMeta)</code>. Once loaded, any additional
 * plugins will be automatically registered with the
 * <code>ExtensionRegistrar</code> given in the initialization.</p>
 */
public class PluginLoader {

    /** the default plugins (or "extensions") install search frequency */
    public static final long SEARCH_FREQ_30_SEC = 30 * 1000L;

    /** plugin properties file name */
    public static final String INIT_FILE_NAME = "init.cnf";

    /** installation directory name from which caffeine picks up new plugins */
    public static final String INSTALL_DIR_NAME = "install";

    /** updates files directory name */
    public static final String UPDATES_DIR_NAME = "updates";

    /** caffeine directory used for plugins which failed to load */
    public static final String FAILED_INSTALLS_DIR_NAME = "failedInstalls";

    /** startUpClasspath identifier */
    public static final String STARTUP_CLASSPATH = "startUpClasspath";

    /**
     * the empty URL array used frequently to avoid instantiating it many
     * times.
     */
    private static final URL[] EMPTY_URL_ARRAY = new URL[0];

    /**
     * the empty File array used frequently to avoid instantiating it many
     * times.
     */
    private static final File[] EMPTY_FILE_ARRAY = new File[0];

    /**
     * Four, the length of ".jar"; extractPluginBaseDirName cuts this many characters off a jar
     * path to get its directory name.
     */
    public static final int EXT_LEN_3 = ".jar".length();

    /**
     * Builds the report on the Swing event thread through invokeLater and sends it to
     * CaffeineUtils.log rather than to a dialog. The Vector is captured by reference, but reset()
     * installs a new Vector for each pass, so the next pass does not change the one being
     * reported. An empty list produces no output.
     */
    private static void showMismatchLocaleMsg(final Vector mismatchLocalesList) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (mismatchLocalesList.size() <= 0) {
                    return;
                }

                // show message
                StringBuffer msg = new StringBuffer();
                Locale applicationResourceLocale =
                    ApplicationMediator.getInstance().
                        getApplicationResourceLocale();

                // A null locale, an empty language or English selects the first message text; any
                // other language selects the second.
                if (applicationResourceLocale == null
                    || applicationResourceLocale.getLanguage().equals("")
                    || applicationResourceLocale.getLanguage().equals("en")) {

                    msg.append(CaffeineStrings.MISMATCH_PLUGIN_LOCALE_MSG1);
                } else {

                    msg.append(CaffeineStrings.MISMATCH_PLUGIN_LOCALE_MSG2);
                }

                msg.append('\n');

                // Each display name goes on its own tab-indented line under the header, for
                // example "\tMy Plugin\n".
                for (Iterator iter = mismatchLocalesList.iterator();
                    iter.hasNext();) {

                    String currentValue = (String) iter.next();
                    msg.append('\t');
                    msg.append(currentValue);
                    msg.append('\n');
                }

                CaffeineUtils.log(msg.toString());
            }
        });
    }

    /**
     * Created in initialize from the startup classpath. Grows through appendToActiveClasspath, and
     * createExtension loads every extension class through it.
     */
    private AdvisoryClassLoader pluginClassLoader;

    private ClassLoader pluginClassLoaderParent;

    /**
     * Milliseconds the background thread sleeps between passes; run() reads it on every loop, so a
     * change applies from the next sleep.
     */
    private long searchFrequency;

    /**
     * Null until startPluginLoadingThread runs; stopPluginLoading sets it back to null, and
     * startPluginLoading uses that to choose between a first start and a restart.
     */
    private PluginInstaller loadingThread;

    /**
     * URLs mirrored from what was given to the class loader; persisted to init.cnf as the
     * startUpClasspath property so the next start rebuilds the same loader.
     */
    private Vector activeClasspath;

    private ResourceManager resourceManager;

    private File appPluginsRootDirFile;

    private File pluginInstallDirFile;

    /**
     * The init.cnf file in the plugins root that holds the persisted startup classpath.
     */
    private File preInstalledPluginsPropertyFile;

    private File failedPluginInstallDirFile;

    /**
     * Built on first use as failures.txt inside the failedInstalls directory.
     */
    private File failureLogFile;

    private File appPluginsUpdatesDirFile;

    private ExtensionRegistrar extensionRegistrar;

    /**
     * Jar path to exception text for the current pass; reset() replaces it at the start of a pass
     * and writeLoadFailureReasons replaces it after writing.
     */
    private Hashtable pluginJarNamesToFailureReasonsMap;

    /**
     * Display names of extensions whose resource locale differs from the application's, collected
     * during one pass and reported at its end.
     */
    private Vector mismatchPluginLocalesList;
    /**
     * Install jars and partial install directories queued for deletion at the end of a pass;
     * created lazily by getFilesToDelete and never replaced inside this class.
     */
    private Vector filesToDelete;

    /**
     * False until a pass has also registered the extensions that were already on the startup
     * classpath; after that, only newly installed jars are registered.
     */
    private boolean preexistingPluginsRegistered;

    /**
     * Reachable only through getInstance; the search frequency starts at 30 seconds so that
     * setSearchFrequency always has a non-negative value to fall back on.
     */
    private PluginLoader(ClassLoader pluginClassLoaderParent) {
        super();
        setPluginClassLoaderParent(pluginClassLoaderParent);
        setSearchFrequency(SEARCH_FREQ_30_SEC);
    }

    /**
     * @param pluginClassLoaderParent parent of the plugin class loader
     */
    public static final PluginLoader getInstance(
        final ClassLoader pluginClassLoaderParent) {

        // Each call builds a separate loader; no instance is cached or shared between calls.
        return new PluginLoader(pluginClassLoaderParent);
    }

    //--------------- Instance Accessors/Mutators -------------------//

    /**
     * Returns the AdvisoryClassLoader instance that's used by
     * PluginLoader instances. This can be used to add any additional
     * classpath items to the PluginLoader environment.
     * @return AdvisoryClassLoader
     */
    public final AdvisoryClassLoader getPlugInClassLoader() {
        // Null until startPluginLoading has run initialize, and replaced if initialize runs again.
        return pluginClassLoader;
    }

    /**
     * Returns the current plugins in the loader as a string array.
     * @return String[]
     */
    public String[] getLoadedPluginNames() {
        return getExtensionRegistrar().getExtensionList().getNames();
    }

    /**
     * Decodes the meta.cnf entry as XML-coded IData. Returns null when the jar or the entry is
     * absent, which is how a jar without meta.cnf is recognised.
     */
    private static IData getCNFMetaData(final JarFile pluginJarFile,
        final JarEntry metaCNFJarEntry) throws IOException {

        if (pluginJarFile == null || metaCNFJarEntry == null) {
            return null;
        }

        InputStream is = pluginJarFile.getInputStream(metaCNFJarEntry);
        XMLCoderWrapper coder = new XMLCoderWrapper();
        IData d = (IData) coder.decode(is);
        is.close();

        return d;
    }

    /**
     * Loads the class named by the "className" metadata value through the plugin class loader and
     * creates it with its no-argument constructor. The resource manager is set before init so that
     * init already has access to it.
     */
    private Extension createExtension(
        final PlugInMeta extensionMetadata) throws Exception {

        Extension extension = null;

        PluginMetadataKeys keys = PlugInMeta.KEYS;
        String extensionClassName = (String) extensionMetadata.get("className");

        // Instantiate
        Object object = null;

        object = pluginClassLoader.loadClass(extensionClassName).newInstance();
        extension = (object instanceof Extension) ? (Extension) object : null;

        extension.setResourceFactory(getResourceManager());

        // Initialize; it may just need the PlugInMeta
        extension.init(extensionMetadata);

        return extension;
    }

    /**
     * Installs the plugins currently waiting in the install directory, then
     * starts the plugin loading thread, which will repeatedly scan the install
     * directory after waiting for the provided millisecond value.
     * @param extensionRegistrar non-null instance of
     * com.talrero.caffeine.api.extension.ExtensionRegistrar
     * @param resourceManager instance of
     * com.talrero.caffeine.api.extension.ResourceManager
     * @param appPluginsRootDirFile non-null instance of the directory File
     * @param newPluginSearchFrequency millisecond valued, non-negative long
     * value for the directory scan thread wait time.
     * @throws Exception if the loader could not be set up for loading
     */
    public final void startPluginLoading(
        final ExtensionRegistrar extensionRegistrar,
        final ResourceManager resourceManager, final File appPluginsRootDirFile,
        final long newPluginSearchFrequency) throws Exception {

        // Setup errors are only logged here; the state check below decides whether loading can go
        // on, so a null registrar ends in IllegalStateException.
        try {
            initialize(extensionRegistrar, resourceManager, appPluginsRootDirFile,
                newPluginSearchFrequency);
        } catch (Exception x) {
            CaffeineUtils.logException(x);
        }

        if (!isValidLoadBeginState()) {
            String msg = CaffeineStrings.formatError(
                CaffeineErrors.CANT_START_PLUGIN_LOADING);
            throw new IllegalStateException(msg);
        }

        // A second call finds a running thread and restarts it without an immediate pass. The
        // first call runs one pass synchronously, using a PluginInstaller as a plain object, so
        // jars waiting at startup are registered before this method returns.
        if (getLoadingThread() != null) {
            restartPluginLoading();
        } else {
            PluginInstaller startUpInstaller = new PluginInstaller();
            startUpInstaller.installPlugins();
            startPluginLoadingThread();
        }
    }

    /**
     * Needs a registrar and an install directory; getPluginInstallDirFile also creates that
     * directory if it does not exist yet.
     */
    private boolean isValidLoadBeginState() {
        return extensionRegistrar != null && getPluginInstallDirFile() != null;
    }

    /**
     * Set the new search frequency (granularity, so to speak) for the loading
     * thread to scan directories for new plugins.
     * @param freq non-negative long value
     */
    public void setNewPluginSearchFrequency(final long freq) {
        // A negative value is ignored and the current frequency is kept.
        setSearchFrequency(freq);
    }

    /**
     * Stops the loading thread and persists the active classpath.
     */
    public void stopPluginLoading() {
        // stopLoading only clears a flag, so the old thread finishes any pass or sleep in progress
        // and exits at its next loop check; it is not interrupted.
        getLoadingThread().stopLoading();
        setLoadingThread(null);

        try {
            // A failure to persist is printed, and the thread is still considered stopped.
            persistActiveClasspath();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops and restarts the loading thread.
     */
    public void restartPluginLoading() {
        stopPluginLoading();
        startPluginLoadingThread();
    }

    //---------------Instance Helpers -----------------//
    private ClassLoader getClassLoader() {
        return pluginClassLoader;
    }

    /**
     * On any error the classpath is logged and an empty string is returned, which
     * persistActiveClasspath then stores as an empty startUpClasspath.
     */
    private String getActiveClasspathAsString() {
        try {
            return ClasspathUtils.createURLClasspathString(getActiveClasspath());
        } catch (Exception x) {
            CaffeineUtils.logException(x);
        }

        return "";
    }

    /**
     * Reads meta.cnf, takes its top-level "pluginDeploymentRec" record, then that record's
     * "pluginDeployment" record, and wraps the latter. Returns null when meta.cnf, either key or
     * the read fails. An empty jar is rejected with IllegalArgumentException. Both cursors are
     * destroyed on every exit path.
     */
    private PluginMetadata getDeploymentData(final JarFile pluginJarFile) {
        if (pluginJarFile == null || pluginJarFile.size() == 0) {
            throw new IllegalArgumentException(pluginJarFile.toString());
        }

        IDataCursor idc = null;
        IDataCursor idc2 = null;

        try {
            JarFile j = pluginJarFile;
            PluginMetadataKeys keys = PlugInMeta.KEYS;
            JarEntry je = j.getJarEntry("meta.cnf");
            IData d = getCNFMetaData(j, je);

            if (d == null) {
                return null;
            }

            idc = d.getCursor();
            PluginMetadataKeys keys1 = PlugInMeta.KEYS;
            if (!idc.first("pluginDeploymentRec")) {
                return null;
            }

            IData pluginDeploymentRecValue =
                (IData) idc.getValue();

            idc2 = pluginDeploymentRecValue.getCursor();
            PluginMetadataKeys keys2 = PlugInMeta.KEYS;

            if (!idc2.first("pluginDeployment")) {
                return null;
            }

            IData pluginDeploymentValue = (IData) idc2.getValue();

            return new PluginMetadata(pluginDeploymentValue);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        finally {
            if (idc != null) {
                idc.destroy();
            }

            if (idc2 != null) {
                idc2.destroy();
            }
        }

    }

    //----------------Static Helpers -----------------------//
    private static PlugInMeta[] getExtensionMetadatas(
        final PluginMetadata pluginMetadata) {

        IDataCursor idc = pluginMetadata.getCursor();

        try {
            IData[] extensionMetadatas;
            extensionMetadatas = IDataUtil.getIDataArray(idc, "plugIns");

            PlugInMeta[] plugInMetas = new PlugInMeta[extensionMetadatas.length];

            for (int i = 0; i < extensionMetadatas.length; i++) {
                plugInMetas[i] = new DefaultPlugInMeta(extensionMetadatas[i]);
            }

            return plugInMetas;
        } finally {
            idc.destroy();
        }
    }

    /**
     * Creates the failedInstalls directory on each access if it is absent; the mkdirs result is
     * not checked.
     */
    private File getFailedPluginInstallDirFile() {
        if (!failedPluginInstallDirFile.exists()) {
            failedPluginInstallDirFile.mkdirs();
        }

        return failedPluginInstallDirFile;
    }

    /**
     * Creates the install directory on demand, so the state check and the directory listing see an
     * existing directory.
     */
    private File getPluginInstallDirFile() {
        if (!pluginInstallDirFile.exists()) {
            pluginInstallDirFile.mkdirs();
        }

        return pluginInstallDirFile;
    }

    private ExtensionRegistrar getExtensionRegistrar() {
        return extensionRegistrar;
    }

    //----------------Helper Methods -------------------//
    private File getPluginsRootDir() {
        // Creates the plugins root on demand; the directory setup and every path built under the
        // root go through here.
        if (!appPluginsRootDirFile.exists()) {
            appPluginsRootDirFile.mkdirs();
        }

        return appPluginsRootDirFile;
    }

    /**
     * Falls back to root/init.cnf if no file was set, and creates it empty when absent so that
     * load and store always have a file to open.
     */
    private File getPreinstalledPluginsPropertiesFile() {
        if (getPreInstalledPluginsPropertyFile() == null) {
            String rootPath = getPluginsRootDir().getAbsolutePath();
            String pathname = rootPath.concat(File.separator + INIT_FILE_NAME);
            setPreInstalledPluginsPropertyFile(new File(pathname));
        }

        if (!getPreInstalledPluginsPropertyFile().exists()) {
            try {
                getPreInstalledPluginsPropertyFile().createNewFile();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return getPreInstalledPluginsPropertyFile();
    }

    /**
     * Returns the URLs in the startUpClasspath property. A missing property or any read error
     * gives an empty array, so a new root starts with only the parent class loader.
     */
    private URL[] readPreinstalledPluginsClasspath() {
        try {
            Properties preInstalledPluginsProperties = new Properties();
            preInstalledPluginsProperties.load(
                new FileInputStream(getPreinstalledPluginsPropertiesFile()));

            String classpath = preInstalledPluginsProperties.getProperty(
                STARTUP_CLASSPATH, null);

            if (classpath != null) {
                return ClasspathUtils.getURLsFromClasspath(classpath);
            }
        } catch (Exception e) {
            e.printStackTrace();

            return EMPTY_URL_ARRAY;
        }

        return EMPTY_URL_ARRAY;
    }

    private PluginInstaller getLoadingThread() {
        return loadingThread;
    }

    /**
     * Jars already queued in filesToDelete are excluded, so a jar still on disk after an earlier
     * pass is not installed a second time.
     */
    private File[] listNewInstallDirFiles() {
        NewPluginInstallFilesFilter newPluginInstallFilesFilter =
            new NewPluginInstallFilesFilter(
                (File[]) getFilesToDelete().toArray(EMPTY_FILE_ARRAY));

        return listInstallDirFiles(newPluginInstallFilesFilter);
    }

    //------------Helpers for PluginLoader and PluginInstaller -------------//
    class NewPluginInstallFilesFilter implements FileFilter {
        File[] pluginFilesNotToInstall;

        public NewPluginInstallFilesFilter(final File[] pluginFilesNotToInstall) {
            this.pluginFilesNotToInstall = pluginFilesNotToInstall;
        }

        /**
         * @see java.io.FileFilter#accept(java.io.File)
         */
        public boolean accept(final File file) {
            if (!FileUtils.isJar(file)) {
                return false;
            }

            if (pluginFilesNotToInstall == null) {
                return true;
            }

            for (int j = 0; j < pluginFilesNotToInstall.length; j++) {
                if (pluginFilesNotToInstall[j].equals(file)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Applies accept to each element and keeps the accepted ones in their original order.
         */
        public File[] filter(final File[] files) {
            Vector filteredFiles = new Vector();

            for (int i = 0; i < files.length; i++) {
                if (accept(files[i])) {
                    filteredFiles.add(files[i]);
                }
            }

            return (File[]) filteredFiles.toArray(EMPTY_FILE_ARRAY);
        }
    }

    /**
     * Returns an empty array when the install directory does not exist.
     */
    private File[] listInstallDirFiles(final FileFilter filter) {
        return
            getPluginInstallDirFile().exists()
            ? getPluginInstallDirFile().listFiles(filter)
            : EMPTY_FILE_ARRAY;
    }

    // copies failed plugin jars to the failures directory, schedules their
    // partial installs for deletion and logs the failure reasons
    private void processLoadFailures(final File[] failedPluginJarFiles) {
        // Null and empty inputs return at once.
        if (failedPluginJarFiles == null || failedPluginJarFiles.length == 0) {
            return;     // "fast track" -- no failed installs
        }

        // first prepare to copy these not-configured files
        for (int i = 0; i < failedPluginJarFiles.length; i++) {
            File failedPluginFile = failedPluginJarFiles[i];

            if (failedPluginFile == null) {
                continue;
            }

            // For each file, copy first, then queue its partial install. A throw from the copy
            // skips the queueing for that file but not for the files after it.
            try {
                copyToFailuresDir(failedPluginFile);
                cleanupPartialInstall(failedPluginFile);
            } catch (Throwable x) {
                x.printStackTrace();
            } finally {
                // The first call writes every collected reason and replaces the map, so later
                // iterations find it empty and write nothing. For example, with failures for a.jar
                // and b.jar, both reasons are written while handling a.jar.
                writeLoadFailureReasons(getPluginFailuresMap());
            }
        }
    }

    /**
     * Appends one Properties block, with jar path keys and exception text values, to failures.txt,
     * so each pass with failures adds a new block after the earlier ones. The map is replaced in
     * the finally block even when writing fails, so those reasons are not retried.
     */
    private void writeLoadFailureReasons(final Hashtable pluginFailuresMap) {
        try {
            if (pluginFailuresMap.size() <= 0) {
                return;
            }

            Properties props = new Properties();
            props.putAll(pluginFailuresMap);

            FileOutputStream fos = new FileOutputStream(getFailureLogFile(),
                true);
            props.store(fos, "");
        } catch (IOException x) {
            CaffeineUtils.logException(x);
        }

        finally {
            clearPluginFailuresMap();
        }
    }

    private void clearPluginFailuresMap() {
        pluginJarNamesToFailureReasonsMap = new Hashtable();
    }

    private File getFailureLogFile() {
        if (failureLogFile == null) {
            failureLogFile = new File(getFailedPluginInstallDirFile()
                + File.separator + "failures.txt");
        }

        return failureLogFile;
    }

    /**
     * Copies the jar into failedInstalls. The original in the install directory is deleted later
     * through filesToDelete.
     */
    private void copyToFailuresDir(
        final File pluginFile) throws IOException {

        if (pluginFile == null || !pluginFile.exists()) {
            return;
        }

        FileUtils.copyFile(pluginFile, getFailedPluginInstallDirFile());
    }

    /**
     * Strips the text from the last dot, so "foo.jar" gives "foo", the same directory
     * createPluginBaseDirFile makes under the plugins root. The directory is only queued here and
     * is deleted at the end of the pass.
     */
    private void cleanupPartialInstall(
        final File pluginFile) {

        // look at the root installation dir to see if there's a sibling dir
        // with the same name as this plugin file's name
        String dirName =
            pluginFile.getName().substring(0,
                pluginFile.getName().lastIndexOf("."));
        File failedPluginDir =
            new File(getPluginsRootDir() + File.separator + dirName);

        if (failedPluginDir != null && failedPluginDir.exists()) {
            getFilesToDelete().add(failedPluginDir);
        }
    }

    //--------------Mutators ----------------------//
    private synchronized void initialize(final ExtensionRegistrar extensionRegistrar,
            final ResourceManager resourceManager,
            final File appPluginsRootDir, final long searchFrequency)
            throws Exception{

        setResourceManager(resourceManager);
        setExtensionRegistrar(extensionRegistrar);
        setupPluginDirectories(appPluginsRootDir);
        setSearchFrequency(searchFrequency);

        URL[] startupClasspath = readPreinstalledPluginsClasspath();

        setActiveClasspath(startupClasspath);
        setClassLoader(new AdvisoryClassLoader(startupClasspath, null,
                    getPluginClassLoaderParent(), null));
    }

    private void setClassLoader(AdvisoryClassLoader classLoader) {
        pluginClassLoader = classLoader;
    }

    private void setActiveClasspath(URL[] urls) {
        activeClasspath = new Vector(Arrays.asList(urls));
    }

    /**
     * A negative value keeps the current frequency; for example, -5 after construction leaves
     * 30000.
     */
    private void setSearchFrequency(final long searchFrequency) {
        this.searchFrequency =
            searchFrequency >= 0 ? searchFrequency : getSearchFrequency();
    }

    /**
     * A null root gives IllegalStateException. All other locations are derived from the root's
     * absolute path: updates, failedInstalls, install and init.cnf. getPluginsRootDir creates the
     * root if needed.
     */
    private void setupPluginDirectories(final File thePlugInRootDir) {
        if (thePlugInRootDir == null) {
            throw new IllegalStateException();
        }

        // set base plug-in root dir first
        setAppPluginsRootDirFile(thePlugInRootDir);

        // now the depending file objects to the "parent" thePlugInRootDir
        // -------------------------------------//
        String pluginRootAbsolutePath = getPluginsRootDir().getAbsolutePath();

        File file =
            new File(pluginRootAbsolutePath.concat(File.separator
                + UPDATES_DIR_NAME));
        setAppPluginsUpdateDirFile(file);

        file =
            new File(pluginRootAbsolutePath.concat(File.separator
                + FAILED_INSTALLS_DIR_NAME));
        setFailedPluginsDirFile(file);

        file =
            new File(pluginRootAbsolutePath.concat(File.separator
                + INSTALL_DIR_NAME));
        setPluginInstallDirFile(file);

        // file should exist already if this plugin environment is being
        // reloaded
        file =
            new File(pluginRootAbsolutePath.concat(File.separator
                    + INIT_FILE_NAME));
        setStartupFile(file);
    }

    private void setAppPluginsUpdateDirFile(final File file) {
        appPluginsUpdatesDirFile = file;
    }

    private void setLoadingThread(final PluginInstaller loadingThread) {
        this.loadingThread = loadingThread;
    }

    private void setExtensionRegistrar(
        final ExtensionRegistrar extensionRegistrar) {

        this.extensionRegistrar = extensionRegistrar;
    }

    private void setAppPluginsRootDirFile(final File rootDir) {
        appPluginsRootDirFile = rootDir;
    }

    private void setStartupFile(final File propertiesFile) {
        setPreInstalledPluginsPropertyFile(propertiesFile);
    }

    /**
     * Rewrites init.cnf with the startUpClasspath property as its only key, replacing any other
     * content. It is called after each installed jar, on stop, and when a missing plugin jar is
     * removed.
     */
    private void persistActiveClasspath()
        throws FileNotFoundException, IOException {

        Properties startUpProperties = new Properties();
        startUpProperties.put(STARTUP_CLASSPATH, getActiveClasspathAsString());

        startUpProperties.store(new FileOutputStream(
                getPreinstalledPluginsPropertiesFile()), null);
    }

    private void setResourceManager(
        final ResourceManager aResourceManager) {

        resourceManager = aResourceManager;
    }

    private void setFailedPluginsDirFile(final File failedInstallsDirFile) {
        setFailedPluginInstallDirFile(failedInstallsDirFile);
    }

    private void setPluginInstallDirFile(final File installDirFile) {
        pluginInstallDirFile = installDirFile;
    }

    /**
     * Stopping an existing thread also persists the classpath. The new thread is a
     * minimum-priority daemon, so it does not keep the JVM running.
     */
    private void startPluginLoadingThread() {
        PluginInstaller loadingThread = getLoadingThread();

        if (loadingThread != null) {
            stopPluginLoading();
        }

        loadingThread = new PluginInstaller();
        loadingThread.setPriority(Thread.MIN_PRIORITY);
        loadingThread.setDaemon(true);

        loadingThread.start();

        setLoadingThread(loadingThread);
    }

    /**
     * Linear search using URL.equals over a snapshot of the active classpath.
     */
    private boolean isActiveClasspathElement(final URL url) {
        URL[] classpath = getActiveClasspath();

        if (classpath != null && classpath.length > 0) {
            for (int i = 0; i < classpath.length; i++) {
                if (url.equals(classpath[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds each URL to both the class loader and the vector so the two stay in step, skipping
     * nulls and URLs already present. For example, the null slot installPluginToDisk returns when
     * a jar has no i18n archive is skipped.
     */
    private void appendToActiveClasspath(final URL[] urls) {
        if (urls == null || urls.length == 0) {
            return; // new classpath is null, nothing to add --> no op
        }

        AdvisoryClassLoader pluginClassLoader =
            (AdvisoryClassLoader) getClassLoader();

        for (int i = 0; i < urls.length; i++) {
            if (urls[i] == null || isActiveClasspathElement(urls[i])) {
                continue;
            }

            pluginClassLoader.addClasspathItem(urls[i]);
            activeClasspath.add(urls[i]);
        }
    }

    /**
     * Removes every entry equal to the URL by rebuilding the vector; the class loader's items are
     * not changed here.
     */
    private void removeFromActiveClasspath(
        final URL url) {

        if (url == null) {
            return;
        }

        ArrayList resultingPath = new ArrayList();
        URL[] currentPath = getActiveClasspath();

        for (int i = 0; i < currentPath.length; i++) {
            if (!currentPath[i].equals(url)) {
                resultingPath.add(currentPath[i]);
            }
        }

        setActiveClasspath((URL[]) resultingPath.toArray(new URL[0]));
    }

    /**
     * Returns a new array on each call, so callers can iterate it while the vector changes.
     */
    private URL[] getActiveClasspath() {
        return (URL[]) activeClasspath.toArray(new URL[0]);
    }

    /**
     * Uses mkdir, not mkdirs, which is enough because getPluginsRootDir has already created the
     * root. An existing directory is reused as is.
     */
    private File createPluginBaseDirFile(
        final JarFile pluginJarFile) {

        // create a directory named after the plugin jar in the plugins root

        String baseDirName = extractPluginBaseDirName(pluginJarFile);
        StringBuffer sb =
            new StringBuffer(getPluginsRootDir().getAbsolutePath());
        sb.append(File.separator);
        sb.append(baseDirName);

        String absoluteBaseDirName = sb.toString();
        File newDir = new File(absoluteBaseDirName);

        if (!newDir.exists()) {
            newDir.mkdir();
        }

        return newDir;
    }

    private String extractPluginBaseDirName(
        final JarFile pluginJarFile) {

        String jarName = pluginJarFile.getName();
        int beginIndex = jarName.lastIndexOf(File.separator);

        // For "a/foo.jar", beginIndex is 1 and endIndex is 9 - 4 = 5, so substring(2, 5) gives
        // "foo". This assumes the name ends with a four-character extension.
        int endIndex = jarName.length() - EXT_LEN_3;
        String baseName = jarName.substring(beginIndex + 1, endIndex);

        return baseName;
    }

    /**
     * Lays out root/<jar name> with doc, lib and resources. The help archive entry is extracted
     * into doc and expanded there, the i18n archive entry is extracted into resources, and the
     * plugin jar itself is copied into lib. The base directory is created before metadata is
     * checked, so a jar without usable meta.cnf leaves an empty directory, which
     * cleanupPartialInstall later queues for deletion.
     */
    private URL[] installPluginToDisk(final JarFile pluginJarFile)
        throws FileNotFoundException, IOException {

        File root = createPluginBaseDirFile(pluginJarFile);
        PluginMetadata pluginMetadata = getDeploymentData(pluginJarFile);

        if (root == null || pluginMetadata == null) {
            throw new IllegalStateException();
        }

        PluginMetadataKeys keys = PluginMetadata.KEYS;
        String helpArchiveName =
            (String) pluginMetadata.get("help_jarName");
        PluginMetadataKeys keys1 = PluginMetadata.KEYS;
        String i18nArchiveName =
            (String) pluginMetadata.get("default_i18n_jarName");

        // make some dirs
        File docDirFile = new File(root.getAbsolutePath().concat(File.separator
                    + "doc"));
        File libDirFile = new File(root.getAbsolutePath().concat(File.separator
                    + "lib"));
        File resourcesDirFile =
            new File(root.getAbsolutePath().concat(File.separator
                    + "resources"));

        docDirFile.mkdir();
        libDirFile.mkdir();
        resourcesDirFile.mkdir();

        JarFile anArchiveToExpand;
        // Slot 0 holds the i18n archive URL, or null when there is none; slot 1 holds the copy of
        // the plugin jar in lib.
        URL[] returnURLPaths = new URL[2];

        // iterate over content, move each entry to appropriate directory
        Enumeration entries = pluginJarFile.entries();

        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry) entries.nextElement();
            String entryName = entry.getName();

            // A help or i18n archive name missing from meta.cnf matches no entry.
            if ((helpArchiveName != null
                    && entryName.endsWith(helpArchiveName.trim()))
                || (i18nArchiveName != null
                    && entryName.endsWith(i18nArchiveName.trim()))) {
                // One entry can match both names; the help and i18n steps are checked
                // independently.
                if (isOkToInstallHelp(helpArchiveName, entryName)) {
                    if (docDirFile.exists()) {
                        File helpFile =
                            FileUtils.createFileFromZipEntry(pluginJarFile,
                                entry, docDirFile);

                        if (helpFile != null && helpFile.exists()) {
                            anArchiveToExpand =
                                new JarFile(helpFile);
                            // An error while expanding the help archive is printed and does not
                            // fail the install.
                            try {
                                FileUtils.decompressInDirectory(docDirFile,
                                    anArchiveToExpand);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    } else {
                        // A missing doc directory fails the whole jar with FileNotFoundException,
                        // so the caller records it as a failed install.
                        throwDirectoryNotFoundException(docDirFile);
                    }
                }

                if (isOkToInstallResources(i18nArchiveName, entryName)) {
                    if (resourcesDirFile.exists()) {
                        File i18nFile =
                            FileUtils.createFileFromZipEntry(pluginJarFile,
                                entry, resourcesDirFile);
                        if (i18nFile != null && i18nFile.exists()) {
                            String absolutePath = i18nFile.getAbsolutePath();
                            // If several entries match the i18n name, the last one extracted
                            // supplies the URL.
                            returnURLPaths[0] =
                                ClasspathUtils
                                    .getURLFromPathElementString(absolutePath);
                        }
                    } else {
                        throwDirectoryNotFoundException(resourcesDirFile);
                    }
                }
            } // if
        } // while entries hasMoreElements

        // copy jar to its final reference path
        File currentFile = new File(pluginJarFile.getName());
        returnURLPaths[1] = FileUtils.copyFile(currentFile, libDirFile).toURL();

        return returnURLPaths;
    } // installPluginToDisk

    /**
     * The message contains only the directory's last name component, not its full path.
     */
    public static void throwDirectoryNotFoundException(
        final File directory) throws FileNotFoundException {

        String dirName = directory.getName();
        String msg =
            CaffeineStrings.formatError(
                CaffeineErrors.DIR_DOESNT_EXIST,
                dirName);
        throw new FileNotFoundException(msg);
    }

    /**
     * True only for a non-empty name that ends the entry path; for example "help.jar" matches the
     * entry "docs/help.jar".
     */
    private boolean isOkToInstallHelp(
        String helpArchiveName, String entryName) {

        return helpArchiveName != null && !helpArchiveName.equals("")
            && entryName.endsWith(helpArchiveName);
    }

    private boolean isOkToInstallResources(
        String i18nArchiveName, String entryName) {

        return i18nArchiveName != null && !i18nArchiveName.equals("")
            && entryName.endsWith(i18nArchiveName);
    }

    /**
     * Registers, for each URL, every extension its meta.cnf declares. Each URL is handled in its
     * own try, so one failure is logged and the rest still proceed. URLs whose jar has no
     * meta.cnf, such as i18n resource archives, give null metadata and are passed over.
     */
    private void registerExtensionsForURLs(
        final URL[] pluginClasspath) throws Exception, ExtensionException {

        for (int i = 0; i < pluginClasspath.length; i++) {
            try {
                // recreate the plugin archive
                URL url = pluginClasspath[i];

                if (url == null) {
                    continue;
                }

                File pluginFile = new File(url.getFile());

                // A classpath entry whose file is gone is removed and init.cnf is rewritten before
                // the error is raised. The catch below logs it, so the other URLs are still
                // processed.
                if (!pluginFile.exists()) {
                    String path = pluginClasspath[i].getPath();
                    removeFromActiveClasspath(ClasspathUtils
                            .getURLFromPathElementString(path));
                    persistActiveClasspath();

                    throw new ExtensionException(
                        createNonExistingPluginErrorMsg(path));
                }

                PluginMetadata pluginMetadata =
                    getDeploymentData(new JarFile(pluginFile));

                if (pluginMetadata != null) {
                    PlugInMeta[] extensionMetadatas =
                        getExtensionMetadatas(pluginMetadata);
                    Extension extension = null;

                    // Register every extension in archive
                    for (int m = 0; m < extensionMetadatas.length; m++) {
                        // createExtension throws for a class that is not an Extension; that
                        // exception is caught below and logged, so the remaining URLs are still
                        // registered.
                        extension = createExtension(extensionMetadatas[m]);
                        getExtensionRegistrar().register(extension);
                    }

                    // keep track if a locale of a plugin component is different
                    // from app's locale
                    if (!extensionLocaleMatchesAppLocale(extension)) {
                        getMismatchPluginLocalesList().add(
                            extension.getDisplayName());
                    }
                }
            } catch (Exception x) {
                CaffeineUtils.logException(x);
            }
        }
    }

    /**
     * @param pluginJarFullPath path of the missing plugin jar
     */
    private String createNonExistingPluginErrorMsg(
        final String pluginJarFullPath) {

        StringBuffer errorMsg = new StringBuffer(pluginJarFullPath);
        errorMsg.append(" does not exist; removing its entry in ");
        errorMsg.append(getPreinstalledPluginsPropertiesFile());

        String aMessage = errorMsg.toString();

        return aMessage;
    }

    /**
     * A null application locale never matches, so in that case every checked extension is recorded
     * as a mismatch.
     */
    private static boolean extensionLocaleMatchesAppLocale(
        final Extension extension) {

        Locale extensionLocale = extension.getResourceLocale();
        Locale applicationResourceLocale =
            ApplicationMediator.getInstance().getApplicationResourceLocale();

        return extensionLocale.equals(applicationResourceLocale);
    }

    //------------Inner Class --------------//
    private final class PluginInstaller extends Thread {
        /**
         * Checked before each pass and cleared by stopLoading.
         */
        private boolean shouldRun = true;

        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // A pass comes first, then the sleep. An interrupt is only logged and the loop goes
            // on, so stopLoading is the only way to end it.
            while (shouldRun) {
                installPlugins();

                try {
                    sleep(getSearchFrequency());
                } catch (InterruptedException x) {
                    CaffeineUtils.logException(x);
                } catch (Throwable x) {
                    x.printStackTrace();
                }
            }
        }

        public synchronized void installPlugins() {
            JarFile pluginJarFile = null;
            File[] newFilesToInstall = listNewInstallDirFiles();
            Vector failedPluginFiles =
                new Vector(newFilesToInstall.length);
            URL[] newURLsforClasspath = EMPTY_URL_ARRAY;

            try {
                // Starts the pass with a fresh mismatch list and failure map, so the reports at
                // the end cover only this pass.
                reset();

                for (int i = 0; i < newFilesToInstall.length; i++) {
                    try {
                        if (newFilesToInstall[i] == null) {
                            // A null entry ends the pass early; the finally block still reports
                            // failures and deletes queued files.
                            return; // we are done -- no files to deploy
                        }

                        pluginJarFile = new JarFile(newFilesToInstall[i]);
                        // Collects the URLs of every jar installed in this pass, so each one's
                        // extensions are registered through the next call.
                        URL[] jarURLs =
                            installPluginToDisk(pluginJarFile);

                        // Each jar goes on the class loader and into init.cnf before any
                        // registration, so its extension classes can be loaded below and it
                        // survives a restart even if a later jar fails.
                        updateActiveClasspath(jarURLs);
                        Vector allURLs =
                            new Vector(Arrays.asList(newURLsforClasspath));
                        allURLs.addAll(Arrays.asList(jarURLs));
                        newURLsforClasspath =
                            (URL[]) allURLs.toArray(EMPTY_URL_ARRAY);
                    } catch (Exception x) {
                        CaffeineUtils.logException(x);

                        if (pluginJarFile != null) {
                            String jarFileName = pluginJarFile.getName();
                            getPluginFailuresMap().put(jarFileName,
                                x.toString());
                        }

                        failedPluginFiles.add(newFilesToInstall[i]);
                    }

                    // we copied to plugins dir, no need to keep jar file
                    finally {
                        // Every processed install jar is queued for deletion, whether it succeeded
                        // or not: successes already have a copy in lib, and failures are copied to
                        // failedInstalls before the deletion runs.
                        if (newFilesToInstall[i] != null
                            && newFilesToInstall[i].exists()) {

                            getFilesToDelete().add(newFilesToInstall[i]);
                        }
                    }
                }

                // always try new URLs first
                registerExtensionsForURLs(newURLsforClasspath);

                // on the first pass, also register the previously installed plugins
                if (!preexistingPluginsRegistered()) {
                    // Registers the active classpath minus this pass's URLs, which are the entries
                    // loaded from init.cnf. For example, startup [a, b] plus a newly installed c
                    // gives [a, b]. The flag makes this happen once per loader.
                    registerExtensionsForURLs(
                        filterInstalledURLs(newURLsforClasspath));
                    setPreexistingExtensionsRegistered(true);
                }
            } // try
            catch (Throwable x) {
                x.printStackTrace();
            } finally {
                // Failures are handled before deleteFiles so that each failed jar is copied to
                // failedInstalls while it is still in the install directory.
                if (failedPluginFiles != null) {
                    processLoadFailures((File[]) failedPluginFiles
                        .toArray(EMPTY_FILE_ARRAY));
                }

                FileUtils.deleteFiles(getFilesToDelete());
                showMismatchLocaleMsg(getMismatchPluginLocalesList());
            }
        } // installPlugins

        /**
         * Removes, by URL.equals, every entry that also appears in the given array.
         */
        private URL[] filterInstalledURLs(final URL[] newURLsforClasspath) {
            List list = new Vector(Arrays.asList(getActiveClasspath()));
            list.removeAll(Arrays.asList(newURLsforClasspath));

            return (URL[]) list.toArray(EMPTY_URL_ARRAY);
        }

        /**
         * Appends, then persists, so init.cnf matches the class loader after each jar.
         */
        private void updateActiveClasspath(
            final URL[] newURLsforClasspath) throws IOException {

            appendToActiveClasspath(newURLsforClasspath);
            persistActiveClasspath();
        }

        public void stopLoading() {
            shouldRun = false;
        }

        private void reset() {
            setMismatchPluginLocalesList(new Vector());
            setPluginJarNamesToFailureReasonsMap(new Hashtable());
        }
    } // PluginInstaller

    private void setPluginJarNamesToFailureReasonsMap(
        final Hashtable pluginJarNamesToFailureReasonsMap) {

        this.pluginJarNamesToFailureReasonsMap = pluginJarNamesToFailureReasonsMap;
    }

    private void setMismatchPluginLocalesList(
        final Vector mismatchPluginLocalesList) {

        this.mismatchPluginLocalesList = mismatchPluginLocalesList;
    }

    protected void setFilesToDelete(final Vector filesToDelete) {
        this.filesToDelete = filesToDelete;
    }

    private void setFailedPluginInstallDirFile(
        final File failedPluginInstallDirFile) {

        this.failedPluginInstallDirFile = failedPluginInstallDirFile;
    }

    private void setPreInstalledPluginsPropertyFile(
        final File preInstalledPluginsPropertyFile) {

        this.preInstalledPluginsPropertyFile =
                    preInstalledPluginsPropertyFile;
    }

    //-----------Accessors --------------//
    private ResourceManager getResourceManager() {
        return resourceManager;
    }

    private Hashtable getPluginFailuresMap() {
        return pluginJarNamesToFailureReasonsMap;
    }

    private Vector getMismatchPluginLocalesList() {
        return mismatchPluginLocalesList;
    }

    /**
     * Created on first access so the filter and the install pass never see null.
     */
    private Vector getFilesToDelete() {
        if (filesToDelete == null) {
            filesToDelete = new Vector();
        }

        return filesToDelete;
    }

    private File getPreInstalledPluginsPropertyFile() {
        return preInstalledPluginsPropertyFile;
    }

    private long getSearchFrequency() {
        return searchFrequency;
    }

    private ClassLoader getPluginClassLoaderParent() {
        return pluginClassLoaderParent;
    }

    private void setPluginClassLoaderParent(ClassLoader pluginClassLoaderParent) {
        this.pluginClassLoaderParent = pluginClassLoaderParent;
    }

    private boolean preexistingPluginsRegistered() {
        return preexistingPluginsRegistered;
    }

    private void setPreexistingExtensionsRegistered(
        final boolean registered) {

        this.preexistingPluginsRegistered = registered;
    }
}

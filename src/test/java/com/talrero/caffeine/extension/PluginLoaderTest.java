/*
 * Builds plug-in jars in a fresh directory under the working directory, lets the loader install
 * them, and then checks the files it moved, the startup classpath it wrote and the instances the
 * extension registrar holds. Each jar carries the compiled class of an extension taken from the
 * test classpath. It may also carry an XML-encoded meta.cnf that names that class. The display
 * check runs once before any test. Each test starts the singleton loader and stops it in a finally
 * block.
 */
package com.talrero.caffeine.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.api.extension.AbstractExtension;
import com.talrero.caffeine.api.extension.ResourceManager;
import com.talrero.caffeine.api.extension.ResourceSet;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.XMLCoderWrapper;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Installing plug-in jars dropped in plugins/install. The loader reaches the application's
 * resources, which measure the screen, so it runs only where there is a display.
 */
public class PluginLoaderTest {

    /**
     * Setting java.awt.headless to false when DISPLAY is set lets an X display be used. Without a
     * display, the assumption skips every test instead of failing them.
     */
    @BeforeClass
    public static void needsDisplay() {
        if (System.getenv("DISPLAY") != null) {
            System.setProperty("java.awt.headless", "false");
        }
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    }

    /** Extensions of their own for the jars dropped together, so the registrar tells them apart. */
    public static class OtherExtension extends AbstractExtension {
        public void updateState(Map stateData) {
        }

        /**
         * Returns null, so the extension has no resource sets of its own.
         */
        public ResourceSet[] getResources() {
            return null;
        }

        public Locale getResourceLocale() {
            return ApplicationMediator.getApplicationResourceLocale();
        }

        public String getDisplayName() {
            return "Other";
        }
    }

    /**
     * A separate class name lets it go in a jar of its own. The test still expects its instance to
     * be counted under OtherExtension's name.
     */
    public static class AnotherExtension extends OtherExtension {
    }

    private static void writeJar(File jar, boolean withMetaData) throws Exception {
        // Passes a non-null archive name, so the help and i18n keys are both written.
        writeJar(jar, withMetaData, SamplePluginExtension.class, "");
    }

    /** A null archiveName leaves the optional help and i18n archive names out of meta.cnf. */
    private static void writeJar(File jar, boolean withMetaData, Class extension, String archiveName) throws Exception {
        // When metadata is asked for, meta.cnf is written first, then the class file.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        if (withMetaData) {
            // The nesting is: metaData holds the deployment record, the record holds the
            // deployment, and the deployment holds a plugIns array with a single entry naming the
            // extension class.
            IData plugIn = IDataFactory.create();
            ValuesEmulator.put(plugIn, PluginMetadataKeys.CLASSNAME, extension.getName());
            IData deployment = IDataFactory.create();
            if (archiveName != null) {
                ValuesEmulator.put(deployment, PluginMetadataKeys.HELP_JARNAME, archiveName);
                ValuesEmulator.put(deployment, PluginMetadataKeys.DEFAULT_I18N_JARNAME, archiveName);
            }
            ValuesEmulator.put(deployment, "plugIns", new IData[] { plugIn });
            IData record = IDataFactory.create();
            ValuesEmulator.put(record, PluginMetadataKeys.PLUGIN_DEPLOYMENT, deployment);
            IData metaData = IDataFactory.create();
            ValuesEmulator.put(metaData, PluginMetadataKeys.PLUGIN_DEPLOYMENT_REC, record);
            out.putNextEntry(new JarEntry(PluginMetadataKeys.META_CNF_FILE_NAME));
            new XMLCoderWrapper().encode(out, metaData);
            out.closeEntry();
        }
        // The class file path comes from the binary name. For example, the nested OtherExtension
        // has the name ...PluginLoaderTest$OtherExtension, so its entry is
        // .../PluginLoaderTest$OtherExtension.class.
        String classFile = extension.getName().replace('.', '/') + ".class";
        out.putNextEntry(new JarEntry(classFile));
        InputStream in = PluginLoaderTest.class.getClassLoader().getResourceAsStream(classFile);
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns no more bytes.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.closeEntry();
        out.close();
    }

    @Test
    public void aJarWithMetaDataIsInstalledAndItsExtensionRegistered() throws Exception {
        // The nanoTime suffix gives each run its own root, so files from earlier runs can't affect
        // the assertions.
        File root = new File("plugins-" + System.nanoTime());
        File install = new File(root, PluginLoader.INSTALL_DIR_NAME);
        install.mkdirs();
        writeJar(new File(install, "sample.jar"), true);
        // broken.jar has only the class file and no meta.cnf.
        writeJar(new File(install, "broken.jar"), false);

        PluginLoader loader = PluginLoader.getInstance(getClass().getClassLoader());
        // The assertions that follow read the loader's results as soon as this call returns.
        loader.startPluginLoading(ExtensionRegistrar.getInstance(), ResourceManager.getInstance(), root, 60000L);
        try {
            Object[] registered = ExtensionRegistrar.getInstance()
                    .getInstancesOf(SamplePluginExtension.class.getName()).toArray(new Object[0]);
            assertEquals(1, registered.length);
            SamplePluginExtension extension = (SamplePluginExtension) registered[0];
            // getMeta holds the class name that was written into meta.cnf.
            assertEquals(SamplePluginExtension.class.getName(), extension.getMeta().get(PluginMetadataKeys.CLASSNAME));

            // An installed jar moves from the install directory to <jar base name>/lib/<jar name>
            // under the root.
            assertTrue(new File(root, "sample/lib/sample.jar").exists());
            assertFalse(new File(install, "sample.jar").exists());
            Properties startup = new Properties();
            FileInputStream in = new FileInputStream(new File(root, PluginLoader.INIT_FILE_NAME));
            startup.load(in);
            in.close();
            // The startup classpath is read from the init file the loader wrote, and it must end
            // with the installed jar's path.
            assertTrue(startup.getProperty(PluginLoader.STARTUP_CLASSPATH).endsWith("sample/lib/sample.jar"));

            // A jar without meta.cnf is moved aside with the reason it failed.
            File failed = new File(root, PluginLoader.FAILED_INSTALLS_DIR_NAME);
            assertTrue(new File(failed, "broken.jar").exists());
            assertTrue(new File(failed, "failures.txt").exists());
            assertFalse(new File(install, "broken.jar").exists());
        } finally {
            // Stopping in finally keeps the shared loader from running on after a failed
            // assertion.
            loader.stopPluginLoading();
        }
    }

    @Test
    public void jarsWithoutHelpOrI18nArchivesDroppedTogetherAreAllRegistered() throws Exception {
        File root = new File("plugins-" + System.nanoTime());
        File install = new File(root, PluginLoader.INSTALL_DIR_NAME);
        install.mkdirs();
        writeJar(new File(install, "other.jar"), true, OtherExtension.class, null);
        // Both jars go in before loading starts, and neither names help or i18n archives.
        writeJar(new File(install, "another.jar"), true, AnotherExtension.class, null);

        PluginLoader loader = PluginLoader.getInstance(getClass().getClassLoader());
        loader.startPluginLoading(ExtensionRegistrar.getInstance(), ResourceManager.getInstance(), root, 60000L);
        try {
            assertTrue(new File(root, "other/lib/other.jar").exists());
            assertTrue(new File(root, "another/lib/another.jar").exists());
            Object[] registered = ExtensionRegistrar.getInstance()
                    .getInstancesOf(OtherExtension.class.getName()).toArray(new Object[0]);
            // Both extensions are registered: the OtherExtension instance and its subclass.
            assertEquals(2, registered.length);
        } finally {
            loader.stopPluginLoading();
        }
    }
}

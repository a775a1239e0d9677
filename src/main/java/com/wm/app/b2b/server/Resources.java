package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Where things are in a server home directory: config/, logs/, lib/, packages/ with each
 * package's own config/, code/ (classes, source, jars, libs), ns/, pub/ and resources/; the
 * package replication folders under replicate/; the pipeline, datastore and user FTP folders.
 * Made with create true, the top-level folders the server writes to are made when missing.
 */
public class Resources
{
    /** The server's home directory. */
    File rootDir;
    private final boolean create;

    public Resources(String rootDir, boolean create)
    {
        this(new File(rootDir), create);
    }

    public Resources(File rootDir, boolean create)
    {
        this.rootDir = rootDir.getAbsoluteFile();
        this.create = create;
        // With create, the folders the server writes to at once are made now; the others are made
        // when first asked for.
        if (create) {
            getConfigDir();
            getLogDir();
            getPackagesDir();
        }
    }

    /** The same home directory as another. */
    public Resources(Resources other)
    {
        // With create true, this makes the top-level folders again where they are missing.
        this(other.rootDir, other.create);
    }

    private File dir(File f)
    {
        // Without create, the folder is returned whether or not it exists.
        if (create && !f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    public File getRootDir()
    {
        return rootDir;
    }

    public File getConfigDir()
    {
        return dir(new File(rootDir, "config"));
    }

    public File getConfigFile(String name)
    {
        return new File(getConfigDir(), name);
    }

    public File getJdbcFunctionDir()
    {
        // This and the lib and package folders are never made here; callers get the path only.
        return new File(new File(getConfigDir(), "jdbc"), "function");
    }

    public File getLogDir()
    {
        return dir(new File(rootDir, "logs"));
    }

    /** The folder of the services' own logs. */
    public File getLogServiceDir()
    {
        return dir(new File(getLogDir(), "service"));
    }

    public File getLibDir()
    {
        return new File(rootDir, "lib");
    }

    public File getLibFile(String name)
    {
        return new File(getLibDir(), name);
    }

    public File getDatastoreDir()
    {
        return dir(new File(rootDir, "DocumentStore"));
    }

    public File getPipelineDir()
    {
        return dir(new File(rootDir, "pipeline"));
    }

    /** The root of the users' FTP folders: watt.server.userFtpRootDir, relative to the home. */
    public File getUserFtpRootDir()
    {
        // The first argument is the default: with no setting the folder is <home>/userFtpRoot; an
        // absolute setting is used as it is.
        File f = new File(Config.getProperty("userFtpRoot", "watt.server.userFtpRootDir"));
        return dir(f.isAbsolute() ? f : new File(rootDir, f.getPath()));
    }

    public File getReplicateDir()
    {
        return dir(new File(rootDir, "replicate"));
    }

    public File getReplicateInDir()
    {
        return dir(new File(getReplicateDir(), "inbound"));
    }

    public File getReplicateOutDir()
    {
        return dir(new File(getReplicateDir(), "outbound"));
    }

    public File getReplicateSaveDir()
    {
        return dir(new File(getReplicateDir(), "salvage"));
    }

    public File getReplicateArchiveDir()
    {
        return dir(new File(getReplicateDir(), "archive"));
    }

    public File getReplicateDeployerDir()
    {
        return dir(new File(getReplicateDir(), "deployer"));
    }

    // ------------------------------------------------------------------ packages

    /** packages/, or, offline with IS.useRootDir set, the home directory itself (as PackageManager). */
    public File getPackagesDir()
    {
        // This case returns the home itself and never makes a packages folder.
        if (PackageManager.isOffline() && Boolean.getBoolean("IS.useRootDir"))
            return rootDir;
        return dir(new File(rootDir, "packages"));
    }

    /** The names of the packages: the folders in packages/, sorted. */
    public String[] getPackageList()
    {
        File[] dirs = getPackagesDir().listFiles(new FileFilter() {
            public boolean accept(File f)
            {
                // Plain files and folders whose names start with "." are not packages.
                return f.isDirectory() && !f.getName().startsWith(".");
            }
        });
        // listFiles gives null when packages/ is missing or cannot be read; the answer is then an
        // empty list.
        if (dirs == null) {
            return new String[0];
        }
        String[] names = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            names[i] = dirs[i].getName();
        }
        // Sorting gives a fixed order whatever order the file system lists them in.
        Arrays.sort(names);
        return names;
    }

    public File getPackageDir(String pkg)
    {
        return new File(getPackagesDir(), pkg);
    }

    public File getPackageManifest(String pkg)
    {
        return new File(getPackageDir(pkg), "manifest.v3");
    }

    public File getPackageConfigDir(String pkg)
    {
        return new File(getPackageDir(pkg), "config");
    }

    public File getPackageNSDir(String pkg)
    {
        return new File(getPackageDir(pkg), "ns");
    }

    public File getPackagePubDir(String pkg)
    {
        return new File(getPackageDir(pkg), "pub");
    }

    public File getPackageResourceDir(String pkg)
    {
        return new File(getPackageDir(pkg), "resources");
    }

    public File getPackageCodeDir(String pkg)
    {
        return new File(getPackageDir(pkg), "code");
    }

    public File getPackageClassDir(String pkg)
    {
        return new File(getPackageCodeDir(pkg), "classes");
    }

    public File getPackageSourceDir(String pkg)
    {
        return new File(getPackageCodeDir(pkg), "source");
    }

    public File getPackageJarsDir(String pkg)
    {
        return new File(getPackageCodeDir(pkg), "jars");
    }

    public File getPackageLibsDir(String pkg)
    {
        return new File(getPackageCodeDir(pkg), "libs");
    }

    /** Where packages of older releases kept their resources: code/classes/resources. */
    public File getDeprecatedPackageResourceDir(String pkg)
    {
        return new File(getPackageClassDir(pkg), "resources");
    }

    /** The folder of a namespace node: ns/a/b/c for "a.b:c". */
    public File getNSNodeDir(String pkg, NSName name)
    {
        return name.getNodeDir(getPackageNSDir(pkg));
    }

    public File getNSNodeJavaSource(String pkg, NSName name)
    {
        return getNSNodeJavaSource(pkg, name, true);
    }

    /**
     * The Java source of an interface's services: code/source/a/b.java for "a.b"; with
     * makeDirs, its folder is made when missing.
     */
    public File getNSNodeJavaSource(String pkg, NSName name, boolean makeDirs)
    {
        return javaFile(getPackageSourceDir(pkg), name, ".java", makeDirs);
    }

    public File getNSNodeJavaClass(String pkg, NSName name, boolean makeDirs)
    {
        return javaFile(getPackageClassDir(pkg), name, ".class", makeDirs);
    }

    /**
     * The C sources of a C service "a.b:svc": the files svc.* in code/source/a/b (null when that
     * folder is missing); with makeDirs, the folder is made.
     */
    public File[] getNSNodeCSource(String pkg, NSName name, boolean makeDirs)
    {
        File dir = new File(getPackageSourceDir(pkg),
            name.getInterfaceNSName().getFullName().replace('.', File.separatorChar));
        if (makeDirs && !dir.exists()) {
            dir.mkdirs();
        }
        // The dot in the prefix keeps "svc" from matching "svc2.c".
        final String prefix = name.getNodeName().toString() + ".";
        // listFiles gives null when the folder is missing, which only happens without makeDirs.
        return dir.listFiles(new java.io.FilenameFilter() {
            public boolean accept(File d, String n) {
                return n.startsWith(prefix);
            }
        });
    }

    private static File javaFile(File root, NSName name, String ext, boolean makeDirs)
    {
        // For interface "a.b" and ".java" this gives <root>/a/b.java.
        String path = name.getInterfaceName().toString().replace(NSName.IFC_SEPARATOR, File.separatorChar);
        File f = new File(root, path + ext);
        if (makeDirs && f.getParentFile() != null && !f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        return f;
    }

    public String toString()
    {
        return rootDir.getPath();
    }
}

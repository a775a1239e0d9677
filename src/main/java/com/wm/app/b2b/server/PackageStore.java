package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Where a package keeps its files: its folder, with ns/ for the node definitions (each node in
 * the folder its name gives, with node.ndf, or node.idf for a folder), pub/ for its documents,
 * templates/ for its output templates and code/ for its Java sources and classes. The kinds of
 * store (on the file system, in the repository) keep the node definitions their own way.
 */
public abstract class PackageStore
{
    public static final String NS_DIR = "ns";
    public static final String PUB_DIR = "pub";
    public static final String TEMPLATES_DIR = "templates";

    /**
     * Set by the constructor of each kind of store. The getters give null for any field it leaves
     * unset.
     */
    protected String gName;
    protected File rootDir;
    protected File pkgDir;
    protected File nsDir;
    protected File codeDir;
    protected File classDir;
    protected File srcDir;
    protected File cfgDir;

    protected PackageStore()
    {
    }

    public abstract String getName();

    /** Lets go what the store holds open. */
    public abstract void shutdown();

    /** The node's definition, or null when the package has none. */
    public abstract IData getDescription(NSName name);

    public abstract void updateDescription(NSName name, IData definition);

    public abstract void deleteDescription(NSName name);

    public abstract boolean descriptionExists(NSName name);

    /** Whether the package has the node's folder. */
    public abstract boolean descriptionPathExists(NSName name);

    /** Writes data as the file fname of the node. */
    public abstract void addToNode(NSName name, String fname, IData data) throws IOException;

    public abstract void deleteFromNode(NSName name, String fname);

    public abstract IData getFromNode(NSName name, String fname);

    /** The folder of the node: ns/a/b/c for "a.b:c", ns/a/b for the folder "a.b". */
    public abstract File getNodePath(NSName name);

    /** Removes the node's Java source and class files. */
    public abstract void cleanupFiles(NSName name);

    public File getPackageDir()
    {
        return pkgDir;
    }

    public File getNSDir()
    {
        return nsDir;
    }

    public File getCodeDir()
    {
        return codeDir;
    }

    public File getClassDir()
    {
        return classDir;
    }

    public File getSourceDir()
    {
        return srcDir;
    }

    public File getPubDir()
    {
        // Made from pkgDir on each call; the folder need not exist.
        return new File(pkgDir, PUB_DIR);
    }

    public File getTemplateDir()
    {
        return new File(pkgDir, TEMPLATES_DIR);
    }

    /** The templates for the locale, templates/<locale>, when there are any; else templates. */
    public File getTemplateDir(Locale locale)
    {
        if (locale == null)
            return getTemplateDir();
        // Locale.toString gives for example "en_US". Only that exact folder is tried, with no step
        // back to "en".
        File f = new File(getTemplateDir(), locale.toString());
        return f.isDirectory() ? f : getTemplateDir();
    }

    /** Whether the node's definition may be written. */
    public boolean canWrite(NSName name)
    {
        File dir = getNodePath(name);
        File f = new File(dir, name.isInterface() ? Package.IDF_FILE : Package.NDF_FILE);
        // A definition not yet written counts as writable, so a new node can be created.
        return f.exists() ? f.canWrite() : true;
    }
}

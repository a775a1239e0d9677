package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Where a package keeps its files: its folder, with ns/ for the node definitions (each node in
 * the folder its name gives, with node.ndf, or node.idf for a folder), pub/ for its documents and
 * templates/ for its output templates.
 */
public class PackageStore
{
    public static final String NS_DIR = "ns";
    public static final String PUB_DIR = "pub";
    public static final String TEMPLATES_DIR = "templates";

    static final Coder coder = new XMLCoder(true);

    protected File pkgDir;
    File nsDir;
    protected File pubDir;
    protected File templateDir;

    public PackageStore(File pkgDir)
    {
        this.pkgDir = pkgDir;
        nsDir = new File(pkgDir, NS_DIR);
        pubDir = new File(pkgDir, PUB_DIR);
        templateDir = new File(pkgDir, TEMPLATES_DIR);
    }

    public File getPackageDir()
    {
        return pkgDir;
    }

    public File getNSDir()
    {
        return nsDir;
    }

    public File getPubDir()
    {
        return pubDir;
    }

    public File getTemplateDir()
    {
        return templateDir;
    }

    /** The templates for the locale, templates/<locale>, when there are any; else templates. */
    public File getTemplateDir(Locale locale)
    {
        if (locale == null)
            return templateDir;
        File f = new File(templateDir, locale.toString());
        return f.isDirectory() ? f : templateDir;
    }

    /** The folder of the node: ns/a/b/c for "a.b:c", ns/a/b for the folder "a.b". */
    public File getNodePath(NSName name)
    {
        return name.getNodeDir(nsDir);
    }

    private File descriptionFile(NSName name)
    {
        return new File(getNodePath(name), name.isInterface() ? Package.IDF_FILE : Package.NDF_FILE);
    }

    /** The node's definition, or null when the package has none. */
    public Values getDescription(NSName name)
    {
        File f = descriptionFile(name);
        if (!f.exists())
            return null;
        try
        {
            return coder.readFromFile(f);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public void updateDescription(NSName name, IData definition)
    {
        try
        {
            addToNode(name, descriptionFile(name).getName(), Values.use(definition));
        }
        catch (IOException e)
        {
            Server.logError(e);
        }
    }

    public void deleteDescription(NSName name)
    {
        File f = descriptionFile(name);
        if (f.exists())
            f.delete();
        File dir = getNodePath(name);
        String[] rest = dir.list();
        if (!name.isInterface() && rest != null && rest.length == 0)
            dir.delete();
    }

    public boolean descriptionExists(NSName name)
    {
        return descriptionFile(name).exists();
    }

    /** Whether the package has the node's folder. */
    public boolean descriptionPathExists(NSName name)
    {
        return getNodePath(name).isDirectory();
    }

    public boolean canWrite(NSName name)
    {
        File f = descriptionFile(name);
        return f.exists() ? f.canWrite() : true;
    }

    /** Writes data as the file fname in the node's folder, making the folder when missing. */
    public void addToNode(NSName name, String fname, Values data) throws IOException
    {
        File dir = getNodePath(name);
        if (!dir.exists())
            dir.mkdirs();
        coder.writeToFile(new File(dir, fname), data);
    }
}

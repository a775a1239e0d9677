/*
 * Implements PackageStore on the file system. The constructor takes every folder from Resources,
 * and each node's files are read and written with one shared XML coder. A node's folder is the
 * interface path from PackageManager.getNSPath, with one more level named after the node for a
 * non-interface name. A read that fails is logged and gives null, so callers cannot tell a broken
 * file from a missing one.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * The store of a package in the server's packages folder: node definitions and the files of
 * nodes are IData XML files in the nodes' folders.
 */
public class PackageFS extends PackageStore
{
    /**
     * Shared by every PackageFS, for both reading and writing.
     */
    static final Coder coder = new XMLCoder(true);

    public PackageFS(String name)
    {
        // Takes its folders from the running server's Resources.
        this(name, Server.getResources());
    }

    public PackageFS(String name, Resources res)
    {
        gName = name;
        rootDir = res.getRootDir();
        pkgDir = res.getPackageDir(name);
        nsDir = res.getPackageNSDir(name);
        codeDir = res.getPackageCodeDir(name);
        classDir = res.getPackageClassDir(name);
        srcDir = res.getPackageSourceDir(name);
        cfgDir = res.getConfigDir();
    }

    public String getName()
    {
        return gName;
    }

    public void shutdown()
    {
    }

    public File getNodePath(NSName name)
    {
        File f = PackageManager.getNSPath(getNSDir(), name);
        if (f == null)
            return null;
        // A folder name ("a.b") uses the folder path itself, and a node name ("a.b:c") a subfolder
        // c of it.
        return name.isInterface() ? f : new File(f, name.getNodeName().toString());
    }

    private File descriptionFile(NSName name)
    {
        File dir = getNodePath(name);
        // A folder's definition is IDF_FILE and a node's is NDF_FILE, both kept in the path from
        // getNodePath.
        return dir == null ? null : new File(dir, name.isInterface() ? Package.IDF_FILE : Package.NDF_FILE);
    }

    public IData getDescription(NSName name)
    {
        File f = descriptionFile(name);
        if (f == null || !f.exists())
            return null;
        try
        {
            return coder.readFromFile(f);
        }
        catch (Exception e)
        {
            Server.logError(e);
            return null;
        }
    }

    public void updateDescription(NSName name, IData definition)
    {
        try
        {
            addToNode(name, descriptionFile(name).getName(), definition);
        }
        catch (IOException e)
        {
            Server.logError(e);
        }
    }

    public void deleteDescription(NSName name)
    {
        File f = descriptionFile(name);
        if (f == null)
            return;
        if (f.exists())
            f.delete();
        File dir = f.getParentFile();
        String[] rest = dir.list();
        // After its definition is deleted, an empty node folder is removed too. Interface folders
        // are kept because they hold other nodes.
        if (!name.isInterface() && rest != null && rest.length == 0)
            dir.delete();
    }

    public boolean descriptionExists(NSName name)
    {
        File f = descriptionFile(name);
        return f != null && f.exists();
    }

    public boolean descriptionPathExists(NSName name)
    {
        File dir = getNodePath(name);
        return dir != null && dir.isDirectory();
    }

    public void addToNode(NSName name, String fname, IData data) throws IOException
    {
        File dir = getNodePath(name);
        // Makes the whole folder path so the first write of a new node works.
        if (!dir.exists())
            dir.mkdirs();
        // Values.use gives the IData in the Values form the coder writes.
        coder.writeToFile(new File(dir, fname), Values.use(data));
    }

    public void deleteFromNode(NSName name, String fname)
    {
        File f = new File(getNodePath(name), fname);
        if (f.exists())
            f.delete();
    }

    public IData getFromNode(NSName name, String fname)
    {
        File f = new File(getNodePath(name), fname);
        if (!f.exists())
            return null;
        try
        {
            return coder.readFromFile(f);
        }
        catch (Exception e)
        {
            Server.logError(e);
            return null;
        }
    }

    /** Removes the Java source and class files of the node (of its folder's class). */
    public void cleanupFiles(NSName name)
    {
        // The interface name's dots become path separators, so "a.b:c" removes srcDir/a/b/c plus
        // JAVA_SUFFIX and classDir/a/b/c plus CLASS_SUFFIX. A missing file is simply not deleted.
        String ifc = name.getInterfaceName().toString().replace('.', File.separatorChar);
        String node = name.getNodeName().toString();
        new File(new File(srcDir, ifc), node + Package.JAVA_SUFFIX).delete();
        new File(new File(classDir, ifc), node + Package.CLASS_SUFFIX).delete();
    }
}

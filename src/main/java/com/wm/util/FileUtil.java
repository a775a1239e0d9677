package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Folder helpers: listing a tree, zipping it, copying and deleting it.
 */
public class FileUtil
{
    /** Whether the file system tells "A" from "a" in file names. */
    public static final boolean isFileSystemCaseSensitive = !new File("a").equals(new File("A"));

    public FileUtil()
    {
    }

    /**
     * The entries of every folder of the tree, keyed by the folder's path below dir with '/'
     * separators ("" for dir itself).
     */
    public Hashtable<String, File[]> getDirectoryContents(File dir)
    {
        // No filter and recursion on, so every file and folder of the tree is listed.
        return getDirectoryContents(null, null, null, dir, true);
    }

    /**
     * Adds to contents (a new table when null) the entries of dir that pass the filter (all when
     * null), keyed by path (the path of dir itself, "" when null), and those of its sub-folders
     * too when recurse is set. Returns the table, or null when dir is not a folder.
     */
    public Hashtable<String, File[]> getDirectoryContents(String path, Hashtable<String, File[]> contents,
                                                          FilenameFilter filter, File dir, boolean recurse)
    {
        // listFiles gives null when dir is no folder or cannot be read; contents then comes back
        // as given, null if it was null.
        File[] files = filter == null ? dir.listFiles() : dir.listFiles(filter);
        if (files == null) {
            return contents;
        }
        if (contents == null) {
            contents = new Hashtable<String, File[]>();
        }
        if (path == null) {
            path = "";
        }
        // A later call with the same path replaces the earlier entry.
        contents.put(path, files);
        if (recurse) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Keys use '/' whatever the platform separator: folder b inside a is "a/b".
                    String sub = path.length() == 0 ? files[i].getName() : path + "/" + files[i].getName();
                    // The filter applies to folders too: a rejected folder is neither listed nor
                    // descended into.
                    getDirectoryContents(sub, contents, filter, files[i], true);
                }
            }
        }
        return contents;
    }

    /**
     * Zips the tree below dir (what passes the filter, all when null), with entry names below
     * dir, each after prefix when one is given, into the file.
     */
    public void createZip(File dir, FilenameFilter filter, String prefix, File zipFile) throws IOException
    {
        FileOutputStream out = new FileOutputStream(zipFile);
        try {
            zip(dir, filter, prefix, out);
        } finally {
            out.close();
        }
    }

    /** As createZip, into out (a new buffer when null), which is returned. */
    public ByteArrayOutputStream createZipStream(File dir, FilenameFilter filter, String prefix,
                                                 ByteArrayOutputStream out) throws IOException
    {
        if (out == null) {
            out = new ByteArrayOutputStream();
        }
        zip(dir, filter, prefix, out);
        return out;
    }

    private void zip(File dir, FilenameFilter filter, String prefix, OutputStream out) throws IOException
    {
        // finish completes the zip without closing out, so a caller's buffer stays usable;
        // createZip closes its file itself.
        ZipOutputStream zout = new ZipOutputStream(out);
        addToZip(zout, dir, filter, prefix == null ? "" : prefix);
        zout.finish();
        zout.flush();
    }

    private void addToZip(ZipOutputStream zout, File dir, FilenameFilter filter, String path) throws IOException
    {
        File[] files = filter == null ? dir.listFiles() : dir.listFiles(filter);
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // path is used as given, so prefix "x" gives entry "xname", not "x/name"; below that
            // each level adds "/".
            String name = path + files[i].getName();
            if (files[i].isDirectory()) {
                // Folders get their own entry ending in '/', so empty folders are kept.
                zout.putNextEntry(new ZipEntry(name + "/"));
                zout.closeEntry();
                addToZip(zout, files[i], filter, name + "/");
            } else {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(files[i].lastModified());
                zout.putNextEntry(entry);
                // Each file is read whole into memory before it is written.
                zout.write(Files.readFully(files[i]));
                zout.closeEntry();
            }
        }
    }

    /** Copies a file, or a folder with everything below it, to dest. */
    public static void copyTo(File src, File dest) throws IOException
    {
        Files.copy(src, dest, true);
    }

    /** Deletes the folder with everything below it. */
    public static void rmDir(File dir) throws IOException
    {
        // A missing folder is no error; a partial delete throws, with what was removed already
        // gone.
        if (dir.exists() && !Files.rmrf(dir)) {
            throw new IOException("Cannot delete " + dir);
        }
    }
}

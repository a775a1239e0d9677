package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: reading and writing whole files, copying files and folders, backups, deleting
 * trees, and unpacking zip streams.
 */
public class Files
{
    protected Files()
    {
    }

    public static byte[] readFully(File file) throws IOException
    {
        FileInputStream in = new FileInputStream(file);
        try {
            return Streams.readFully(in);
        } finally {
            in.close();
        }
    }

    /** Writes the bytes as the whole file, making its folder if needed. */
    public static void write(File file, byte[] data) throws IOException
    {
        // Taken absolute so a bare name like "x.txt" still has a parent folder.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Copies a file, or a folder with everything below it. */
    public static void copy(File src, File dest) throws IOException
    {
        copy(src, dest, true);
    }

    /**
     * Copies a file; or a folder's files, and its sub-folders too when includeSubdirs is set.
     */
    public static void copy(File src, File dest, boolean includeSubdirs) throws IOException
    {
        if (src.isDirectory()) {
            // An existing dest folder is merged into: files of the same name are overwritten,
            // others kept.
            if (!dest.exists() && !dest.mkdirs()) {
                throw new IOException("Cannot create " + dest);
            }
            File[] files = src.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                // Without includeSubdirs only the top folder's own files are copied.
                if (files[i].isDirectory() && !includeSubdirs) {
                    continue;
                }
                copy(files[i], new File(dest, files[i].getName()), includeSubdirs);
            }
        } else {
            FileInputStream in = new FileInputStream(src);
            try {
                // The source is opened first, so a missing source throws before any folder is
                // made.
                File parent = dest.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(dest);
                Streams.pipe(in, out, 8192, -1, true);
            } finally {
                in.close();
            }
            // Set after the copy, since writing dest changes its modification time.
            dest.setLastModified(src.lastModified());
        }
    }

    /**
     * Keeps a copy of an existing file under the first free name of file.bak, file.bak1, ...
     * and returns that name; a file that does not exist is returned as it is.
     */
    public static File backup(File file) throws IOException
    {
        if (!file.exists()) {
            return file;
        }
        // e.g. with file.bak taken and file.bak1 free, the copy goes to file.bak1.
        File bak = new File(file.getPath() + ".bak");
        for (int i = 1; bak.exists(); i++) {
            bak = new File(file.getPath() + ".bak" + i);
        }
        copy(file, bak);
        return bak;
    }

    /** Deletes the file, or the folder with everything below it. */
    public static boolean rmrf(File file)
    {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // A child that cannot be deleted is passed over; the folder's own delete then
                    // fails and false is returned.
                    rmrf(files[i]);
                }
            }
        }
        return file.delete();
    }

    /** Unpacks the zip stream into the folder. */
    public static void unzip(InputStream in, File dir) throws IOException
    {
        // Neither zin nor in is closed here.
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            File target = new File(dir, entry.getName());
            String root = dir.getCanonicalPath();
            String path = target.getCanonicalPath();
            // The separator is added so a sibling such as "/data/out2" does not count as inside
            // "/data/out". An entry resolving outside dir stops the unzip; entries written before
            // it stay.
            if (!path.equals(root) && !path.startsWith(root.endsWith(File.separator) ? root : root + File.separator)) {
                throw new IOException("Zip entry outside target folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(target);
                try {
                    // zin must stay open for the following entries, so only out is closed here.
                    Streams.pipe(zin, out, 8192, -1, false);
                } finally {
                    out.close();
                }
            }
            zin.closeEntry();
        }
    }
}

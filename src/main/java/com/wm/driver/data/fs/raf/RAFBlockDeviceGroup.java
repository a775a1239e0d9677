/*
 * Maps a device group's extent operations onto plain files, where each extent is the file
 * deviceName/extentName. locateExtents scans that directory, deleting zero-length files and
 * keeping those that isExtent accepts. openExtent and createExtent choose the device class in the
 * same order: RandomAccessBlockDev when the system property fsnobuf is set, BufferedNativeBlockDev
 * when its system library is present, and BufferedRandomAccessBlockDev otherwise. removeExtent and
 * renameExtent act only on files that exist. main builds a group from a properties file as a basic
 * test.
 */
package com.wm.driver.data.fs.raf;

import com.wm.driver.data.fs.BlockDeviceGroup;
import com.wm.driver.data.fs.BufferedNativeBlockDev;
import com.wm.driver.data.fs.CompositeBlockDevice;
import com.wm.driver.data.fs.FSData;
import com.wm.io.IBlockDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * RAFBlockDeviceGroup extends BlockDeviceGroup,
 * contains methods to manipulate extents using
 * RandomAccess File access
 * 
 * @see BlockDeviceGroup
 * @see RandomAccessBlockDev
 * @see java.io.RandomAccessFile
 *
 */

// Class gets dynamically called by name.  All methods in the abstract class
// must be implemented.

public class RAFBlockDeviceGroup extends BlockDeviceGroup {

    public RAFBlockDeviceGroup(FSData fs, String devGroup, String baseName,
			boolean readonly, Properties prop) throws IOException {
        super(fs, devGroup, baseName, readonly, prop);
    }

    public String[] locateExtents(String deviceName, String  baseName,
				Properties prop) {
        Vector matchingFiles = new Vector(); 
        File dev = new File(deviceName);
        // A deviceName that is not a directory yields an empty array, not null.
        if (dev.isDirectory()) {
            String[] allFiles = dev.list();
            for (int i=0; i<allFiles.length; i++) {
                File f = new File(dev, allFiles[i]);
                if (f.isFile()) {
                    // empty files are removed rather than reported as extents
                    if (f.length() == 0) {
                        f.delete();
                    } else if (isExtent(allFiles[i])) {
                        matchingFiles.add(allFiles[i]);
                    }
                }
            }
        }
        return (String[])
	    matchingFiles.toArray(new String[0]);
    }

    public IBlockDevice openExtent(String deviceName, String extentName,
			String mode, long off, long len, Properties prop) throws IOException {
	String name = deviceName + File.separator + extentName; 
        IBlockDevice dev;

	// Only the presence of fsnobuf is tested, so any value, even an empty one, selects the
	// unbuffered device.
	if (System.getProperty("fsnobuf") != null) {
	    dev = new RandomAccessBlockDev(name, mode, off, len);
	} else if(BufferedNativeBlockDev.hasSysLib()) {
	    dev = new BufferedNativeBlockDev(name, mode, off, len);
	} else {
	    dev = new BufferedRandomAccessBlockDev(name, mode, off, len);
	}

	return dev;
    }

    public IBlockDevice createExtent(String devName, String extentName,
			long length, Properties prop) throws IOException {
	String name = devName + File.separator + extentName; 
        IBlockDevice dev;

	// If this is a path.. create the directories in the path
	char[] fs = { File.separatorChar };
	// With devName "db" and extentName "a/b", name is "db/a/b", idx points at the last separator,
	// and the missing directory "db/a" is created before the file is opened.
	int idx = name.lastIndexOf(new String(fs));

	if (idx > 0) {
	    String dir = name.substring(0, idx);	    
	    File d = new File(dir);
	    if (!d.exists()) {
		d.mkdirs();
	    }
	    d = null;
	}

	if (System.getProperty("fsnobuf") != null) {
	    // New extents always open read-write from offset 0. RandomAccessBlockDev extends the file
	    // to length only when the file is empty; otherwise its length comes from the existing
	    // file.
	    dev = new RandomAccessBlockDev(name, "rw", 0, length);
	} else if(BufferedNativeBlockDev.hasSysLib()) {
	    dev = new BufferedNativeBlockDev(name, "rw", 0, length);
	} else {
	    dev = new BufferedRandomAccessBlockDev(name, "rw", 0, length);
	}

	return dev;
    }

    /**
     * Deletes the extent file if it exists.
     */
    public void removeExtent(String devName, String extentName,
                        Properties prop) throws IOException {
	String name = devName + File.separator + extentName; 

	File d = new File(name);
	if (d.exists()) {
	    // File.delete reports failure by returning false, so the result is checked and turned into
	    // an IOException. A file that does not exist is not an error.
	    boolean ret = d.delete();
	    if (ret == false) {
	      throw new IOException("IOException removing extent "+name);
	    }
	}
    }

    /**
     * Renames the extent file if it exists.
     */
    public void renameExtent(String devName, String extentName,
			      String newExtentName, Properties prop) throws IOException {
	String name = devName + File.separator + extentName; 
	String newname = devName + File.separator + newExtentName; 

	File d = new File(name);
	File newd = new File(newname);
	if (d.exists()) {
	    // renameTo also signals failure only through its return value. When the source file is
	    // absent, nothing happens and no exception is raised.
	    boolean ret = d.renameTo(newd);
	    if (ret == false) {
		throw new IOException("IOException renaming extent from " +
				      name + " to " + newname);
	    }
	}
    }



    /**
     * Utility function for basic testing:
     */
    public static void main(String args[]) {
        if (args.length != 1) {
            System.out.println("Usage: RAFBlockDevice propertiesfilename");
        } else {
            Properties prop  = new Properties();
            try {
                prop.load(new FileInputStream(args[0]));
                String devName = prop.getProperty("fsdata.DbName", "");
                // The group directory defaults to the current directory, and the base name
                // defaults to empty.
                String devGroup = prop.getProperty("fsdata.DbGroup", ".");
                RAFBlockDeviceGroup rbd = new RAFBlockDeviceGroup(null, devGroup,
                    devName, false, prop);

                IBlockDevice[] ibd = rbd.getIBlockDevices();
                // Opening the devices and building a composite over them is the whole test. Any
                // exception is printed, and the process exits with status 1.
                new CompositeBlockDevice(ibd);

                System.out.println("Test Completed......");
            }  catch (Exception ex) {
                ex.printStackTrace();
                System.exit(1);
            }
        }
    }

}

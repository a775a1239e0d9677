/*
 * Maps each extent of a block device group to a database table. Extents are opened, created,
 * probed and dropped by building a JDBCBlockDev on the table; devices built only to check or drop
 * a table are closed again, which stops their sweeper thread and closes their connection.
 * Splitting reads one extent's length, deletes the group's extents and recreates them in equal
 * parts. A main method loads JDBC properties from a file and opens a group as a smoke test.
 */
package com.wm.driver.data.fs.jdbc;

import com.wm.driver.data.fs.BlockDeviceGroup;
import com.wm.driver.data.fs.CompositeBlockDevice;
import com.wm.driver.data.fs.FSData;
import com.wm.io.IBlockDevice;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * A BlockDeviceGroup consiting of JDBCBlockDevices that map to database tables accessible via JDBC.
 *
*/
public class JDBCBlockDeviceGroup extends BlockDeviceGroup
{
    public JDBCBlockDeviceGroup(FSData fs, String devGroup, String baseName, boolean readonly, Properties prop) throws IOException
    {
    super(fs, devGroup, baseName, readonly, prop);
    }

    public String [] locateExtents(String deviceName, String baseName, Properties prop)
    {
        Vector matchingFiles = new Vector();

        boolean found = true;
        // Probes the names from formatExtentName(0), formatExtentName(1) and so on in order,
        // stopping at the first that cannot be opened. If tables exist for indexes 0, 1 and 3,
        // only the first two are returned.
        for (int i=0; found; i++)
        {
            String extentName = formatExtentName(i);
            try
            {
                // Read mode with create false throws IOException when the header segment cannot be
                // selected or the properties lack a driver or URL; either case ends the probe.
                JDBCBlockDev jbd = new JDBCBlockDev(this.fs, extentName, "r", 0, 0, prop, false);
                jbd.close();
                matchingFiles.add(extentName);
            }
            catch(IOException ex)
            {
                found = false; // block device for table not found
            }
        }
        return (String []) matchingFiles.toArray(new String[0]);

    }

    public IBlockDevice openExtent(String deviceName, String extentName, String mode, long off, long len, Properties prop) throws IOException
    {
        IBlockDevice dev = new JDBCBlockDev(this.fs, extentName, mode, off, len, prop, false);
        return dev;
    }

    public IBlockDevice createExtent(String devName, String extentName, long length, Properties prop) throws IOException
    {
        // With create true, the table is created when its header cannot be read, and the given
        // length replaces the table length, which only a length of 0 would use.
        IBlockDevice dev = new JDBCBlockDev(this.fs, extentName, "rw", 0, length, prop, true);
        return dev;
    }

    public void removeExtent(String devName, String extentName, Properties prop) throws IOException
    {

        // Opened with create false, so a missing table raises IOException before drop is reached.
        JDBCBlockDev dev = new JDBCBlockDev(this.fs, extentName, "rw", 0, 0, prop, false);
        dev.drop();
        dev.close();
    }

    public void renameExtent(String devName, String extentName, String newExtentName, Properties prop) throws IOException
    {
        throw new IOException("JDBCBlockDeviceGroup renameExtent not yet implemented");
    }

    /**
        Divide an extent into multiple extents.
     */
    public IBlockDevice [] splitExtent (String extentName, int regions) throws IOException
    {
        // When the group already has the requested count, the existing devices are returned
        // unchanged.
        if (getIBlockDevices().length == regions)
            return getIBlockDevices();

        // get total length of the table, then delete the existing extents
        JDBCBlockDev ibd = new JDBCBlockDev (this.fs, extentName, "r", 0, 0, _prop);
        long len = ibd.getLength();
        ibd.close();
        // The length has to be read before deleteExtents removes the tables.
        deleteExtents();

        // add some dummy tables out of a divided length
        while (getIBlockDevices().length < regions)
        {
            // Each device gets len / regions, truncated by integer division; 10240 over 3 regions
            // gives 3413 each, 10239 in total.
            createIBlockDevice(len / regions);
        }

        return getIBlockDevices();
    }

    public static void main(String[] args)
    {

        if (args.length != 1)
            System.out.println("Usage: JDBCBlockDevice propertiesfilename");
        else
        {
            Properties prop = new Properties();
            try
            {
                prop.load(new FileInputStream(args[0]));

                /**
                 *	properties for JDBCBlockDevice Init:
                 *      fsdata.jdbc.jdbcdriver
                 *      fsdata.jdbc.dburl
                 *      fsdata.jdbc.user [optional]
                 *      fsdata.jdbc.password [optional]
                 *      fsdata.jdbc.sweeperInterval [optional]
                 *      fsdata.jdbc.sweeperAge [optional]
                 *      fsdata.jdbc.segmentSize [optional]
                 *      fsdata.jdbc.maxCache [optional]
                 *
                 ****************************************/

                String devName = prop.getProperty("fsdata.DbName", "");
                String devGroup = prop.getProperty("fsdata.DbGroup", ".");



                JDBCBlockDeviceGroup rbd = new JDBCBlockDeviceGroup(null, devGroup, devName, false, prop);

                IBlockDevice[] ibd = rbd.getIBlockDevices();
                // Building a CompositeBlockDevice over the group's devices is the whole test; any
                // exception prints its stack trace and exits with status 1.
                new CompositeBlockDevice(ibd);

                System.out.println("Test Completed......");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                System.exit(1);
            }

        }
    }
}

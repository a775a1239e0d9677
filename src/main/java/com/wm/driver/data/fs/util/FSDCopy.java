package com.wm.driver.data.fs.util;

import com.wm.driver.data.fs.BlockDeviceGroup;
import com.wm.driver.data.fs.CompositeBlockDevice;
import com.wm.driver.data.fs.FSData;
import com.wm.driver.data.fs.FSException;
import com.wm.io.IBlockDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * FSDCopy handles the task of copying files
 * from one file system to another.
 *
 * The FSDCopy main method either
 *   - takes two input parameters representing input and output properties files
 *   - or takes no parameters and assumes that two properties
 *     files named 'fsdinput.ini' and 'fsdoutput.ini' are located in current working directory
 *
 */
public final class FSDCopy {

    protected static String BUNDLE = "com.wm.driver.data.fs.resources.FSDataExcpMsgs";

    // Default extent names
    static final String dataExtName = "data";
    static final String logExtName = "log";

    // Default database/volume names
    static final String defaultDbName = "FSD";
    static final String defaultDbGroup = ".";
    static final int s_log_extents = 8;

    private short dataExtents = 1;

    CompositeBlockDevice devin;
    CompositeBlockDevice devout;
    BlockDeviceGroup bdgin;
    BlockDeviceGroup bdgout;
    BlockDeviceGroup lbdgin;
    BlockDeviceGroup lbdgout;
    IBlockDevice[] logsin;
    IBlockDevice[] logsout;

    String dbNamein;
    String dbNameout;
    String dbGroupin = defaultDbGroup;
    String dbGroupout = defaultDbGroup;
    String logGroupin;
    String logGroupout;
    long logRegionsz;
    long dataFilesz;
    // Default is the RAF implementation
    private String blockDevice = "RAF";
    /** the in/out property objects */
    private Properties propin;
    private Properties propout;

    /**
     * FSDCopy constructor
     */
    public FSDCopy(String inputini, String outputini) throws FSException, IOException {
        propin = getPropFile(inputini);
        propout = getPropFile(outputini);
        dbNamein = propin.getProperty("fsdata.dbName", defaultDbName);
        dbGroupin = propin.getProperty("fsdata.dbGroup", defaultDbGroup);
        logGroupin =  propin.getProperty("fsdata.logGroup");
        StringTokenizer st = null;
        // Only the first path in a ';'-separated list is used for the log group. A blank value
        // falls back to the data group.
        if (logGroupin != null && (logGroupin == null || logGroupin.trim().length()!=0)) {
            st = new StringTokenizer(logGroupin, ";");
            logGroupin = st.nextToken();
        } else {
            logGroupin = dbGroupin;
        }
        bdgin = createBDG(dbGroupin, dbNamein+dataExtName, false, propin);
        IBlockDevice[] devinArray = bdgin.getIBlockDevices();
        if (devinArray.length == 0)
            throw new FSException("BAF.0000.0007", "Unable to open FSData devices");
        devin = new CompositeBlockDevice( devinArray);
        dbNameout = propout.getProperty("fsdata.dbName", defaultDbName);
        dbGroupout = propout.getProperty("fsdata.dbGroup", defaultDbGroup);
        logGroupout =  propout.getProperty("fsdata.logGroup");
        if (logGroupout != null && (logGroupout == null || logGroupout.trim().length()!=0)) {
            st = new StringTokenizer(logGroupout, ";");
            logGroupout = st.nextToken();
        } else {
            logGroupout = dbGroupout;
        }
        // The output group is opened in the same way as the input group. Its directory must not
        // already hold data extents.
        bdgout = createBDG(dbGroupout, dbNameout+dataExtName, false, propout);
        // now check if dataextents exist
        IBlockDevice[] devoutArray = bdgout.getIBlockDevices();
        // the output data store must not exist yet
        if (devoutArray != null && devoutArray.length != 0)
            throw new FSException("BAF.0000.0020","Error during create - Data store already exists");
        // create one output data file per input data file, each of the input's physical length
        long plen = devin.getPhysicalDeviceLength();
        for (int i=0; i<devinArray.length; i++) {
            // Each output extent is created with the composite physical length of the input, not
            // the length of each separate input extent.
            bdgout.createIBlockDevice(plen);
        }
        devoutArray = bdgout.getIBlockDevices();
        devout = new CompositeBlockDevice(devoutArray);
        // do validation that number in == number out
        if (devinArray.length != devoutArray.length)
            throw new FSException("BAF.0000.0076",
                new String[] {""+devinArray.length, ""+devoutArray.length},
                "Error during open - data file segments do not match, input {2}, output {3}");

        // Writing one zero byte at the last position makes the output at least as long as the
        // input's logical length.
        dataFilesz = devin.getLength();
         // force length of dest output files
         devout.setPosition(dataFilesz-1);
         devout.write(0);
        // now do logs
        lbdgin = createBDG(logGroupin, dbNamein + logExtName, false, propin);
        logsin = lbdgin.getIBlockDevices();
        if (logsin == null ||logsin.length == 0)
            throw new FSException("BAF.0000.0072");
        // split the first log extent into 8 log regions
            String firstLog = lbdgin.getFirstExtent();
            // The first input log extent is split into s_log_extents equal regions. All regions
            // are taken to be the size of region 0.
            logsin = lbdgin.splitExtent(firstLog, s_log_extents);
            logRegionsz = logsin[0].getLength();

        lbdgout = createBDG(logGroupout,dbNameout + logExtName, false, propout);
        logsout = lbdgout.getIBlockDevices();
        // The output log store must not exist yet, or the copy would overwrite it.
        if (logsout != null && logsout.length > 0)
            throw new FSException("BAF.0000.0073");
        // create a single extent large enough for 8 log regions
            lbdgout.createIBlockDevice(logRegionsz*s_log_extents);
            logsout = lbdgout.getIBlockDevices();
            // split it into 8 log regions
            String firstLog2 = lbdgout.getFirstExtent();
            logsout = lbdgout.splitExtent(firstLog2, s_log_extents);
            for (int i=0; i<logsout.length; i++) {
               // Writing a zero byte at the last offset of each region gives every output region
               // its full size before the copy.
               logsout[i].setPosition(logRegionsz-1);
               logsout[i].write(0);
            }
        return;
    }

    /**
     * Given specified group, name, mode and properties file, attempt to dynamically create a
     * BlockDeviceGroup that is hardware specific for the perspective data extent
     * @param String -> the path where the databases will live
     * @param String -> the name of the database
     * @param boolean -> open as readOnly or not
     * @param Properties -> the startup parameters; null if not needed
     * @return BlockDeviceGroup -> the hardware specific data file implementation
     * @exception FSException
     */
    private BlockDeviceGroup createBDG(String group, String name, boolean readOnly, Properties prop)
            throws FSException {
        Class[] constructorArgs = new Class[] {
            FSData.class, String.class, String.class, boolean.class, Properties.class };

        Object[] constructorParms =
            new Object[] { null, group, name, new Boolean(readOnly), prop };

        String deviceType = blockDevice;
        String pkg = "com.wm.driver.data.fs.";
        String groupClassBase = "BlockDeviceGroup";
        BlockDeviceGroup bdg = null;
        Constructor bdgConstructor = null;

        if (prop != null)
            deviceType = prop.getProperty("fsdata.blockDevice", blockDevice);

        Exception excp;
        try {
            // The class name is built from the device type. For example, "RAF" gives
            // com.wm.driver.data.fs.raf.RAFBlockDeviceGroup, so every implementation must follow
            // this package and name pattern.
            Class bdgClass = Class.forName(pkg
                    + deviceType.toLowerCase()
                    + "."
                    + deviceType.toUpperCase()
                    + groupClassBase);
            bdgConstructor = bdgClass.getConstructor(constructorArgs);
            bdg = (BlockDeviceGroup)
                bdgConstructor.newInstance(constructorParms);
            return bdg;
        } catch (ClassNotFoundException ex) {
            throw new FSException("BAF.0000.0005", new String[] {deviceType},
                "Unsupported BlockDevice specified: {2}");
        } catch (NoSuchMethodException ex) {
            excp = ex;
        } catch (InstantiationException ex) {
            excp = ex;
        } catch (IllegalAccessException ex) {
            excp = ex;
        } catch (InvocationTargetException ex) {
            excp = ex;
        }
        // Errors from reflection and construction are wrapped into one exception. An unknown type
        // is reported separately.
        throw new FSException("BAF.0000.0006", "BlockDevice Exception:", excp);
    }

    /**
     * Handles the actual copying of bytes
     */
    public void copyFiles() throws FSException, IOException {
        byte[] buf = new byte[1048576];
        long bytecnt = 0;
        // The data is copied in 1 MiB chunks followed by one partial chunk. For example, 2,621,440
        // bytes is two full chunks plus a 524,288-byte tail.
        int nblks = (int)(dataFilesz/buf.length);
            devin.setPosition(0);
            devout.setPosition(0);
            System.out.println("FSDCopy: Coping data and index, " + dataFilesz + " bytes");
            for (int i=0; i<nblks; i++) {
                devin.readFully(buf);
                devout.write(buf);
                bytecnt += buf.length;
            }
            bytecnt = dataFilesz-bytecnt;
            if (bytecnt > 0) {
                devin.readFully(buf,0,(int)bytecnt);
                devout.write(buf,0,(int)bytecnt);
            }
            System.out.println("FSDCopy: Copy data and index complete.");
        // now do logs
        nblks = (int)(logRegionsz/buf.length);
        System.out.println("FSDCopy: Coping "+s_log_extents+" log regions of, " + logRegionsz + " bytes each.");
        // This assumes both sides hold exactly s_log_extents regions of logRegionsz bytes each, as
        // set up in the constructor.
        for (int i=0; i<s_log_extents; i++) {
            logsin[i].setPosition(0);
            logsout[i].setPosition(0);
            bytecnt = 0;
            for (int j=0; j<nblks; j++) {
                logsin[i].readFully(buf);
                logsout[i].write(buf);
                bytecnt += buf.length;
            }
            bytecnt = logRegionsz-bytecnt;
            if (bytecnt > 0) {
                logsin[i].readFully(buf,0,(int)bytecnt);
                logsout[i].write(buf,0,(int)bytecnt);
            }
        }
        System.out.println("FSDCopy: Copy log complete.");
    }

    /**
     * Creates a new instance of an FSDCopy, then calls copyFiles
     */
    public static void main(String[] args) {
        String fsdin = null;
        String fsdout = null;
        // just use default values
        if (args.length == 0) {
            fsdin = "fsdinput.ini";
            fsdout = "fsdoutput.ini";
            System.out.println("FSDCopy: Using default ini files fsdinput and fsdoutput");
        } else if (args.length < 2) {
            System.out.println("FSDCopy: incorrect number of arguments");
            System.out.println("FSDCopy: Usage:");
            System.out.println("FSDCopy:       FSDCopy input.ini output.ini");
            System.out.println("FSDCopy:               -OR-");
            System.out.println("FSDCopy:       FSDCopy");
            System.out.println("FSDCopy:           NOTE: assumes files 'fsdinput.ini' and 'fsdoutput.ini'");
            System.out.println("FSDCopy:                 are located in the current working directory");
            System.out.println("FSDCopy:     Try again!!");
            System.exit(0);
        }
        // Exactly two arguments are used; any extra arguments are ignored.
        if (args.length != 0) {
            fsdin = args[0];
            fsdout = args[1];
            System.out.println("FSDCopy: Using ini files in="+fsdin+" and out="+fsdout);
        }
        try {
            FSDCopy copy = new FSDCopy(fsdin,fsdout);
            copy.copyFiles();
            System.out.println("FSDCopy: Copy complete.");
        } catch (Exception e) {
            System.out.println("FSDCopy: Error==> "+e.getClass().getName()+":"+e.getMessage());
        }
    }


    /**
     * getPropFile - reads the specified properties file into a properties object
     */
    private Properties getPropFile(String parms) throws IOException {
        Properties prop  = new Properties();
        // Forward slashes are accepted in the path on any platform.
        parms = parms.replace('/', File.separatorChar);
        File pfile = new File(parms);
        if(pfile.exists()) {
            FileInputStream fis = new FileInputStream(pfile);
            prop.load(fis);
            boolean dumpProp = new Boolean(prop.getProperty("dumpProperties","false")).booleanValue();
            if(dumpProp) {
                Enumeration propKeys = prop.propertyNames();
                System.out.println("Properties for this test run:");
                while(propKeys.hasMoreElements()) {
                    String propKey = (String)propKeys.nextElement();
                    System.out.println(propKey+"="+prop.getProperty(propKey));
                }
            }
            return prop;
        } else {
            // A missing properties file raises an exception rather than falling back to defaults.
            throw new IOException("missing "+parms+" properties file");
        }
    }
}

package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.data.IData;
import com.wm.util.FileUtil;
import com.wm.util.Files;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a handle for file operations on predefined set of
 * files. This class is not a comprehensive solution. It has mainly the
 * methods to handle the set of predefined files needed for replication.
 * 
 */
public class FileHandler 
{

    public static final String FOLDER_NAME_EXTENDED_SETTINGS      = "settings";
    public static final String FOLDER_NAME_USERS                  = "users";
    public static final String FOLDER_NAME_JNDI                   = "jndi";
    public static final String FOLDER_NAME_JMS                    = "jms";
    public static final String FOLDER_NAME_GROUPS                 = "groups";
    public static final String FOLDER_NAME_ACLS                   = "acls";
    public static final String FOLDER_NAME_PORTS                  = "ports"; 
    public static final String FOLDER_NAME_SCHEDULED_TASKS        = "tasks";

    private File rootDir;
    private File tmpDir;
    private Resources resources;

    // Below regular expression matches characters which are not
    // allowed to be part of filename on windows platform.
    
    private String DEFAULT_FILE_PATTERN       = "[\\\\/:\"*?<>|]";
    
    private Pattern pattern;
    
    
    /**
     * Constructor for the FileHandler class. 
     * 
     * param String rootDir      location for the rootDir
     * param String tmpDir       location for the tmpDir
     *                           tmpDir is used as the work location where
     *                           new files are added. An existing tmpDir
     *                           is removed and created again.
     *                      
     * throws                    DeployerException
     */

    public FileHandler(String rootDir, String tmpDir) throws DeployerException
    {
        this.rootDir = new File(rootDir);
        this.tmpDir = new File(tmpDir);
        // The work directory is always emptied at construction, so two handlers that share a
        // tmpDir wipe each other's staged files.
        if (this.tmpDir.exists())
        {
            try
            {
                FileUtil.rmDir(this.tmpDir);
            }
            catch (IOException e)
            {
                throw new DeployerException(e);
            }
        }

        // mkdirs runs whether or not the delete succeeded, and its result is not checked.
        this.tmpDir.mkdirs();

        // Create the resources instance too.
        this.resources = new Resources(rootDir, false);

        // The system property replaces the default set of characters that are forbidden in Windows
        // file names; an invalid regex throws PatternSyntaxException from this constructor.
        String regEx = System.getProperty("watt.server.deployer.fileNamePattern", DEFAULT_FILE_PATTERN);
        this.pattern = Pattern.compile(regEx);
    }

    /**
     * This method returns the <code>Resources</code> instance.
     * 
     * @return Resources
     */
    public Resources getResources()
    {
        return this.resources;
    }

    /**
     * Construct a file object denoting the tmpDir/subDir/filename
     * 
     * @param subDir
     *          sub directory name
     * @param filename
     * @return File denoting the file location
     */
    public File constructFileObjectFromTempDir(String subDir, String filename)
    {
        // With a null subDir the file is placed directly under the directory; an empty subDir
        // gives the same path.
        if (subDir != null)
        {
            return new File(new File(tmpDir, subDir), filename);
        }
        else
        {
            return new File(tmpDir, filename);
        }
    }

    /**
     * Construct a file object denoting the tmpDir/filename
     * 
     * @param filename
     * @return File denoting the file location
     */
    public File constructFileObjectFromTempDir(String filename)
    {
        return constructFileObjectFromTempDir(null, filename);
    }

    /**
     * Construct a file object denoting the rootDir/subDir/filename
     * 
     * @param subDir
     *          sub directory name
     * @param filename
     * @return File denoting the file location
     */
    public File constructFileObjectFromRootDir(String subDir, String filename)
    {
        if (subDir != null)
        {
            return new File(new File(rootDir, subDir), filename);
        }
        else
        {
            return new File(rootDir, filename);
        }
    }

    /**
     * Construct a file object denoting the rootDir/filename
     * 
     * @param filename
     * @return File denoting the file location
     */
    public File constructFileObjectFromRootDir(String filename)
    {
        return constructFileObjectFromRootDir(null, filename);
    }

    /**
     * This method copies the file <code>rootDir/subDir/filename</code> to
     * the <code>tmpDir/subDir/filename</code>. Same directory structure is
     * maintained as given by input.
     * 
     * Note: parent directories are automatically created by this method
     * 
     * @param subDir
     * @param filename
     * @throws DeployerException
     */
    public void copyFile(String subDir, String filename) throws DeployerException
    {
        File srcFile = constructFileObjectFromRootDir(subDir, filename);
        File destFile = constructFileObjectFromTempDir(subDir, filename);

        // Create the parent directories.
        destFile.getParentFile().mkdirs();
        try
        {
            Files.copy(srcFile, destFile);
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }
    
    /**
     * This method copies the file <code>rootDir/filename</code> to
     * the <code>tmpDir/filename</code>.
     * 
     * Note: parent directories are automatically created by this method
     * 
     * @param filename
     * @throws DeployerException
     */
    public void copyFile(String filename) throws DeployerException
    {
     copyFile(null, filename);   
    }    

    /**
     * This method copies the entire content of a source directory to target 
     * directory.
     * 
     * @param srcFolder        Source dir
     * @param destFolder       Target dir
     * @param includeSubdir    include the sub-structure ?
     * 
     * @throws DeployerException
     */
    public void copyFolder(File srcFolder, File destFolder, boolean includeSubdir) throws DeployerException
    {
        try
        {
            Files.copy(srcFolder, destFolder, includeSubdir);
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }

    /**
     * This method copies all the files in source folder (rootDir/folderPath) to 
     * destined directory (tmpDir/folderPath).
     * 
     * @param folderPath
     * @param includeSubdir
     * 
     * @throws DeployerException
     */
    public void copyFolder(String folderPath, boolean includeSubdir) throws DeployerException
    {
        File srcFolder  = constructFileObjectFromRootDir(folderPath);
        File destFolder =  constructFileObjectFromTempDir(folderPath);
        copyFolder(srcFolder, destFolder, includeSubdir);
    }
    
    /**
     * This method let you add a byte array as file at the location 
     * <code>tmpDir/subDir/filename</code>. The new file is written to
     * the intermediate stage (tmpDir), not to rootDir.
     * 
     * Note: parent directories are automatically created by this method
     * 
     * @param subDir          Sub directory
     * @param filename        Name of the file
     * @param content         File contents as byte array
     * @throws                DeployerException
     */
    public void addFile(String subDir, String filename, byte[] content)
        throws DeployerException
    {
        try
        {
            File file = constructFileObjectFromTempDir(subDir, filename);
            // Build the directory structure
            file.getParentFile().mkdirs();
            Files.write(file, content);
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }

    /**
     * This method let you add an instance of <code>Properties</code> as file 
     * at the location <code>tmpDir/subDir/filename</code>. 
     *  
     * Note: parent directories are automatically created by this method
     * 
     * @param subDir          Sub directory
     * @param filename        Name of the file
     * @param properties      Contents of the file
     * @throws                DeployerException
     */
    public void addFile(String subDir, String filename, Properties properties)
        throws DeployerException
    {
        try
        {
            File file = constructFileObjectFromTempDir(subDir, filename);
            // Build the directory structure
            file.getParentFile().mkdirs();
            // Save the properties as file
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                properties.store(out, "");
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }

    /**
     * This method let you add an instance of <code>IData</code> as XML file
     * at the location <code>tmpDir/subDir/filename</code>. 
     * 
     *  Note: parent directories are automatically created by this method
     * 
     * @param subDir          Sub directory
     * @param filename        Name of the file
     * @param data            Contents of the file
     * @throws                DeployerException
     */
    public void addFile(String subDir, String filename, IData data)
        throws DeployerException
    {
        try
        {
            IDataXMLCoder coder = new IDataXMLCoder();
            File file = constructFileObjectFromTempDir(subDir, filename);
            // Build the directory structure
            file.getParentFile().mkdirs();
            // save content to file
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                coder.encode(out, data);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }

    /**
     * This method let you add an instance of <code>Values</code> as XML file
     * at the location <code>tmpDir/subDir/filename</code>. 
     *  
     * Note: parent directories are automatically created by this method
     * 
     * @param subDir          Sub directory
     * @param filename        Name of the file
     * @param values          Contents of the file
     * @throws                DeployerException
     */
    public void addFile(String subDir, String filename, Values values)
        throws DeployerException
    {
        try
        {
            XMLCoder coder = new XMLCoder();
            File file = constructFileObjectFromTempDir(subDir, filename);
            // Build the directory structure
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                coder.encode(out, values);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }

    /**
     * This method gets the file from rootDir with file data as byte array.
     * Contents of the byte array should be converted to appropriate 
     * java objects like Properties, Values, IData ...etc, using other
     * methods of this class.
     * 
     * @param subDir     sub directory name
     * @param filename   name of the file
     * @throws DeployerException
     * @return byte[]    file's content as byte array
     */
    public byte[] getFile(String subDir, String filename)
        throws DeployerException
    {
        byte[] content = null;
        File file = constructFileObjectFromRootDir(subDir, filename);
        try
        {
            content = Files.readFully(file);
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
        return content;
    }

    /**
     * This method gets the file from rootDir with file data as a <code>Values</code>
     * instance.
     * 
     * @param subDir     sub directory name
     * @param filename   name of the file
     * @throws DeployerException
     * @return Values    instance containing the file's content
     */
    public Values getFileAsValues(String subDir, String filename)
        throws DeployerException
    {
        try
        {
            File file = constructFileObjectFromRootDir(subDir, filename);
            XMLCoder coder = new XMLCoder();
            FileInputStream in = new FileInputStream(file);
            try
            {
                return coder.decode(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }

    /**
     * This method gets the file from rootDir with file data as an <code>IData</code>
     * instance.
     * 
     * @param subDir     sub directory name
     * @param filename   name of the file
     * @throws DeployerException
     * @return IData    instance containing the file's content
     */
    public IData getFileAsIData(String subDir, String filename)
        throws DeployerException
    {
        try
        {
            File file = constructFileObjectFromRootDir(subDir, filename);
            IDataXMLCoder coder = new IDataXMLCoder();
            FileInputStream in = new FileInputStream(file);
            try
            {
                return coder.decode(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }

    /**
     * This method gets the file from rootDir with file data as a <code>Properties</code>
     * instance.
     * 
     * @param subDir     sub directory name
     * @param filename   name of the file
     * @throws DeployerException
     * @return Properties    instance containing the file's content
     */
    public Properties getFileAsProperties(String subDir, String filename)
        throws DeployerException
    {
        Properties properties = null;

        try
        {
            File file = constructFileObjectFromRootDir(subDir, filename);
            properties = new Properties();
            FileInputStream in = new FileInputStream(file);
            try
            {
                properties.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
        return properties;
    }

    /**
     * This method gets the file from rootDir with file data as a <code>InputStream</code>
     * instance.
     * 
     * @param subDir     sub directory name
     * @param filename   name of the file
     * @throws DeployerException
     * @return InputStream    instance containing the file's content
     */
    public InputStream getFileAsStream(String subDir, String filename) throws DeployerException
    {

        try
        {
            File file = constructFileObjectFromRootDir(subDir, filename);
            return new FileInputStream(file);
        }
        catch (FileNotFoundException ex)
        {
            throw new DeployerException(ex);
        }
    }
    
    /**
     * This method gets the file with file data as a <code>InputStream</code>
     * instance. It differs from its sibling method as, here, the file has to
     * be directly in the rootDir.
     * 
     * @param filename   name of the file
     * @throws DeployerException
     * @return InputStream    instance containing the file's content
     */
    public InputStream getFileAsStream(String filename) throws DeployerException
    {
        return getFileAsStream(null, filename);
    }

    /**
     * This method returns the complete <code>tmpDir</code> as a zip stream.
     * 
     * WARNING: Expensive operation. Use this method with its due diligence
     * 
     * @return InputStream the InputStream representing the zipped contents,
     *         or null if the zip could not be created
     */
    public InputStream getZipStream() throws DeployerException
    {
        InputStream zipStream = null;
        FileUtil fileUtil = new FileUtil();
        try
        {
            // The whole tmpDir is zipped in memory and then copied again into a byte array, so
            // peak memory use is about twice the zip size.
            ByteArrayOutputStream baos = fileUtil.createZipStream(tmpDir, null, null, null);
            zipStream = new ByteArrayInputStream(baos.toByteArray());
        }
        catch (IOException ignore)
        {
            //ignore
        }
        return zipStream;
        
    }

    /**
     * This method unzips the <code>InputStream</code> into rootDir.
     */
    public void unzip(InputStream inStream) throws DeployerException
    {
        try
        {
            // Entries are extracted into rootDir, not tmpDir, so live files with the same names
            // are overwritten.
            Files.unzip(inStream, this.rootDir);
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }

    /**
     * This method removes the <code>tmpDir</code> from the filesystem.
     */
    public void clean() throws DeployerException
    {
        try
        {
            FileUtil.rmDir(this.tmpDir);
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }

    /**
     * This method removes the <code>tmpDir</code> and <code>rootDir</code>
     * from the filesystem. If cleanAll is false, this method behaves 
     * like the <code>clean</code> method
     */
    public void clean(boolean cleanAll) throws DeployerException
    {
        // At first clean temporary directory
        this.clean();
        if (cleanAll)
        {
            // Remove the whole root directory. Be careful.
            try
            {
                // This deletes the entire rootDir tree that was given to the constructor.
                FileUtil.rmDir(this.rootDir);
            }
            catch (IOException ex)
            {
                throw new DeployerException(ex);
            }
        }
    }

    /**
     * This method creates a zip file of <code>tmpDir</code>
     */
    public void createZip(File zipFile) throws DeployerException
    {
        if (zipFile.exists())
        {
            // The result of delete is ignored; if the old zip cannot be removed, createZip gets
            // the existing file.
            zipFile.delete();
        }

        try
        {
            FileUtil fileUtil = new FileUtil();
            fileUtil.createZip(this.tmpDir, null, null, zipFile);
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }
    }

    public File getRootDir()
    {
        return this.rootDir;
    }

    /**
     * The work directory is the tmpDir passed to the constructor, where all addFile and copy
     * methods write.
     */
    public File getWorkDir()
    {
        return this.tmpDir;
    }
    
    // Replaces every match of the pattern with the hash codes of its characters.
    private String applyPattern(String fileName)
    {
        // The pattern comes from the constructor, so a custom regex set in the system property
        // changes which characters are replaced.
        Matcher m = pattern.matcher(fileName);
        
        StringBuffer sb = new StringBuffer();
        while(m.find())
        {
            String chars = m.group();
            
            char[] arrayOfChar = chars.toCharArray();            
            StringBuffer numeric = new StringBuffer();
            for (char character : arrayOfChar)
            {
                // A Character's hashCode is its char value, so each matched character becomes its
                // decimal code; for example ':' becomes "58" and "a:b" becomes "a58b".
                numeric.append(Character.valueOf(character).hashCode());                
            }   
            // The digits contain no '$' or '\', so appendReplacement has no group references to
            // interpret.
            m.appendReplacement(sb, numeric.toString());            
        }
        m.appendTail(sb);

        return sb.toString();
    }
    
    /**
     * Utility method to transform a normal file name to its corresponding data
     * file.
     * This method replaces the illegal file/directory charaters identified by
     * the regular expression from the system property
     * 'watt.server.deployer.fileNamePattern' with their
     * hash codes in numeric form and appends file 
     * with the extension .dat
     * 
     * @param fileName  file name that has some illegal characters with respect
     *                 to file naming guidelines.  
     * @return the data file name
     */
    public String getDataFileName(String fileName)
    {
        // The mapping is not reversible in general: "a:b" and a name already spelled "a58b" both
        // give "a58b.dat".
        String modifiedFileName = applyPattern(fileName);
        return modifiedFileName.concat(".dat");
    }
    
    /**
     * Manual test that stages five files under users and tasks and zips them next to the work
     * directory; the Windows paths only make sense on that platform.
     */
    public static void main(String[] args) throws Exception
    {
        String rootDir = "c:\\temp\\sca\\is";
        String tmpDir = "c:\\temp\\sca\\work";

        // Create the handler instance
        FileHandler fileHandler = new FileHandler(rootDir, tmpDir);

        String dirName = FOLDER_NAME_USERS;

        // create few users
        fileHandler.addFile(dirName, "user1.xml", "This is a test for user1".getBytes());
        fileHandler.addFile(dirName, "user2.xml", "This is a test for user2".getBytes());
        fileHandler.addFile(dirName, "user3.xml", "This is a test for user3".getBytes());

        dirName = FOLDER_NAME_SCHEDULED_TASKS;

        fileHandler.addFile(dirName, "task1.xml", "This is a test for task1".getBytes());
        fileHandler.addFile(dirName, "task2.xml", "This is a test for task2".getBytes());

        File zipFile = new File(new File(tmpDir).getParentFile(), "test.zip");
        fileHandler.createZip(zipFile);
    }
}

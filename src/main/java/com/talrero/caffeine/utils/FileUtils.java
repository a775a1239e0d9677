package com.talrero.caffeine.utils;

import com.talrero.berkeley.guiutil.ExtensionFilter;
import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.dialog.Dialog;
import com.talrero.caffeine.dialog.FileChooser;
import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.wm.data.IData;
import com.wm.lang.xml.XmlUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoderWrapper;
import com.wm.util.sort.QuickSort;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import sun.io.MalformedInputException;

/**
 * 
 * Utility methods to make saving files and other file handling easier.
 *
 */
public class FileUtils {
    
    private static final int DEFAULT_BUFF_SIZE = 1024;
    
    /**
     * Switch between the Swing file chooser (true) and the AWT file
     * dialog (false) globally.
     */
    private static boolean USE_SWING = true;
    
    /**
     * A common place to perpetuate the last directory used in a file open or
     * file save dialog
     */
    private static String gLastUsedDir = NonLocalizableConstants.SP_USER_DIR; // start in user.dir
  
    private static final String PROTOCOL = "http://";
    private static final String NO_PROTOCOL = "no protocol:";
    
    public static final String UTF8 = "UTF-8";


    /**
     * Return the last-used directory in one of our file dialogs
     */
    public static String getLastUsedDirectory() {        
        return gLastUsedDir;
    }
    
    
    private static int showFileReplacementDialog(String aFilename) {
        return Dialog.showYesNoCancelDialog(CaffeineStrings.FILE_REPLACEMENT_TITLE, 
                CaffeineStrings.get(CaffeineStrings.FILE_REPLACEMENT_SENTENCE,
                        aFilename));
    }
    
    public static File showOpenDialog(
                                  Component parent, 
                                  String title) {
       
        // use the application mediator's preferred parent instead
        if (parent == null) {
            // A null parent is replaced by the mediator's dialog parent. The save dialogs do not
            // do this substitution.
            parent = ApplicationMediator.getInstance().getParentForDialog();
        }
        
        if (USE_SWING) {
            return (showSwingOpenDialog(parent, title));
        }
        else {
            // The AWT path casts the parent to Frame, so any other Component type throws a
            // ClassCastException.
            return (showAwtOpenDialog( (Frame)parent, title));
        }
            
    }

    public static File showOpenDialog(
            Component parent, 
            String title,
            String dir,
            String filterDesc,
            String filterExtension) {

        // use the application mediator's preferred parent instead
        if (parent == null) {
            parent = ApplicationMediator.getInstance().getParentForDialog();
        }
        
        if (USE_SWING) {
            return (showSwingOpenDialog(parent, title, dir));
        }
        else {
            return (showAwtOpenDialog( (Frame)parent, title, dir, filterDesc, filterExtension));
        }
            
    }

    public static File showSaveDialog(Component parent, String title) {
        if (USE_SWING) {
            return (showSwingSaveDialog(parent, title));
        }
        else {
            return (showAwtSaveDialog( (Frame)parent, title));
        }
    }
    
    
    public static File showSaveDialog(Component parent, String title, String directory, String file) {
        if (USE_SWING) {
            return (showSwingSaveDialog(parent, title, directory, file));
        }
        else {
            return (showAwtSaveDialog( (Frame)parent, title, directory, file));
        }
    }

    /**
     * Bundle mapping encoding keys to their user-visible labels; loaded on
     * first use.
     */
    private static ResourceBundle encodingListBundle;
    /**
     * Returns the labels of all encodings in the encodings bundle, with the
     * UTF8 label first and the rest sorted.
     * @return String[]
     */
    public static String[] getFileEncodings()
    {
        // The bundle is loaded once with the application locale at first use, here or in
        // getEncodingLabel or getEncodingKey.
        loadEncodingListBundle();

        // now get the possibilities and put them into the array
        Enumeration keys = encodingListBundle.getKeys();
        ArrayList encodingListLabelsList = new ArrayList();
        String currentKey = null;
        // if we find UTF8, we don't put it in the list so we don't have a
        // double entry
        while (keys.hasMoreElements())
        {
            currentKey = (String)keys.nextElement();
            // Make sure we don't add the UTF8 selection in this bundle
            if (CaffeineStrings.compare(currentKey, "UTF8") != 0)
            {
                encodingListLabelsList.add(encodingListBundle.getString(currentKey));
            }
        }
        String [] encodingListLabels = 
            (String [])encodingListLabelsList.toArray(new String [0]);
        String [] sortedList = QuickSort.sort(encodingListLabels);

        // One extra slot is allocated for the UTF8 label. For example, four other labels produce
        // an array of five entries.
        String [] newSortedList = new String[sortedList.length+1];
        // newSortedList gets a special placing of string 0 because it's
        // got the user-friendly version of UTF8.
        newSortedList[0] = getEncodingLabel("UTF8");
        for (int i=1; i<newSortedList.length; i++)
        {
            newSortedList[i] = sortedList[i-1];
        }
        return newSortedList;
    }
    
    
    /**
     * Given an encoding key, this function returns its label from the bundle,
     * or the key itself if the bundle has no such key.
     * @param key
     * @return String
     */
    public static String getEncodingLabel(String key) {
        String encodingLabel = null;
        loadEncodingListBundle();
        try {
            encodingLabel = encodingListBundle.getString(key);
        }
        catch (MissingResourceException mre) {
            // A missing key falls back to the key itself, so the UTF8 entry still gets a usable
            // label if the bundle lacks it.
            encodingLabel = key;
        }
        return encodingLabel;
    }

    
    /**
     * Given the label that describes this encoding value, return the
     * key it is stored under in the bundle.
     * @param labelValue  java.lang.Object (assumes it's a String)
     * @return String
     */
    public static String getEncodingKey(Object labelValue) {
        // get the enumeration of values
        loadEncodingListBundle();
        Enumeration keys = encodingListBundle.getKeys();
        String castedObject = (String)labelValue;
        String currentKey = null;
        // we're probably not going to find the encoding key, so default to the
        // label so that it's something can be valid.
        String encodingKey = castedObject;
        while (keys.hasMoreElements()) {
            currentKey = (String)keys.nextElement();
            // if the value in that bundle key is equal to this value, we now
            // have the appropriate encodingKey.
            if (CaffeineStrings.equals(
                encodingListBundle.getString(currentKey), castedObject)) {
                encodingKey = currentKey;
                break;
            }
        }
        return encodingKey;
    }

    private static void loadEncodingListBundle() {
        if (encodingListBundle == null) {
            encodingListBundle = ResourceBundle.getBundle(
                "com.talrero.caffeine.i18n.EncodingsBundle",
                ApplicationMediator.getInstance().getLocale());
        }
    }
    
    
    
    
    private static File showSwingOpenDialog(Component parent, 
                                     String title)
    {
        FileChooser chooser;
        // gLastUsedDir starts as the user directory, and this overload updates it only when a file
        // was chosen.
        if (gLastUsedDir != null)
        {
            chooser = new FileChooser(gLastUsedDir);
        }
        else
        {
            chooser = new FileChooser();
        }
        
        chooser.setDialogTitle(title);

        File file = null;
        if ( chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION )
        {
            file = chooser.getSelectedFile();
        }
        
        if(file != null)
        {
            gLastUsedDir = chooser.getCurrentDirectory().getPath();
        }
        
        return (file);
    }

    private static File showSwingOpenDialog(
            Component parent, 
            String title, 
            String dir) {
        
        FileChooser chooser;
        // This overload neither reads nor updates the shared last-used directory.
        if (dir != null) {
            chooser = new FileChooser(dir);
        }
        else {
            chooser = new FileChooser();
        }
        
        chooser.setDialogTitle(title);

        File file = null;
        if ( chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION )
        {
            file = chooser.getSelectedFile();
        }
        
        return (file);
    }

    
    
    private static File showSwingSaveDialog(Component parent, 
                                     String title, 
                                     String directory, 
                                     String defaultFileName) {
            
        boolean done = false;
        File file;
        FileChooser chooser;
        if (directory != null)
        {
            chooser = new FileChooser(directory);
        }
        else
        {
            chooser = new FileChooser();
        }

        chooser.setDialogTitle(title);
        if(defaultFileName != null)
        {
            chooser.setSelectedFile(new File(defaultFileName));
        }

        // The chooser is shown again whenever the user declines to replace an existing file. The
        // loop ends on a new file, a confirmed replacement, or a cancel, which returns null.
        do
        {
            file = null;
            if ( chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION )
            {
                file = chooser.getSelectedFile();
            }
            
            if(file != null)
            {
                if(!file.exists())
                {
                    done = true;
                }
                else
                {
                    // A null parent centers the confirmation on the screen rather than over the
                    // chooser's owner.
                    int response = JOptionPane.showConfirmDialog(
                        null, 
                        CaffeineStrings.get(CaffeineStrings.REPLACE_FILE, chooser.getSelectedFile().getPath()), 
                        title, 
                        JOptionPane.YES_NO_OPTION, 
                        JOptionPane.QUESTION_MESSAGE);
                    if(response == JOptionPane.YES_OPTION)
                    {
                        done = true;
                    }
                }
            }
            else
            {
                done = true;
            }
        } while(!done);
        
        
        return (file);
    }
    
    private static File showSwingSaveDialog(Component parent, 
                                     String title)
    {
        boolean done = false;
        File file;
        FileChooser chooser;
        if (gLastUsedDir != null)
        {
            chooser = new FileChooser(gLastUsedDir);
        }
        else
        {
            chooser = new FileChooser();
        }
        chooser.setDialogTitle(title);

        do
        {
            file = null;
            if ( chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION )
            {
                file = chooser.getSelectedFile();
            }
            
            if(file != null)
            {
                // The last-used directory is updated as soon as any file is picked, even if the
                // user then declines to replace it.
                gLastUsedDir = chooser.getCurrentDirectory().getPath();
                if(!file.exists())
                {
                    done = true;
                }
                else
                {
                    int response = JOptionPane.showConfirmDialog(
                        null, 
                        CaffeineStrings.get(CaffeineStrings.REPLACE_FILE, chooser.getSelectedFile().getPath()), 
                        title, 
                        JOptionPane.YES_NO_OPTION, 
                        JOptionPane.QUESTION_MESSAGE);
                    if(response == JOptionPane.YES_OPTION)
                    {
                        done = true;
                    }
                }
            }
            else
            {
                done = true;
            }
        } while(!done);
        
        
        return (file);
    }
    
    private static File showAwtOpenDialog(
            Frame parent, 
            String title)
    {
        FileDialog chooser = new FileDialog(
                                        parent,
                                        title,
                                        FileDialog.LOAD);
        if(gLastUsedDir != null)
        {
            chooser.setDirectory(gLastUsedDir);
        }
        chooser.show();
        File actualFile = null;
        // A null file from the dialog means it was cancelled, and the last-used directory is left
        // unchanged.
        if(chooser.getFile() != null)
        {
            String fileName = chooser.getFile();
            gLastUsedDir = chooser.getDirectory();
            actualFile = new File(gLastUsedDir, fileName);
        }
        return (actualFile);
    }

    private static File showAwtOpenDialog(
            Frame parent, 
            String title, 
            String dir,
            String filterDesc,
            String filterExtension) {
        
        FileDialog chooser = new FileDialog (parent, title, FileDialog.LOAD);
    
        if (dir != null) {
            chooser.setDirectory(dir);
        }

    	if ((filterDesc != null) && (filterExtension != null)) {
            chooser.setFilenameFilter(new ExtensionFilter(filterDesc, filterExtension));
            // On AWT the extension is also given as a wildcard file name, e.g. "*.xml", to
            // pre-filter the listing on platforms that ignore the name filter.
            chooser.setFile("*" + filterExtension);
    	}
	
        chooser.show();
        File actualFile = null;
        if (chooser.getFile() != null) {
            String fileName = chooser.getFile();
            actualFile = new File(chooser.getDirectory(), fileName);
        }
        return (actualFile);    
    }
    
    private static File showAwtSaveDialog(Frame parent, 
                                   String title, 
                                   String directory, 
                                   String defaultFileName) {
        
        FileDialog chooser = new FileDialog(
                                        parent,
                                        title, FileDialog.SAVE);
        
        if(directory != null)
        {
            chooser.setDirectory(directory);
        }
        if(defaultFileName != null)
        {
            chooser.setFile(defaultFileName);
        }

        chooser.show();
        File actualFile = null;
        if(chooser.getFile() != null)
        {
            String fileName = chooser.getFile();
            actualFile = new File(chooser.getDirectory(), fileName);
        }
        return (actualFile);
    }

    private static File showAwtSaveDialog(Frame parent, 
                                   String title)
    {
        FileDialog chooser = new FileDialog(
                                        parent,
                                        title, FileDialog.SAVE);
        if(gLastUsedDir != null)
        {
            chooser.setDirectory(gLastUsedDir);
        }
        chooser.show();
        File actualFile = null;
        if(chooser.getFile() != null)
        {
            String fileName = chooser.getFile();
            gLastUsedDir = chooser.getDirectory();
            actualFile = new File(gLastUsedDir, fileName);
        }
        return (actualFile);
    }
    
    
    public static IData getValuesFromFile(File file) throws FormattedException {

        XMLCoderWrapper coder = new XMLCoderWrapper();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            // The stream is closed in the finally block whether decoding succeeds or fails.
            return (coder.decode(fis));
        }
        catch (IOException x) {
            FormattedException.handle(x);
            return null;
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    // A failure while closing is handed to the same handler as a read failure.
                    FormattedException.handle(e);
                }
            }
        }
    }

    public static void writeValuesToFile(IData val, File file) throws FormattedException {
    
        // A null file silently writes nothing.
        if(file == null) {
            return;
        }
        
        IDataXMLCoder coder = new IDataXMLCoder();

        try {
            coder.writeToFile(file, Values.use(val));
        }
        catch (IOException x) {
            FormattedException.handle(x);
        }
    }

    
    public static String getStringFromFile(File file) throws FormattedException {
        String [] extractedEncoding = new String[2];
        
        StringBuffer buffer = new StringBuffer();
        try {
            PushbackInputStream stream = new PushbackInputStream(new FileInputStream(file), 64);
            // The XML encoding declaration is read from the pushback stream, which can unread up
            // to 64 bytes. Those peeked bytes are then decoded again by the reader below.
            String encoding = EncodingNames.getJavaName(XmlUtil.getEncodingSpec(stream));
            if(encoding == null) {
                // Without an encoding declaration the text is decoded as UTF-8.
                encoding = "UTF8";
            }
            InputStreamReader reader = new InputStreamReader(stream, encoding);
            Reader in = new BufferedReader(reader);
            int ch;
            while ((ch = in.read()) > -1) {
                buffer.append((char)ch);
            }
            in.close();
            // The reader is already closed through BufferedReader, which closes the stream beneath
            // it, so these two closes repeat it. On an exception none of the three closes runs.
            stream.close();
            reader.close();
            return buffer.toString();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            FormattedException.handle(e, CaffeineStrings.PROBLEM_ENCODING, e.toString());
            return null;
        }
        catch (MalformedInputException m) {
            m.printStackTrace();
            FormattedException.handle(m, CaffeineStrings.PROBLEM_MALFORMEDINPUTEXCEPTION, m.toString());
            return null;
        }
        catch (IOException x) {
            x.printStackTrace();
            FormattedException.handle(x, CaffeineStrings.PROBLEM_IOEXCEPTION, x.toString());
            return null;
        }
    }
    
    private static void copyStream(InputStream in, OutputStream out) throws FormattedException
    {
        copyStream(in, out, DEFAULT_BUFF_SIZE);
    }

	private static void copyStream(InputStream in, OutputStream out, int buffSize)  throws FormattedException
	{
	    try
		{
			byte[] buff = new byte[buffSize];
			int bytesRead;
			
			// The loop ends only at end of stream, and neither stream is closed here. Any failure
			// is handed to FormattedException.handle, so callers may receive partial output.
			while((bytesRead = in.read(buff)) != -1)
			{
				out.write(buff, 0, bytesRead);
			}
		}
		catch(Exception x)
		{
			FormattedException.handle(x);
		}
	}

    /**
     * 
     * @param aFileToCopy the file to copy
     * @param theTargetDirectory
     * @return a java.io.File object representing the output file
     * @throws IOException
     */
    public final static File copyFile(File aFileToCopy, File theTargetDirectory)
        throws IOException
    {
        if (aFileToCopy == null ||
            theTargetDirectory == null ||
            !aFileToCopy.isFile() ||
            !theTargetDirectory.isDirectory())
        {
            throw new IllegalArgumentException("aFileToCopy -or- theTargetDirectory is null or not created properly");
        }
        
        // This branch cannot run, because the check above already rejected any target that is not
        // an existing directory.
        if (!theTargetDirectory.exists())
        {
            theTargetDirectory.mkdirs();
        }
        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            // read the contents of the file
            fis = new FileInputStream (aFileToCopy);
            // available() is taken as the whole file size, and a single read fills the array. A
            // file larger than one read returns would be copied short.
            byte[] pdvJarBytes = new byte[fis.available()];
            fis.read(pdvJarBytes);
            
            // now copy the file into the target directory
            String newPath = theTargetDirectory.getAbsolutePath().concat(
                java.io.File.separator + aFileToCopy.getName());
            File destFile = new File(newPath);
            fos = new FileOutputStream(destFile);
            fos.write(pdvJarBytes);
            
            return destFile;
        }
        catch (Exception e)
        {
            e.printStackTrace ();
            return null;
        }
        finally
        {
            if (fos != null)
            {
                fos.close ();
            }
            if (fis != null)
            {
                fis.close ();
            }
        }
    }
    /**
     * Remove a file, recursively deleting all subfolders & subfiles if need be
     * @param aFile the File to delete
     * @param deleteRecursively <code>true</code> if we should recursively
     *        delete
     */
    public final static void deleteFile(File aFile, boolean deleteRecursively)
    {
        if (aFile == null ||
            !aFile.exists())
        {
            return;
        }
       
        File f = aFile;
        
        // attempt to delete the base item -- if it's successful, no need
        // to check if it's not a directory -- just set a flag and get 
        // outta here!
        boolean hasBeenParsed = false;
        // A plain file is deleted directly. If that fails it is queued with deleteOnExit, and a
        // file never reaches the directory branch below.
        if (!f.isDirectory())
        {
            if (!f.delete())
            {
                // mark for later deletion and return
                f.deleteOnExit();
                return;
            }
            else
            {
                hasBeenParsed = true;
            }
        }
       
        if (!hasBeenParsed)
        {
            if (f.isDirectory())
            {
                // if we're dealing with a directory, and there is still stuff in it,
                // and we're not going for recursive breakdowns, just return.
                if (f.list().length > 0 && !deleteRecursively)
                {
                    return;
                }
            }
            
            File[] subFiles = f.listFiles();
            
            if (subFiles != null)
            {
                // attempt to delete each file
                for (int i = 0; i < subFiles.length; i++)
                {
                    // Each child is deleted with the same flag. Children that cannot be deleted
                    // now are queued for exit, so the directory delete below may then fail and be
                    // queued too.
                    deleteFile(subFiles[i], deleteRecursively);
                }
            }
    
            // we have to again try to delete the directory since all its contents were
            // deleted
            if (!f.delete())
            {
                f.deleteOnExit(); // mark for later deletion
                return;
            }
        }
    }

    /**
     * Delete all files specified in <code>files</code>.
     * @param files a Vector of java.io.File objects to delete
     */
    public static void deleteFiles(Vector files)
    {
        Iterator iter = files.iterator(); // used to loop through all files
        while (iter.hasNext())
        {
            try
            {
                deleteFile((File)iter.next(), true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expand an archive into an existing directory.
     * @param aDirectory the java.io.File representing the target directory. This
     * directory should already be created.
     * @param anArchiveToExpand an open ZipFile object to unzip into the directory. The
     * caller must close the ZipFile when appropriate.
     * @throws IOException if a problem is encountered while writing the files.
     * @throws IllegalArgumentException if <code>aDirectory</code> or <code>anArchiveToExpand</code>
     * are null, or if <code>aDirectory</code> does not exist.
     */
    public final static void decompressInDirectory(File aDirectory, ZipFile anArchiveToExpand)
        throws IOException
    {
        if (aDirectory == null ||
            anArchiveToExpand == null ||
            !aDirectory.exists())
        {
            String[] messageParms = {"aDirectory", "anArchiveToExpand"};
            String msg = CaffeineStrings.formatError(CaffeineErrors.NULL_PARAMETERS_2, messageParms);
            throw new IllegalArgumentException(msg);
        }
        
        // Get all the entries in the ZIP file.  This looks like a one
        // dimensional list of zipped files, but includes an
        // entry for & any subdirectories & subfiles.
        Enumeration enum_var = anArchiveToExpand.entries();
        ZipEntry entry = null; // re-use this local var in the loop
        while(enum_var.hasMoreElements())
        {
            entry = (ZipEntry)enum_var.nextElement();
            
            // fill the File object & contents.
            createFileFromZipEntry(anArchiveToExpand, entry, aDirectory);
        }
    }

    /**
     * Given an absolute file path, return the appropriate file URL for it
     * @param anAbsoluteFilePath the String representing the absolute path to 
     * file on the local drive
     * @return the String representation of the URL in the form of "file://"+<code>anAbsoluteFilePath</code>
     */
    public static String fileNameToFileURLName(String anAbsoluteFilePath)
    {
        if (anAbsoluteFilePath == null)
        {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("file://");
        buffer.append(anAbsoluteFilePath);
        return buffer.toString();
    }

    /**
	 * Given a URL, this code opens an input stream to it (assuming it exists.) 
	 * If the URL cannot be opened, the problem is passed to
	 * {@link FormattedException#handle} and null is returned.
	 * 
	 * @param url the url
	 * @return the stream from the URL or <code>null</code> on problem
	 * @throws FormattedException if a problem occurs opening the stream
	 */
    public static InputStream inputStreamFromURL(String url) throws FormattedException
    {
        InputStream stream = null;	
        try
        {
            URL u = new URL(url);
            stream = u.openStream();
        }
        catch(Exception x)
        {
            FormattedException.handle(x);
        }
        return stream;
    }

    /**
     * Return whether a file is a <code>.jar</code> file or not
     * @param aFile the File in question
     * @return <code>true</code> if it exists, is not a directory, and its name
     * ends with <code>{@link com.talrero.caffeine.i18n.CaffeineStrings#JAR_EXT}</code>.
     */
    public static boolean isJar(File aFile)
    {
        boolean isJar = false;

        isJar = (aFile != null &&
                 aFile.exists() && 
                 !aFile.isDirectory() && 
                 aFile.getName().endsWith(CaffeineStrings.JAR_EXT));
        
        return isJar;
    }


    /**
	 * Convenience method to handle dropping the whole thing into a ByteStream
	 * @param stream
	 * @param encoding
	 * @return String of the stream as as String
	 * @throws FormattedException if a problem occurs reading the stream
	 */
    public static String streamToString(InputStream stream, 
        String encoding)  throws FormattedException
	{
		try
		{
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(stream, out);
			// If copyStream reports a failure without throwing, this still returns whatever bytes
			// were copied before it, decoded with the given encoding.
			return out.toString(encoding);
		}
		catch(Exception x)
		{
			FormattedException.handle(x);
			return null;
		}
	}
 
    
    /**
     * This method will determine what type of URL was typed in
     * and make a best-effort attempt to turn it into one that Java will use:
     * a URL without a protocol gets "http://" put in front of it.
     *
     * @param aURL
     * @return the possibly prefixed URL, or null for a null or empty input
     */
    public static String sanitizeURL (String aURL)
    {
        URL url = null;
        String returnURLString = null;
        if (aURL != null && aURL.length() > 0)
        {
            returnURLString = aURL;
            try
            {
                url = new URL(aURL);
            }
            catch (MalformedURLException e) 
            {  
                // special case -- protocol not found exception
                if (e.getMessage().startsWith(NO_PROTOCOL))
                {  
                    returnURLString = PROTOCOL + aURL;
                }
            }
            
        }
        return returnURLString;
    }


    public static URL sanitizePossibleFileURL(String aURL) throws MalformedURLException {
        URL url = null;

        try {
            url = new URL(aURL);
        }
        catch (MalformedURLException e) {
            // Any string that fails to parse as a URL is retried as a file URL, e.g. "/tmp/a.xml"
            // becomes "file:/tmp/a.xml". If that also fails, the second exception reaches the
            // caller.
            url = new URL("file:" + aURL);
        }
        return url;
    }
    


    /**
     * A utility method to encapsulate the basic operations we expect
     * to do all the time when writing to a file.
     * @param aString String
     * @param aFile java.io.File
     * @param encoding the character encoding to write with
     * @throws IOException
     */
    public final static void writeStringToFile(String aString, File aFile, String encoding)
    throws IOException
    {
        StringReader stringReader = null;
        BufferedReader bufferedReader = null;
        OutputStreamWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        PrintWriter printWriter = null;
        
        try
        {
            String currentLine = null;
            stringReader = new StringReader(aString);
            bufferedReader = new BufferedReader(stringReader);
            
            fileWriter = new OutputStreamWriter(new FileOutputStream(aFile), encoding);
            bufferedWriter = new BufferedWriter(fileWriter);
            printWriter = new PrintWriter(bufferedWriter);
            // The text is copied line by line with println, so every line ends in the platform
            // line separator, including a final newline the input may lack.
            while ((currentLine = bufferedReader.readLine()) != null)
            {
                printWriter.println(currentLine);
            }
        }
        catch (IOException anIOException)
        {
            throw anIOException;
        }
        finally
        {
            // Closing the PrintWriter flushes the chain and closes the writers and the file stream
            // beneath it. The later closes repeat that work.
            if (printWriter != null)
            {
                printWriter.close();
            }
            if (bufferedWriter != null)
            {
                bufferedWriter.close();
            }
            if (fileWriter != null)
            {
                fileWriter.close();
            }
            if (bufferedReader != null)
            {
                bufferedReader.close();
            }
            if (stringReader != null)
            {   
                stringReader.close();
            }
        }
    }

    /**
     * Returns null for Cancel, TRUE for Yes or for a file that does not exist yet, and FALSE for
     * No or for any other button after an assertion is made.
     */
    private static Boolean askUserIfOverwriteIsOk(File aFile)
    {
        if (aFile.exists())
        {
            int buttonPressed = showFileReplacementDialog(aFile.toString());
            if (buttonPressed == JOptionPane.CANCEL_OPTION)
            {
                return null;
            }
            if (buttonPressed == JOptionPane.YES_OPTION)
            {
                return Boolean.TRUE;
            }
            else if (buttonPressed == JOptionPane.NO_OPTION)
            {
                return Boolean.FALSE;
            }
            else 
            {
                FormattedException.makeAssertion(
                        CaffeineStrings.formatError(CaffeineErrors.FILEUTIL_BAD_BUTTON_ACTION_ERROR));
            }

            return Boolean.FALSE;
        }
        
        return Boolean.TRUE;
    }
    

    public static boolean checkOverwriteAndThenWrite(File aFile, String aFileText, String anEncoding)
        throws Exception
    {
        Boolean overwriteIsOk = askUserIfOverwriteIsOk(aFile);
        if (overwriteIsOk == null)
        {
            // Cancel is reported as an exception so callers can tell it apart from "No", which
            // returns false.
            throw new Exception("UserPressedCancel");
        }
        else if (overwriteIsOk == Boolean.TRUE)
        {
            FileUtils.writeStringToFile(aFileText, aFile, anEncoding);
            return true;
        }
        
        return false;
    }

    /**
     * Takes a zip entry and creates a file using the zip
     * entry name as the path of the new File. If the entry does not point to a
     * file, e.g. a directory entry, then create a directory entry
     * 
     * @param zipFile - the open zipFile returned from the {@link ZipFile} class
     * @param zipEntry - the zipEntry in question in the zip file
     * @param createInRoot the java.io.File directory the new file is rooted at
     * @throws IOException if there is a file system problem or if the entry
     *         referenced does not exist
     * @throws IllegalArgumentException if <code>createInRoot</code>,<code>zipFile</code>
     * ,or<code>zipEntry</code> are null, or if the <code>createInRoot</code> does
     * not exist.
     */
    public static File createFileFromZipEntry(ZipFile zipFile, ZipEntry zipEntry, File createInRoot)
        throws IOException
    {
        if (zipFile == null || zipEntry == null || 
            createInRoot == null || !createInRoot.exists())
        {
            // When zipEntry itself is null, building this message dereferences it, so a
            // NullPointerException is thrown instead of the IllegalArgumentException.
            String msg = CaffeineStrings.formatError(CaffeineErrors.COULDNT_CREATE_FILE, zipEntry.getName());
            throw new IllegalArgumentException(msg);
        }
        
        // fileName here is the name of the file as it is represented in the ZIP file
        String fileName = zipEntry.getName();
        // This looks for the last "/" while skipping the final character, so a directory entry
        // such as "a/b/" yields "a" as the parent rather than "a/b". A backslash is tried only
        // when no forward slash is found.
        int indexOfLastSeparator = I18NUtil.lastIndexOf(fileName, "/", 1);
        if (indexOfLastSeparator == -1)
        {
            indexOfLastSeparator = I18NUtil.lastIndexOf(fileName, "\\");
        }
        if (indexOfLastSeparator != -1) 
        {
            String directoryName = 
                    zipEntry.getName().substring(0, indexOfLastSeparator);
            directoryName = directoryName.replace('/', File.separatorChar);
            File newFileHomeDir = new File(createInRoot + File.separator + directoryName);
            // The parent directory is checked before mkdirs so no directory is ever created
            // outside the root, even when the file check below would also fail.
            checkInsideRoot(createInRoot, newFileHomeDir);
            if (!newFileHomeDir.exists()) 
            {
                newFileHomeDir.mkdirs();
            }
        }
        
        File file = new File(createFileNameFromEntry(createInRoot, zipEntry));
        // The entry's target is checked again, because its full name can escape the root even when
        // its directory part does not.
        checkInsideRoot(createInRoot, file);
        
        // if the file is a META-INF file then this will be our jar file so check
        // to see if we need to create the file or just a M-I-F directory....
        if (file.getPath().endsWith("META-INF"))
        {
            file.mkdirs(); // make the directory
            return file;
        }
        // if the file is a directory just return the handle
        else if (file.isDirectory() || zipEntry.isDirectory())
        {
            file.mkdirs();
            return file;
        }
        
        // if the file isn't a directory then open the ZipFile
        // and write the file to the file system
        
        // read the contents of the file
        InputStream is = zipFile.getInputStream(zipEntry);
        byte[] byteSegment = new byte[DEFAULT_BUFF_SIZE];
        // The output stream is opened before the try block, so if opening it fails, the input
        // stream from getInputStream is never closed.
        FileOutputStream fos = new FileOutputStream(file);
        int bytesRead;
        try
        {
            // this looks weird but its the way streams work. We are going to loop
            // writting the files buffer by buffer and ext. That way we don't get
            // memory issues when dealing with huge files
            while ((bytesRead = is.read(byteSegment, 0, 1024)) > -1)
            {
                fos.write(byteSegment, 0, bytesRead);
            }
            
            // if we could not create the file and no exception was thrown
            // we will throw one now
            if (!file.exists())
            {
                throwFileCreationException(file);
            }
        }
        // finally close streams
        finally
        {
            // The output stream is closed first so its data is flushed before the entry's input
            // stream is released. If fos.close throws, is.close is skipped.
            fos.close();
            is.close();
        }
        
        // return the new file
        return file;
    }

    /**
     * This method builds a message and throws a {@link FileCreationException}
     * @param file
     * @throws IOException
     */
    private static void throwFileCreationException(File file) throws IOException
    {
        String absolutePath = file.getAbsolutePath();
        String msg = CaffeineStrings.formatError(CaffeineErrors.COULDNT_CREATE_FILE, absolutePath);
        // FileCreationException extends IOException, so callers can catch it alongside other I/O
        // failures.
        throw new FileCreationException(msg); // throw an IOException
    }

    /**
     * Throws a {@link FileCreationException} if <code>aFile</code> does not
     * resolve to a location inside <code>createInRoot</code>.
     */
    private static void checkInsideRoot(File createInRoot, File aFile) throws IOException
    {
        // Both paths are canonicalized so that ".." segments and symbolic links are resolved
        // before comparing; an entry name such as "../x" would otherwise pass a plain prefix test
        // while landing outside the root.
        String rootPath = createInRoot.getCanonicalPath();
        String filePath = aFile.getCanonicalPath();
        // The separator is appended so a sibling that shares a prefix is rejected, e.g. root
        // "/tmp/out" must not accept "/tmp/outside/f". A root that already ends with a separator,
        // such as a filesystem root, is used as is.
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        // The root itself is allowed, since a directory entry can resolve to exactly the root
        // path.
        if (!filePath.equals(rootPath) && !filePath.startsWith(rootPrefix))
        {
            throwFileCreationException(aFile);
        }
    }
    
    /**
     * An IOException type thrown by {@link #createFileFromZipEntry} when the
     * file could not be created.
     */
    private static class FileCreationException extends IOException
    {
        public FileCreationException(String msg)
        {
            super(msg);
        }
    }
    
    /**
     * Create a path name from a given zipEntry. The format is @createInRoot/[x]
     * where [x] is @zipEntry.getName.
     * @param createInRoot - The root in which this file will be created.
     * @param aZipEntry - The zipped file entry
     * @return the String full path of the new file as it should now be on disk
     */
    private static String createFileNameFromEntry(File createInRoot, ZipEntry aZipEntry)
    {
        if (createInRoot == null || aZipEntry == null)
        {
            throw new IllegalArgumentException();
        }
        
        // The entry name is appended as is, so "/" separators within it are left for File to
        // interpret on each platform.
        return createInRoot.getAbsolutePath().concat(
            File.separator + aZipEntry.getName());
    }
}

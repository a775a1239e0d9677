package com.talrero.berkeley.util;

import com.talrero.berkeley.guiutil.GuiUtil;
import com.talrero.berkeley.guiutil.LogWindowOutputStream;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.EventListenerList;

/**
 * Static holder for the user properties, the program log stream, remembered command-line options
 * and the shared window list; all state is class-wide, so every caller sees the same values.
 */
public class AlierAppUtil {
	// loaded from the .alierproperties file in the home directory
	static private Properties _alierProperties;
	static private LogWindowOutputStream _logWindow;
	static private PrintStream _logPrintStream;
	static private Properties _commandProperties;
	static private boolean _putShowLogOnWindowsMenu;


	// This is a statically-accessed window list
	// The windows are stored in a sorted set, such that a given window
	// is always in the same place in the set
	static protected SortedSet _windowList = new TreeSet();

	// stuff for window events
	static protected EventListenerList listenerList = new EventListenerList();

	public static final String REPOSITORY_OPTION = "REPOSITORY";

	/**
	 * Any read or close failure, including a missing file, is swallowed, so the properties keep
	 * whatever they held before and stay non-null after this call.
	 */
	public static void loadAlierProperties() {
		if (_alierProperties == null)
			_alierProperties = new Properties();

		try {
			FileInputStream is = new FileInputStream (getAlierPropertiesFile());
			if (_alierProperties == null)
				_alierProperties = new Properties();
			// Loading into an existing Properties merges: keys already present and absent from the
			// file keep their old values.
			_alierProperties.load(is);
			is.close();
		} catch (FileNotFoundException e) {} // do nothing
		  catch (IOException e) {} // do nothing
	}

	/**
	 * Lazily loads on first use; later calls return the same object even if the file changes,
	 * unless loadAlierProperties is called again.
	 */
	public static Properties getAlierProperties() {
		if (_alierProperties == null)
			loadAlierProperties();
		return _alierProperties;
	}


	public static File getAlierPropertiesFile() {
		String homeDir = DatabridgeSystem.getHomeDir();
		return new File (homeDir + File.separatorChar + ".alierproperties");
	}

	/**
	 * The log stream is built once and reused, so calling this repeatedly rebinds System.out and
	 * System.err to the same window instead of creating new ones.
	 */
	public static void redirectStandardStreams() {
		if (_logPrintStream == null) {
			_logWindow = new LogWindowOutputStream();
			_logPrintStream = new PrintStream (_logWindow);
		}

		System.setOut (_logPrintStream);
		System.setErr (_logPrintStream);
	}

	/**
	 * Throws NullPointerException if neither redirectStandardStreams nor showProgramLogWindow has
	 * run yet, because _logWindow is still null.
	 */
	public static String getProgramLogText() {
		return _logWindow.getText();
	}

	public static void showProgramLogWindow() {
		if (_logWindow == null) {
			redirectStandardStreams();
			_logWindow.show();
		}
		else {
			_logWindow.show();
		}
	}

	public static boolean getShowLogOnWindowsMenu() {
		return _putShowLogOnWindowsMenu;
	}

	public static void setShowLogOnWindowsMenu (boolean val) {
		_putShowLogOnWindowsMenu = val;
	}

	/**
	 * Rows are visible-row indices, not tree paths, so the state only restores correctly if the
	 * tree's structure above each row is unchanged.
	 */
	public static List getExpansionState (JTree tree) {
		LinkedList result = new LinkedList();

		for (int row=0; row<tree.getRowCount(); row++) {
			if (tree.isExpanded (row))
				result.add (new Integer (row));
		}

		return result;
	}

	/**
	 * Rows are expanded in ascending order as saved; a row that no longer exists or a non-Integer
	 * entry is skipped silently by the catch.
	 */
	public static void restoreExpansionState(JTree tree, List expandedRows) {
		ListIterator iterator = expandedRows.listIterator();

		while (iterator.hasNext()) {
			try {
				Integer row = (Integer)iterator.next();
				tree.expandRow (row.intValue());
			} catch (Exception e) {} // do nothing
		}
	}

	public static Properties parseCommandLineArgs (String[] args) {
		Properties result = new Properties();
		for (int i = 0; i < args.length; i++) {
			// arguments of form "key=value" are split, dropping a leading "-"
			// from the key; anything else becomes a key with an empty value
			String key;
			String val;
			int idx = args[i].indexOf('=');

			// idx > 0 requires a non-empty key, so "=x" falls to the else branch and becomes key
			// "=X" with an empty value.
			if (idx > 0) {
				if (args[i].charAt(0) == '-') {
					key = args[i].substring(1, idx);
				} else {
					key = args[i].substring(0, idx);
				}
			// Only the first '=' splits, so "a=b=c" gives key "A" and value "b=c".
			val = args[i].substring(idx+1);
			} else {
				// A bare "-flag" keeps its leading '-', unlike the key=value form, so it is stored
				// as "-FLAG".
				key = args[i];
				val = "";
			}

			// keys are stored in uppercase
			String upperCaseKey = key.toUpperCase();
			// A later duplicate key overwrites an earlier one.
			result.setProperty(upperCaseKey, val);
		}
		return result;
	}

	public static void rememberArguments(String[] args) {
		_commandProperties = parseCommandLineArgs(args);
	}

	/**
	* Returns the value of the specified option.
	* Note that options are case-insensitive and are converted to uppercase.
	*/
	public static String getOption (String key) {
		// Throws NullPointerException on a null key; returns null both for an absent option and
		// before rememberArguments has been called.
		key = key.toUpperCase();
		if (_commandProperties != null)
			return _commandProperties.getProperty (key);
		else
			return null;
	}

	/**
	*  compileFiles(): We will mostly use ProcessRunner to call javac and the
	*  jar command. Output will go to ProcessRunner's window.
	* Needs a temp directory; class files under it are added to the jar
	* relative to it.
	*
	* On return the vector holds the names of the class files.
	*/
	public static void compileFiles(Vector fileNames,
			 					boolean jarResult,
								String jarName,
								java.awt.Frame owner,
								String classpath)
								throws ProcessRunException
	{
		// get temp dir
		File tempDir = DatabridgeSystem.getTempDirectory();
		if (tempDir == null) {
			GuiUtil.reportError (BerkeleyUtil.msg ("common.err.cantDetermineTempDir"));
			return;
		}

		// A null jarName would otherwise be appended as the literal text "null" to the jar
		// command.
		if (jarResult && jarName == null)
			jarName = "jarfile.jar";

		String outputDir = tempDir.getPath(); // temp directory path

		StringBuffer compcmd = new StringBuffer ("javac");

		if (classpath != null) {
			// The classpath is quoted so that a path with blanks stays one argument.
			compcmd.append (" -classpath \"" + classpath + "\"");
		}

		StringBuffer jarcmd = new StringBuffer ("jar cvf ");
		jarcmd.append (jarName);

		// We will get a vector full of filenames.  These go onto the
		// compile command as given. For the jar command they are
		// switched to class files relative to the output directory
		for (int i=0; i < fileNames.size(); i++) {

			  compcmd.append (" "); 	// separate with blanks
			  String fname = (String)fileNames.get(i);

			  compcmd.append (fname);		//command append
			  jarcmd.append (" -C " + outputDir + " ");

			  // put the jar command, switch now to "class" for each file element
			  fname = fname.substring (0, fname.length() - 4);
			  fname = fname + "class";
			  // The caller's vector is changed in place, even when compilation later fails.
			  fileNames.set (i, fname);	   // make whole array "classes"

			  // Only names under the temp directory are made relative, e.g. "/tmp/pkg/A.class"
			  // with outputDir "/tmp" becomes "pkg/A.class" for jar's -C; the +1 drops the
			  // separator.
			  if (fname.startsWith (outputDir)) {
				fname = fname.substring (outputDir.length() + 1);   // +1 char for / char
			  }

			  jarcmd.append (fname);		//command append
		}

		ProcessRunner runner = new ProcessRunner (compcmd.toString(),
				BerkeleyUtil.msg ("modeler.title.compilation"), owner);

		// create jar file if desired
		if (jarResult) {
			runner.addCommand (jarcmd.toString());
		}

		int result = -1;
		try {
			// The count passed must match the number of queued commands: compile only, or compile
			// then jar.
			result = runner.waitFor (jarResult ? 2 : 1);
		}
		catch (InterruptedException e) {
			throw new ProcessRunException (e.getMessage());
		}


		// -1 stays here only if waitFor returned it; any non-zero result, including a failed jar
		// step, is reported as one exit error.
		if (result != 0) {
			throw new ProcessRunException (BerkeleyUtil.msg ("common.err.processExitedWithErrorCode", Integer.toString (result)));
		}


	}

	public static void compileFiles(Vector fileNames,
				boolean jarResult, String jarName, Frame owner)
				throws ProcessRunException {
		compileFiles (fileNames, jarResult, jarName, owner, null);
	}

	/**
	* Convenience method to set the busy cursor.
	*/
	public static void setBusyCursor(Component c)
	{
	  c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	* Convenience method to remove the busy cursor.
	*/
	public static void removeBusyCursor(Component c)
	{
	  c.setCursor (Cursor.getDefaultCursor());
	}

}

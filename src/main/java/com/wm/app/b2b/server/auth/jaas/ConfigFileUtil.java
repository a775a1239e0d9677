package com.wm.app.b2b.server.auth.jaas;

import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.security.auth.login.Configuration;

/**
 * Edits the JAAS login configuration file and reloads the JVM-wide Configuration. fileString holds
 * the contents from the most recent load, and each load overwrites it.
 */
public class ConfigFileUtil {
	
	static String fileString = null; //Used to keep the previous configuration, in case we need to 'undo' anything
	
    public static void addToConfigFile(String contextName, String contextEntries) throws Exception {
		addToConfigFile(System.getProperty("java.security.auth.login.config"), contextName, contextEntries);
	}
	
	// Appends the entries to the configuration file, or replaces the existing context
	// (from its name up to its closing "};") if the context name is already present.
	// If contextName or contextEntries is null, nothing is changed.
	// If the new configuration cannot be loaded, the previous file contents are restored.
	public static void addToConfigFile(String filename, String contextName, String contextEntries) throws Exception {
		if(contextName != null && contextEntries != null) {
			loadConfigFile(filename);
			int pos = findContext(contextName);
			if(pos < 0) {
				// When the context is not found, the entries are appended after a newline, so they
				// start on their own line even if the file does not end with one.
				StringBuilder sb = new StringBuilder(fileString);
				sb.append("\n");
				sb.append(contextEntries);
				sb.append('\n');
				writeToFile(filename, sb.toString());
			} else {
				String preString = fileString.substring(0, pos);
				// The replaced text runs from the context header through the first "};" after it.
				// contextEntries must therefore carry its own header and closing "};".
				int endPos = fileString.indexOf("};", pos);
				if(endPos <= 0) {
					throw new Exception("Unable to save context entries because this context already exists but, it is not terminated by \"};\" ");
				}
				// The +2 skips the two characters of "};".
				String postString = fileString.substring(endPos+2);
				StringBuilder sb = new StringBuilder(preString);
				sb.append(contextEntries);
				sb.append(postString);
				writeToFile(filename, sb.toString());
			}
			// If the new text fails to load, the file is rewritten from fileString. fileString
			// still holds the contents read at the start, because writeToFile does not change it.
			try {
			    Configuration.getConfiguration().refresh();
			} catch(Exception e) {
				revertToOriginalFile(filename);
				throw e;
			}
		}
	}

	// Returns the position of the context header "contextName {" in fileString, or -1
	private static int findContext(String contextName) {
		int pos = fileString.indexOf(contextName);
		while(pos >= 0) {
			// The start of the file counts as whitespace. A match needs whitespace, ';' or '}'
			// before the name and optional whitespace then '{' after it. For example, "Login" is
			// not matched in "MyLogin {" or in "LoginX {".
			char prev = pos == 0 ? ' ' : fileString.charAt(pos - 1);
			int end = pos + contextName.length();
			while(end < fileString.length() && Character.isWhitespace(fileString.charAt(end))) {
				end++;
			}
			if((Character.isWhitespace(prev) || prev == ';' || prev == '}') && end < fileString.length() && fileString.charAt(end) == '{') {
				return pos;
			}
			pos = fileString.indexOf(contextName, pos + 1);
		}
		return -1;
	}

	public static String getFileContents() throws IOException {
		loadConfigFile(System.getProperty("java.security.auth.login.config"));
		return fileString;
	}

	public static void writeToFile(String content) throws IOException {
		writeToFile(System.getProperty("java.security.auth.login.config"), content);
	}

	private static void writeToFile(String filename, String content) throws IOException {
		FileWriter fw = null;
		try {
		    fw = new FileWriter(filename);
		    fw.write(content);
		    fw.flush();
		} finally {
			if (fw != null) {
				fw.close();
			}
		}
	}

	// Restores the previously loaded file contents and reloads the configuration
	private static void revertToOriginalFile(String filename) throws IOException {
	    writeToFile(filename, fileString);
	    Configuration.getConfiguration().refresh();
	}

	private static void loadConfigFile(String filename) throws IOException {
		// read the new config file
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(filename, "r");
			// The length is narrowed to int, and the bytes are decoded with the platform default
			// charset.
			int length = Long.valueOf(raf.length()).intValue();
			byte[] originalFile = new byte[length];
			raf.readFully(originalFile);
			fileString = new String(originalFile);
		} finally {
		    if(raf != null) {
			raf.close();
		    }
		}
	}

	/**
	 * Manual driver: it merges the entries from sub.cnf into is_jaas.cnf under one context name.
	 */
	public static  void main(String[] args) {
	        //test code
	        String filename = "is_jaas.cnf";
	        String subfile = "sub.cnf";
	        String contextName = "CentraSiteIntegratorLogin";
	        System.setProperty("java.security.auth.login.config", filename);
	        RandomAccessFile raf = null;
	        try {
	                // read the new config file
	                raf = new RandomAccessFile(subfile, "r");
	                int length = Long.valueOf(raf.length()).intValue();
	                byte[] entries = new byte[length];
	                raf.readFully(entries);
	                addToConfigFile(filename, contextName,  new String(entries));
	        } catch(Exception e)
	        {
	                e.printStackTrace();
	        } finally {
	            if(raf != null) {
	                try {
				raf.close();
			    } catch( IOException ioe) {
				    ioe.printStackTrace();
		            }
		    }
			
		}
	}	
}

/*
 * Implements the option command, which changes simulator settings: tracing, the search path for
 * sim files, the static map of classpath aliases, and the home directory. interpret walks the
 * tokens after the verb, and each key consumes its own arguments, so one command can set several
 * options in order, as in "option trace on simpath append lib". An unknown key or a missing
 * argument throws SyntaxError, while options earlier in the same command stay applied.
 */
package com.wm.app.b2b.server.sim;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class OptionExp extends Expression {
	

	static final String HELP_STRING="Sets script processing options \n" +
    "\n" +
    "option <key-value-phrase>  [<key-value-phrase>  ...] \n" +
    "\n" +
    "    <key-value-phrase>  "+
	"may be one of: \n" +
    "\n" +
    "    trace  [on | off] \n" +
    "\n" +
    "        on   causes each sim file command to be traced \n" +
    "        off  supresses tracing \n" +
   "\n" +
   "    simpath [prepend | append | remove] <dir> \n" +
   "\n" +
   "        prepend <dir>   causes the named directory to be added to the front \n" +
   "                        of the search path for sim files \n" +
   "        append <dir>    causes the named directory to be added to the end \n" +
   "                        of the search path for sim files \n" +
   "        remove <dir>    removes the named directory from the \n" +
   "                        search path for sim files \n" +
   "\n" +
   "    simpath type \n" +
   "\n" +
   "        shows the current simpath directories \n" +
   "\n" +
   "    homedir <dir>       sets a new home directory \n" +
   "\n" +
   "    javapath add    <prefix> <classpath> \n" +
   "                    <preifx> is a {shorttoken} specifying the classpath alias \n" +
   "                    <classpath> is a {shorttoken} specifying the java classpath assigned to the alias \n" +
   "             remove <preifx> \n" +
   "                    <preifx> is {shorttoken} specifying the alias to be remove \n" +
   "             type   displays the current alias classpath assignments \n" +
    "\n" +
    "                   Notes: \n" +
   "1. <dir>  is a path relative to the home directory for the simulator invocation \n";
	
	
	/**
	 * Keywords are lowercase because each key and operation token is lowercased before comparing.
	 */
	static String ON = "on",
		 OFF = "off",
		 TRACE = "trace",
		 SIMPATH = "simpath",
		 JAVAPATH = "javapath",
		 PREPEND = "prepend",
		 APPEND = "append",
		 REMOVE = "remove",
		 HOMEDIR = "homedir",
		 ADD = "add";
		 
	public OptionExp(Simulator simulator) {
		super(simulator);
		_help = HELP_STRING;
	}

	public void interpret(String[] context, String original) {
    	
    	String opt;
    	int len =  context.length;
    	
    	// i is also advanced inside the branches as each key consumes its arguments, so the loop
    	// step lands on the next key.
    	for (int i = 1; i < context.length; i++) {
    	
    		opt = context[i].toLowerCase();
    		if (opt.equals(TRACE)) {
    			// trace
    			if (++i >= len)
    				throw new SyntaxError("malformed command");
    			
    			// An unrecognised value such as "yes" leaves tracing as it was instead of failing.
    			_simulator.setTracing(evalBooleanOption(context[i], ON, OFF, _simulator.isTracing()));
    			
    		} else if (opt.equals(SIMPATH)) {
    			// merge/unmerge/type simpath directory path
    			ArrayList<String> paths = _simulator.paths;
    			
    			if (++i >= len)
    				throw new SyntaxError("malformed command");
    			
    			String oper = context[i].toLowerCase();
    			if (oper.equals("type")) {
    				
    				_simulator.write("Path: ");
    				
    				for (String s : paths)
    					_simulator.write(s + " ");
    				
    				_simulator.writeln("");
    				
    			} else {
    			
	    			// prepend, append and remove each need a directory token after the operation
	    			// word.
	    			if (i + 1 >= len) 
	    				throw new SyntaxError("malformed command");
	    			
	    			String lib = context[++i].intern();
	    			// prepending
	    			if (oper.equals(PREPEND)) {
	    				
	    				// Duplicates are refused, so prepending a directory already in the path
	    				// does not move it to the front.
	    				if (! paths.contains(lib)) 
	    					paths.add(0, lib);
	    				
	    			// appending
	    			} else if (oper.equals(APPEND)) {
	    				if (! paths.contains(lib))
	    					paths.add(lib);

	    			// removing
	    			} else if (oper.equals(REMOVE)) {
		    			// Because the add branches refuse duplicates, removing the first match
		    			// takes the directory out of the path entirely.
		    			if (paths.contains(lib))
		    				paths.remove(lib);

		    		} else
    					throw new SyntaxError("malformed command");
	    		}
    			
    		} else if (opt.equals(JAVAPATH)) {
    			// add/remove/type classpath alias pathlist
    			// <add|remove|type> <alias>, <classpath>
    			
    			ArrayList<String> paths = _simulator.paths;
    			
    			if (++i >= len)
    				throw new SyntaxError("malformed command");
    			
    			String oper = context[i].toLowerCase();
    			if (oper.equals("type")) {
    				// javaNames is static on Simulator, so aliases are shared by every simulator
    				// instance in the process.
    				for (Map.Entry<String, String> me : Simulator.javaNames.entrySet())
    					_simulator.write(me.getKey() + " --> " + me.getValue() + '\n');
    			} else {
        			if (i+1 >= len)
        				throw new SyntaxError("malformed command");
        			
        			String prefix = context[++i].intern();
        			
        			if (oper.equals(REMOVE)) {
        				if (Simulator.javaNames.containsKey(prefix))
        					Simulator.javaNames.remove(prefix);

        			} else if (oper.equals(ADD)) {
        				if (i+1 >= len)
            				throw new SyntaxError("malformed command");
        			
        				// An existing alias is not replaced; it must be removed first before its
        				// classpath can change.
        				if (! Simulator.javaNames.containsKey(prefix))
        					Simulator.javaNames.put(prefix, context[++i]);
        			
        			} else
        				throw new SyntaxError("malformed command");
    			}
    		
    		} else if (opt.equals(HOMEDIR)) {
    			if (++i >= len)
    				throw new SyntaxError("malformed command");
    			
    			String path = context[i];
     			// The current home must exist, since a relative new directory is resolved against
     			// it.
     			String home = _simulator.getHomeDirectory();
     			File curHome = new File(home);
     			if (! curHome.exists())
     				throw new SyntaxError("unexpected result");
     			
     			File newhome = new File(path);
     			// A relative dir is taken from the current home, so with home /sim/a, "option
     			// homedir ../other" gives /sim/other after canonicalisation.
     			if (! newhome.isAbsolute())
     				newhome = new File(curHome, path);
     			
     			if (! newhome.exists() || ! newhome.isDirectory())
     				throw new SyntaxError("improper command");
     			
     			String temp = null;
     			// getCanonicalPath removes "." and ".." parts; if it throws, temp stays null and
     			// the command is rejected.
     			try {temp = newhome.getCanonicalPath(); } 
     				catch (Exception e) {}
     			if (temp == null)
    				throw new SyntaxError("improper command");
     			
     			_simulator.writeln("new home directory: " + temp);
    			_simulator.setHomeDirectory(temp);
    			
    		} else 
    			throw new SyntaxError("malformed command");
    	}
    }
	
	/**
	 * Maps a value token to a boolean, ignoring case: the true word gives true, the false word
	 * gives false, and null or any other word returns currentSetting.
	 */
	boolean evalBooleanOption(String optionName, String optionTrue, 
			String optionFalse, boolean currentSetting) {
		if (optionName == null)
			return currentSetting;
		
		optionName = optionName.toLowerCase();
		if (optionName.equals(optionTrue))
			return true;
		if (optionName.equals(optionFalse))
			return false;
		
		return currentSetting;
	}		
}

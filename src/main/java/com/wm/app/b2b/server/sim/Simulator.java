/*
 * Runs a command interpreter that reads lines from standard input or from script files, splits
 * them into tokens, expands %-patterns, and passes them to an expression table that works on a
 * pipeline of values and a namespace. main reads the options, runs fixed schema-loading statements
 * against a server directory, runs the optional setup scripts, and then runs either a named script
 * or the interactive loop. Run-time state lives on a stack of CallState frames, each holding its
 * own stack of blocks, stack of arguments, locals, trace flag and line counter. Nearly every
 * accessor works on the top frame and its top block, so the constructor pushes one of each before
 * any command runs. Running a script pushes arguments and a block and pops them in a finally
 * block, so each nested script sees its own arguments.
 */
package com.wm.app.b2b.server.sim;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class Simulator {
	
	Namespace       _namespace;
	Values          _pipeline;
	Expressions     _expressions;
	StringTokenizer _tokenizer;
	Vector				  _history;
	/**
	 * Named stacks that commands store and fetch by key through putStack, getStack and
	 * removeStack.
	 */
	HashMap         _stacks;
  String					_homeDirectory;
	
	BufferedReader  _in;
	BufferedWriter  _out;
	
	boolean				  _shutdown;
	boolean         _returning;
	  
  /**
   * Used by the script-reading loop below: when _returning is set, run(filename, args) stops
   * reading lines and clears the flag again in its finally block.
   */
  String[] 			    returns = new String[0];
  int _nest = 0;
  
  
  Stack<CallState> calls = new Stack<CallState>();
  
  /**
   * One frame per call; newCall pushes it and revertCall pops it, and the frame on top is the one
   * every block, argument, local, trace and line-number accessor works on.
   */
  class CallState {
  	 Stack<BlockState> blocks  = new Stack<BlockState>();
  	 /**
  	  * A stack of argument arrays: each script run pushes one and pops it when done, and getArgs
  	  * returns the top one for % substitution.
  	  */
  	 Stack<String[]> args    = new Stack<String[]>();
  	 HashMap<String, String[]> locals    = new HashMap<String, String[]>(); // maps name to list 
  	 boolean tracing     = false;
  	 int lineNo = 0;
  	 String script      = ""; 
  	 boolean textMode     = false;
  	
	  public void setLocals(String name, String[] items) {
		locals.put(name, items);
	  }
  };

  /**
   * Extra directories, relative to the home directory, that run and help search after the home
   * directory itself, in list order.
   */
  ArrayList<String> paths = new ArrayList<String>();
  /**
   * Maps short keys to full package or class names; the static block fills it once for all
   * instances.
   */
  static HashMap<String, String> javaNames = new HashMap<String, String>();

  static {
  	 javaNames.put("jl", "java.lang");
  	 javaNames.put("jlr", "java.lang.reflect");
  	 javaNames.put("ju", "java.util");
  	 javaNames.put("cwabs", "com.wm.app.b2b.server");
  	 javaNames.put("cwabss", "com.wm.app.b2b.server.sim");
  	 javaNames.put("Lib", "com.wm.app.b2b.server.sim.Lib");
  	 javaNames.put("Sim", "com.wm.app.b2b.server.sim.Simulator");
  	 javaNames.put("cwln", "com.wm.lang.ns");
  	 javaNames.put("cwlns", "com.wm.lang.ns.schema");
  }
	
	TextManager _tm = new TextManager(this);
	HashMap<String, String[]> globals = new HashMap<String, String[]>();

	static final String PROMPT  = "Simulator\\>";
	static final String BANNER  = 
		"\nIntergation Server Simulator\n" +
		"Software AG\n\n";
		
		static final int HISTORY_SIZE = 100;
		/**
		 * Created by main at start-up; main's exit handling below depends on whether it is null.
		 */
		public static ArrayList<TestResult> results = null;
		
		static final char PERCENT='%'; 
		static final char VAR='\u003a';
		static final char QUESTION = '?';
		static final String OPTIONAL_HOME_DIRECTORY = "-h";
		static final String BOOTSTRAP_DIRECTORY = "-b";
		static final String RUN_LOCAL_SETUP = "-rls";
		
		
		/**
		 * main interprets these once, in order, while the home directory is set to the bootstrap
		 * directory given by -b, so the relative paths resolve under that directory.
		 */
		static final String[] BOOTSTRAP_STATEMENTS = { 
			"load schema packages/WmPublic/ns/pub/schema/w3c/structures/node.ndf",
			"load schema packages/WmPublic/ns/pub/schema/w3c/datatypes/node.ndf",
			"load schema packages/WmPublic/ns/pub/schema/w3c/xml/node.ndf",
			"load schema packages/WmPublic/ns/pub/schema/w3c/oct_2000/structures/node.ndf",
			"load schema packages/WmPublic/ns/pub/schema/w3c/oct_2000/datatypes/node.ndf",
			"load schema packages/WmPublic/ns/pub/schema/w3c/april_2000/structures/node.ndf",
			"load schema packages/WmPublic/ns/pub/schema/w3c/april_2000/datatypes/node.ndf",
	};
	
	/**
	 * The instance created by main, returned by getUs.
	 */
	static Simulator us  = null;
	
  public Simulator() {
    _namespace    = DNamespace.current();
    // The pipeline must exist before the expression table is built with this instance.
    resetPipeLine();
    _expressions  = Expression.createExpressions(this);
    _history      = new Vector(HISTORY_SIZE);
    _stacks       = new HashMap();
    _in           = new BufferedReader(new InputStreamReader(System.in));
    _out          = new BufferedWriter(new OutputStreamWriter(System.out));
    _shutdown     = false;
    // A call frame and then a block are pushed here because the block accessors peek both stacks
    // and would fail on an empty one.
    newCall();
    newBlock();
  }

	NSRecord getRecord(String name) {
		NSNode node = _namespace.getNode(NSName.create(name));
		// Returns null both when no node has the name and when the node is not a record.
		if(node != null && node.getNodeTypeObj().equals(NSRecord.TYPE))
		{
			return (NSRecord) node;
		}
		return null;
	}
  
  Values getValues(String name) {
  	return _pipeline.getValues(name);
  }
  
  Object getPipeLineObject(String name) {
  	 return _pipeline.get(name);
  }
  
  NSNode getNamespaceObject(String name) {
  	 return _namespace.getNode(NSName.create(name));
  }
  
  void removeNamespaceObject(String name) {
  	 // Any exception from the lookup or the deletion is swallowed, so callers get no sign of
  	 // failure.
  	 try {
  	 _namespace.deleteNode(getNamespaceObject(name));
  	 } catch(Exception ex) {
   		    // ignored
  	 }
  }
  
  void putPipeLine(String key, Object value) {
  	 _pipeline.put(key, value);
  }
  
  Expression getExpression(String name) {
		return _expressions.getExpression(name);
	}
  
	Namespace getNamespace() {
		return _namespace;
	}
	
  Values getPipeLine() {
    return _pipeline;
  }
  
  void resetPipeLine() {
		// Each reset starts with a new map holding only $t and $f, the true and false constants
		// that scripts can refer to.
		_pipeline = new Values();
		_pipeline.put("$t", Boolean.valueOf(true));
		_pipeline.put("$f", Boolean.valueOf(false));
	}

  void putStack(String key, Stack value) {
    _stacks.put(key, value);
  }
  
  Stack getStack(String key) {
    return (Stack)_stacks.get(key);
  }
  
  void removeStack(String key) {
    _stacks.remove(key);
  }
    
  /**
   * Returns null both at end of input and on a read error; the interactive loop treats either case
   * as shutdown.
   */
  String waitForInput() {
  	try {
    	String input = _in.readLine();
    	return input;  		
  	} catch(IOException e) {
  		return null;
  	}
  }	
  
  /**
   * Extracts tokens from a command string.<br>
   *
   * Tokens are delimited by spaces; text enclosed in "~" is kept together.<br>
   * "~this is one stringtoken~" would be returned as a single token:<br>
   * "~this is one stringtoken~"
   * 
   */
  String[] tokenize(String input) {
    // Trace of "a ~b c~d": the tokens are "a", then "~b c~" with the tildes kept, then "d". An
    // unclosed "~ab" comes back as "~ab~" because a closing tilde is added at the end.
    String[] empty = new String[0];
    if(input == null) {
    	return empty;
    }
    
    // offset of current stringtoken start, -1 if none
    int first = -1;
    boolean quoted = false;
    char cur;
    ArrayList<String> tokens = new ArrayList<String>(); 
    for(int i = 0; i < input.length(); i++) {
      cur = input.charAt(i);
      if(quoted) {
	if(cur == '~') { 
	  tokens.add(input.substring(first, i + 1));
	  quoted = false;
	  first = -1;
	} 
      } else {
      	  if(cur == '~') {
	  // A tilde right after a word, as in "x~y~", ends that word with no space, giving "x" and
	  // "~y~".
	  if(first >= 0) {
	    tokens.add(input.substring(first, i));
	  }
	  first = i;
	  quoted = true;
      	  } else if(cur == ' ') {
	  	if(first >= 0) {
	    		tokens.add(input.substring(first, i));
	    		first = -1;
	  	}
          } else if(first < 0) {
	    	first = i;
      	  }
      }
    }
    
   if(first >= 0) {
     tokens.add(input.substring(first) + (quoted ? "~" : ""));
   }
   return tokens.toArray(empty);
  }
  
  void interpret(String input) {
  	this.interpret(this.tokenize(input), input);
  }
  
	/**
	 * Evaluates the command string.<br>
	 * Commands are evaluated against the expressions map
	 */
  void interpret(String[] context, String original) {
    // Null or empty token arrays are not dispatched but are still recorded in history; an empty
    // array is recorded as a blank line.
    if ((context != null) && (context.length > 0)) {
     _expressions.interpret(context, original);
    }
    // Not reached when the expression table throws, so failed commands never enter the history.
    addToHistory(context);
  }
  
  /**
   * Main body here (from standard input).
   */
  public void run(String[] args) {
  	// Interactive mode pushes the program arguments once onto the first call frame, and every
  	// input line is expanded against them.
  	pushArgs(args);
    write(BANNER);
    while(!_shutdown) {
    	String input   = waitForInput();
    	// End of input sets the shutdown flag itself, so the loop ends without a quit command.
    	if(input == null) { setShutdown(); break; }
			String trinput = substitute(input, getArgs());
    	try {
      		interpret(trinput);
    	} catch(SyntaxError e) {
    		
    		// an unknown command is retried as a script name
    		if(e.getMessage().equals("unknown command")) {
    			 // The retry starts again from the raw input, not from the expanded text, so the
    			 // "run " line goes through substitution once, just as the first attempt did.
    			 trinput = substitute("run " + input, this.getArgs());
    			 try {
    				 interpret(trinput);
    			 } catch(SyntaxError e2) {
    			  	writeln(e2.toString());
    			 }
    		} else {
    		     	writeln(e.toString());
    		}
    	}
    }
    shutdown();
  }
  
  
  /**
   * Looks in the home directory first and then in each entry of paths, trying the name as given
   * and then with ".sim" added, unless it already ends in ".sim". Only the first file found is
   * executed. Example: "test" with paths ["lib"] tries home/test, home/test.sim, home/lib/test and
   * home/lib/test.sim.
   */
  void run(String filename, String[] args) {
    BufferedReader in = null;
    _nest++;
    pushArgs(args);
    newBlock();
    boolean exception = false;
    String input;
    getHomeDirectory();
    // Works on a copy so that the empty entry added for the home directory never enters the shared
    // paths list.
    ArrayList<String> allPaths = new ArrayList<String>(paths);
    
    allPaths.add(0, "");
    
    for(String path : allPaths) {
    	File f = null;
    	try {
    		File dir = null;
    		if(path.equals("")) {
  			   dir = new File(getHomeDirectory());
    	    } else {
  			   dir = new File(getHomeDirectory(), path);
	
    	    }
  		
    		f = new File(dir, filename);
    	
    		if(!f.exists()) {
    			if(filename.endsWith(".sim")) continue;
	  		f = new File(dir, filename + ".sim");
	  			if(!f.exists()) continue;
    		}		    		
        } catch(Exception e) {
    		continue;
    	}
	    
    	try {
    		InputStreamReader isr = new InputStreamReader(
        		      new FileInputStream(f), com.wm.util.EncUtil.getFileEncoding());
        
        	in     = new BufferedReader(isr);
        	setScript(f.toString());
        	// A ".skel" script turns on text mode for the current call frame, which also enables
        	// the extra skip rule for "%_*" lines below.
        	if(filename.endsWith(".skel")) setTextMode(true);
        		while((input = in.readLine()) != null) {
        			// The counter belongs to the current call frame and is not set back to zero
        			// here.
        			setLineNo(getLineNo() + 1);
        			// Lines that start with "*" after trimming are comments and are never
        			// interpreted.
        			if((isTextMode() && input.trim().startsWith("%_*"))
        				 || input.trim().startsWith("*")) continue;
        			
        			input = substitute(input, getArgs());
        		
        			if(isTracing()) {
          				writeln(">>>" + input);
         			}
         			// The flag stays true only when interpret throws; the finally block then
         			// reports the line and file before the exception propagates.
         			exception = true;
        			interpret(input);
        			exception = false;
        			if(_returning) break;
        		}
      } catch(IOException e) {
      	// A read failure after the file was found is reported with the same message as a missing
      	// script, which main ignores for setup scripts.
      	throw new SyntaxError("scipt not found");
      } finally {
			// Clears _returning so a return inside a nested script stops only that script, not its
			// caller.
			_returning = false;
			--_nest;
			if (exception)
				writeln("*** At line: " + getLineNo() +
				 		" in file: " + getScript());
			// Undoes the newBlock and pushArgs made on entry, in reverse order; this runs on
			// success, on return and on exception.
			revertBlock();
			popArgs();
			try {
				if(in != null) in.close();
			} catch(IOException ein) {
				// do nothing
			}  	
      }
      return;
    } // end of loop
    // No file was found, so the block and arguments pushed on entry are undone here, because the
    // finally block above never ran.
    --_nest;
    revertBlock();
    popArgs();
    throw new SyntaxError("scipt not found"); 
  }
  
  /**
   * Searches the same directories and names as run. It prints only the help lines, those that
   * start with "*-h" or "*!!", with those three characters removed. It returns false when no file
   * is found or a read fails.
   */
  boolean help(String filename) {
	    BufferedReader in = null;
	    String input;
	    getHomeDirectory();
	    ArrayList<String> allPaths = new ArrayList<String>(paths);
	    
	    allPaths.add(0, "");
	    
	    for(String path : allPaths) {
	    	File f = null;
	    	try {
	    		File dir = null;
	    		if(path.equals("")) {
	  			   dir = new File(getHomeDirectory());
	    	    } else {
	  			   dir = new File(getHomeDirectory(), path);
		
	    	    }
	  		
	    		f = new File(dir, filename);
	    	
	    		if(!f.exists()) {
	    			if(filename.endsWith(".sim")) continue;
		  		f = new File(dir, filename + ".sim");
		  			if(!f.exists()) continue;
	    		}		    		
	        } catch(Exception e) {
	    		continue;
	    	}
		    
	    	try {
	    		InputStreamReader isr = new InputStreamReader(
	        		      new FileInputStream(f), com.wm.util.EncUtil.getFileEncoding());
	        
	        	in     = new BufferedReader(isr);
	        	setScript(f.toString());
	        	
	        	while((input = in.readLine()) != null) {
	        		if(input.startsWith("*-h") || input.startsWith("*!!")) {
	        			writeln(input.substring(3));
	        		}
	        	}
	        	return true;
	      } catch(IOException e) {
	      	return false;
	      } finally {
				try {
					if(in != null) in.close();
				} catch(IOException ein) {
					// do nothing
				}  	
	      }
	    } // end of loop
	    return false; 
  }
  
  void write(String output) {
  	try {
  		_out.write(output);
  		// Flushes every write so that interactive output and prompts appear at once.
  		_out.flush();
  	} catch(IOException e) {
  		// ignore
  	}
  }
  
  void writeln(String output) {
    write(output + '\n');
  }
  
  void writeNewLine() {
  	try {
  		// Unlike write, this does not flush; the newline appears with the next flushed write.
  		_out.newLine();
  	} catch(IOException e) {
  		// ignore
  	}
  }
  
  void writeToFile(String filename, String output) {
  	writeToFile(filename, output, false);
  }
  
  /**
   * The file name is resolved against the home directory. A newline is always appended, and append
   * chooses between adding to the file and replacing it.
   */
  void writeToFile(String filename, String output, boolean append) {
    	try {
    		String homeDir = getHomeDirectory();
    		
    		Writer out = 
                    new OutputStreamWriter(
                    		new FileOutputStream(new File(homeDir, filename), append), com.wm.util.EncUtil.getFileEncoding());
    		
    		out.write(output + '\n');
    		out.flush();
    		out.close();
    	} catch (IOException e){ 
    		// An I/O failure is reported on the console instead of being thrown, so the caller
    		// carries on.
    		write("Error occurred: while writing to file - " + filename + "\n");
    	}
  }
  
  void mkDirs(String dirname) {
  	// The result of mkdirs is ignored, so a failure to create the directory goes unreported.
  	File dir = new File(getHomeDirectory(), dirname);
  	dir.mkdirs();
  }
  
  /**
   * The directory scripts, text buffers and written files are resolved against; with none set,
   * the working directory.
   */
  String getHomeDirectory() {
    // Stays null until a home directory is set; main sets it to null again when -h is absent,
    // which means the working directory is used.
    if(_homeDirectory == null) {
      return System.getProperty("user.dir");
    }
    return _homeDirectory;
  }

  void setHomeDirectory(String homeDirectory) {
    _homeDirectory = homeDirectory;
  }

  void setShutdown() { _shutdown = true; }
  
  void shutdown() {
    write("Shutting down ... ");
    writeNewLine();
  }
  
  void cleanUp() {
  }
  
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // Closes the console reader and writer, which wrap System.in and System.out, when the instance
    // is collected.
    _in.close();
    _out.close(); 
  }
  
  void addToHistory(String[] command) {
    // The history holds at most HISTORY_SIZE (100) entries; the oldest one is dropped before a new
    // one is added.
    if(_history.size() == HISTORY_SIZE) {
      _history.removeElementAt(0);
    }
    String str = new String();
    for(int index = 0; index < command.length; index++) {
      // Tokens are joined with single spaces, so the original spacing is lost; for example "a   b"
      // is stored as "a b\n".
      str = str + command[index] + " ";
    }
    str = str.trim() + "\n";
    _history.addElement(str);
  }
  
  String getHistory() {
    StringBuffer bf = new StringBuffer();
    for(int index = 0; index < _history.size(); index++) {
      bf = bf.append((String)_history.elementAt(index));
    }
    return bf.toString();
  }
  
  
  // simpleminded substitution method
  // %% escapes a percent sign
  // %:name: is replaced by the pipeline value of name
  // %? switches substitution off until the next %?
  // any other % pattern is evaluated as an argument query
  String substitute(String str, String[] args) {
  	 // Null arguments are treated as none; a null string is returned unchanged.
  	 if(args == null) args = new String[0];
  	 if(str == null) return str;
  	 StringBuffer sb      = new StringBuffer();
  	 // Holds the outcome of the last state-setting argument query: 0 before any query, 1 if it
  	 // produced a value, -1 if it produced null.
  	 int prevState        = 0; 
  	 boolean doSubs       = true;
  	 int size             = str.length();
  	 for(int i = 0; i < size; i++) {
  	    char ch = str.charAt(i);
  	 	
  	    // A '%' at the very end of the string has no next character and is copied as it stands.
  	    if(ch == '%' && i+1 < size) {
  	      char next = str.charAt(i+1);
  	      if(!doSubs) {
  	        if(next == QUESTION) {
  	      	  doSubs = true;
  	      	  ++i;
  	        } else {
  	      	  // Only the '%' is written here; the following character is copied on the next pass
  	      	  // of the loop.
  	      	  sb.append(PERCENT);
  	        }
  	      } else if(next == QUESTION) {
  	         // substitution is suspended until the next %?
  	      	 doSubs = false;
  	      	 ++i;
  	      } else if(next == PERCENT) {
  	      	 ++i;
  	      	 sb.append(PERCENT);
  	      } else if(str.charAt(i+1) == VAR && i+2 < size) {
  	      	 boolean found = false;
  	      	 int j = i+2;
  	      	 for(;j < size; j++) {
  	      	 	// Scans for the closing colon; for example "%:x: y" with x holding "5" in the
  	      	 	// pipeline expands to "5 y".
  	      	 	if(found = (str.charAt(j) == VAR)) break;
  	      	 }
  	      	 if(found) {
  	      	 	String name = str.substring(i+2, j);
  	      	 	String item = null;
  	      	 	try {   	 
  	      	 		item = (String)Expression.varRef(name,
  	      	 			_pipeline);
  	      	 	}
  	      	 	catch(Exception e) {
  	      	 		// A reference that cannot be resolved is written back literally as %:name:, so
  	      	 		// the text is kept.
  	      	 		item = PERCENT + ":" + name + ":";
  	      	 	}
  	      	 	if(item == null) { 
  	      	 		item = "";
  	      	 	}
  	      	 	sb.append(item);
  	      	 	i = j;
  	      	 } else {
  	      	 	// With no closing colon only the '%' is written, and the colon and name are then
  	      	 	// copied as plain text.
  	      	 	sb.append(PERCENT);
  	      	 }
  	      } else {
  	        ArgsQuery aq = new ArgsQuery(str, i+1);
  	        if(aq.valid) {
  	          
  	          String val = aq.eval(args, getLocals(), getGlobals(), getTextManager());
  	          int oldState = prevState;
  	          // Queries whose cond is neither 0 nor 1 record whether they produced a value; those
  	          // with cond 0 or 1 read the earlier state instead of changing it.
  	          if(aq.cond != 0 &&
  	        	 aq.cond != 1) {
  	             prevState = val != null ? 1 : -1;
  	          }
  	          i += aq.length;
  	          String subs = null;
  		      // cond 1 substitutes only after a query that found a value, cond 0 only after one
  		      // that found null, and cond -1 always. Any other cond writes nothing but still sets
  		      // the state. So a cond 0 query after a value was found expands to "".
  		      if(aq.cond == 1 &&
  		        oldState == 1) {
  		         subs = val;
		      } else if(aq.cond == 0 &&
		        	    oldState == -1) {
  		    	   subs = val;
  	          } else if(aq.cond == -1){
  	        	   subs = val;
		      } 
	          
	          if(subs == null) {
	          	subs = "";
	          }
	          		 sb.append(subs);
  	        } else {
  	          // Text after '%' that does not parse as a query leaves the '%' in place, and the
  	          // rest is copied on later passes.
  	          sb.append(ch);
  	        }
  	      } 
  	    } else {
  	  	 sb.append(ch);
  	    }
  	 }
     return sb.toString();
  }
  
  
  public static void testMain(String[] argv) {
  	main(argv);
  }
  
  public static Simulator getUs() {
  	return us;
  }
  
  public static void main(String[] args) {
  	results = new ArrayList<TestResult>();
    boolean localSetup = false;
  	try {
  		String scriptFile     = null;
  		String homeDirectory = null;
  		String bootstrapDirectory = null;
  		boolean homeDirectorySpecified = false;
  		boolean bootstrapDirectorySpecified = false;
  		boolean passedScriptFile = false;
  		Vector arguments = null;
  		// Options are read only until the first word that is not an option; that word is the
  		// script file and every later word becomes a script argument.
  		if((args.length) > 0) {
  			for(int index = 0; index < args.length; index++) {
  				if(passedScriptFile) {
  					if(arguments == null) {
  						arguments = new Vector();
  					}
  					arguments.addElement(args[index]);
  				} else {
  				 	if(args[index].equals(OPTIONAL_HOME_DIRECTORY)) {
  				 		homeDirectorySpecified = true;
  				 	} else {
  				 		if(args[index].equals(BOOTSTRAP_DIRECTORY)) {
  				 			bootstrapDirectorySpecified = true;
  				 		} else {
  				 			if(args[index].equals(RUN_LOCAL_SETUP)) {
  				 				localSetup = true;
  				 			} else {
  				 				scriptFile = args[index];
  				 				passedScriptFile = true;
  				 			}
  				 		}
  				 	}
  				 }
  				 // -h and -b take the next word as their value; if no word follows, the flag stays
  				 // set and the usage check below stops the program.
  				 if(homeDirectorySpecified) {
  				 	if((index+1) < args.length) {
  				 		homeDirectory = args[index + 1];
  				 		++index;
  				 		homeDirectorySpecified = false;
  				 	}
  				 }
  				 if(bootstrapDirectorySpecified) {
  				 	if((index + 1) < args.length) {
  				 		bootstrapDirectory = args[index + 1];
  				 		++index;
  				 		bootstrapDirectorySpecified = false;
  				 	}
  				 }
  			}	
  		}
  		// A -b directory is required, so starting with no arguments also prints the usage and
  		// exits with status 0.
  		if((homeDirectorySpecified || 
  			bootstrapDirectorySpecified)	|| (bootstrapDirectory == null)) {
  				System.out.println("Usage: java com.wm.app.b2b.server.sim.Simulator " + 
  					"-b <serverDirectory> [-h <homeDirectory>] [script file]");
  				System.out.println("\t serverDirectory = d:\\webMethods\\server, server directory");
  				System.out.println("\t homeDirectory = user home directory");
  				System.out.println("\t script file = simulator script file name");
  				System.exit(0);
  		}
  		
  		Simulator sim = new Simulator();
        us = sim;
  		
  		if(bootstrapDirectory != null) {
  			sim.setHomeDirectory(bootstrapDirectory);
  		} else {
  			sim.setHomeDirectory(homeDirectory);
  		}
  		// bootstrap statements are resolved against the server directory
  		for(int i = 0; i < BOOTSTRAP_STATEMENTS.length; i++) {
  			sim.interpret(BOOTSTRAP_STATEMENTS[i]);
  		}
  		
  		// From here on files resolve against the -h directory, or the working directory when -h
  		// was not given.
  		sim.setHomeDirectory(homeDirectory);
  		
  		if(localSetup){
		try {
			sim.interpret("run localsetup.sim");
		} catch(SyntaxError s) {
			// Only a missing script is ignored; any other SyntaxError stops start-up and is caught
			// by the Throwable handler below.
			if(s.getMessage().equals("scipt not found")) {
     				     // do nothing
			} else {
				throw s;
			}
		}	  			
	}
 		
 		try {
 			sim.interpret("run setup.sim");
    		} catch(SyntaxError s) {
    			if(s.getMessage().equals("scipt not found")) {
     				     // do nothing
    			} else {
    				throw s;
    			}
    		}
    		
    		if(scriptFile == null) {
  			// "+" means no script was given and selects the interactive loop.
  			scriptFile = "+";
  		}
   	
   		String[] scriptArgs = new String[0];
  		if(arguments != null) {
  			scriptArgs = new String[arguments.size()];
  			arguments.copyInto(scriptArgs);
  		}
  		
  		if(!scriptFile.equals("+") ) {
  			 try {
  				sim.run(scriptFile, scriptArgs);  				
  			} catch(SyntaxError e) {
  				 sim.writeln(e.toString());
  			}
  		} else {
  			sim.run(scriptArgs);
  		}
  		// main set results to a new list on entry, so status 200 is used only when results is null
  		// at this point.
  		if(results == null){
  			System.exit(200);
		}  	
  	} catch(Throwable t) {
  		t.printStackTrace();
		// After an unexpected error the stack trace is always printed, but the process exits with
		// status 500 only while results is not null.
		if(results != null){
			System.exit(500);
		}
  	}
  }
  
  public static void ping(String x) {
  	System.out.println(x);
  }
  
  void newBlock() {
  	// Pushes onto the block stack of the current call frame only; blocks from other frames are not
  	// affected.
  	calls.peek().blocks.push(new BlockState());
  }
  
  void revertBlock() {
  	calls.peek().blocks.pop();
  }
    
  boolean isInGroup() {
  	// This accessor and the flag accessors below read or write the top block of the top call
  	// frame, so they all depend on both stacks being non-empty.
  	return calls.peek().blocks.peek().ingroup;
  }
  
  void setInGroup(boolean b) {
  	 calls.peek().blocks.peek().ingroup = b;
  }
  
  boolean isFlush() {
  	 return calls.peek().blocks.peek().flush; 
  } 
  
  void setFlush(boolean b) {
  	 calls.peek().blocks.peek().flush = b;
  }
  
  boolean isSkip() {
  	 return calls.peek().blocks.peek().skip;
  } 

  void setSkip(boolean b) {
  	calls.peek().blocks.peek().skip = b;
  }
  
  boolean isDefaultElse() {
  	 return calls.peek().blocks.peek().defaultElse;
  } 
  
  void setDefaultElse(boolean b) {
  	 calls.peek().blocks.peek().defaultElse = b;
  }
  
  String getScript() {
  	// The script name is kept per block, so after revertBlock getScript gives the name of the
  	// enclosing script again.
  	return calls.peek().blocks.peek().script;
  }
  
  void setScript(String s) {
  	calls.peek().blocks.peek().script = s;
  }
  
  int getLineNo() {
    // The line number, trace flag and text mode are kept per call frame, not per block, so nested
    // script runs within one frame share them.
    return calls.peek().lineNo;
  }
  
  void setLineNo(int i) {
  	 calls.peek().lineNo = i;
  }
   
 
 boolean isTracing() {
     return calls.peek().tracing;
  }
  
  void setTracing(boolean b) {
  	 calls.peek().tracing = b;
  }
  
  boolean isTextMode() {
  	return calls.peek().textMode;
  }
  
  void setTextMode(boolean b) {
    calls.peek().textMode = b;
  }
  
  void pushArgs() {
  	calls.peek().args.push(new String[0]);
  }
  
  void pushArgs(String[] s) {
  	calls.peek().args.push(s);
  }
  
  String[] getArgs() { 
  	return calls.peek().args.peek(); 
  }
  
  String[] popArgs() { 
  	return calls.peek().args.pop();
  }
  
  String[] dropArgs() { 
  	// Removes the oldest argument array, at the bottom of the stack, not the current one.
  	return calls.peek().args.remove(0);
  }
  
  void addArgs(String[] s) {
  	 // Inserts at the bottom of the stack, so getArgs keeps returning the current top array.
  	 calls.peek().args.insertElementAt(s, 0);
   }
   
   void setArgs(String[] a) {
   	   // Replaces the current argument array in place, keeping the stack the same depth.
   	   calls.peek().args.pop();
   	   calls.peek().args.push(a);
   }
   
   void setLocalArgs(String name, String[] items) {
	calls.peek().setLocals(name, items);
   }
   
   public String[] getLocalArgs(String name) {
  	 return getLocals().get(name);
   }
   
   public String[] getGlobalArgs(String name) {
  	 return getGlobals().get(name);
   }
   
   boolean isLastArgs() {
     // True when the current frame has at most one argument array, which is then the bottom entry.
     return calls.peek().args.size() <= 1;
   }
  
  TextManager getTextManager() {
  	return _tm;
  }
  
  public void resetTextManager() {
  	// Swaps in a new TextManager; earlier references to the old one held elsewhere keep pointing
  	// at it.
  	_tm = new TextManager(this);
   }
  
  public HashMap<String, String[]> getLocals() {
  	 return calls.peek().locals;
  }
  
  public HashMap<String, String[]> getGlobals() {
   	return globals;
  }
  
  public void setGlobalArgs(String name, String[] items) {
	   globals.put(name, items);
  }
   
   void newCall() {
   	 calls.push(new CallState());
   	 if(calls.size() > 1) {
   	 	// A new frame copies the trace flag from the stack entry at index 1, counted from the
   	 	// bottom. The first frame, pushed by the constructor, starts with tracing off.
   	 	calls.peek().tracing = calls.get(1).tracing;
   	 }
   }
   
   void revertCall() {
   	 // Callers must pair this with newCall; popping the last frame leaves every accessor above
   	 // without a frame to read.
   	 calls.pop();
   }
   
}

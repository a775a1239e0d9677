/*
 * Implements the for command. It reads a file from the simulator's home directory line by line
 * and, for each line, runs one command through the simulator with %X replaced by an item from that
 * line. handleFile parses the -equals, -value and -exec options and builds the command string
 * once. It then tokenizes each line with the simulator, filters it, and substitutes and runs it
 * through exec. Lines starting with * are skipped, and without -exec the file is opened but
 * nothing runs.
 */
package com.wm.app.b2b.server.sim;

import com.wm.util.EncUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/** 
 *    for file <url> [-equals <key>] [-value] [-exec <command-string>]
 *
 */
public class ForExp extends Expression
{
    // help string
    static final String HELP_STRING = 
"Reads each line from a file and substitute a value from the line into a command and execute \n"
+ "\n"
+ "for file <url> [-equals <key>] [-value] [-exec <command-string>] \n"
+ "\n"
+ "    file <url> is the file name relative to the home directory \n"
+ "    -equals <key> \n"
+ "               the command is executed only for lines with a first token that equals the specified key \n"
+ "    -value     use the value following the first token as the substitutable \n"
+ "    -exec <command-string> \n"
+ "               execute the specified command for each item, substituting \n"
+ "               the item name for %X in the command string \n"
+ "\n"
+ "Notes: \n"
+ "1. Special substitutable %X is replaced by an item from the file \n";

    /**
     * This is the only subcommand; any other second token is a syntax error.
     */
    static final String FILE      = "file";
    static final String EXEC      = "-exec";
    static final String EQUALS    = "-equals";
    static final String VALUE     = "-value";
    
	public ForExp(Simulator simulator) 
    {
        super(simulator);
        _help = HELP_STRING;
	}

	/**
	 * interpret command
     */
	public void interpret(String[] context, String original) 
    {
		// At least the tokens for, file and a file name are needed.
		if (context.length < 3) {
			throw new SyntaxError("malformed command");
		}
		String command = context[1];
		if (command.equals(FILE)) {
			handleFile(context);
		} else {
			throw new SyntaxError("malformed command");
		}
	}
	void handleFile(String[] context) 
    {
		String fname = context[2];        
        String equals = null;
        // Zero means no -exec was given; a real command index is always at least 4, because option
        // scanning starts at index 3.
        int execStart = 0;
		boolean useValue = false;
        
        // An -exec command that does not start with the quote character ends the scan, so every
        // later token becomes part of the command.
        for (int i = 3; i < context.length; i++) {
            if (context[i].equals(EQUALS)) {
                i++;
                if (i < context.length) {
                    equals = context[i];
                } else {
            		throw new SyntaxError("malformed command");
            	}
            } 
            if (context[i].equals(EXEC)) {
                i++;
                if (i < context.length) {
                    execStart = i;
                    if (!context[i].startsWith(QUOTE)) {
                    	break;
                    }
                } else {
            		throw new SyntaxError("malformed command");
            	}
            }
			if (context[i].equals(VALUE)) {
				useValue = true;
			}
        }
        try {
            File dir = new File(_simulator.getHomeDirectory());
            File f = new File(dir, fname);
            if (!f.exists()) {
    			// A missing file is reported as an improper command before anything is opened;
    			// read errors become a script-not-found syntax error.
    			throw new SyntaxError("improper command");
            }
            InputStreamReader isr = new InputStreamReader(new FileInputStream(f),
				EncUtil.getFileEncoding());
	        BufferedReader in = new BufferedReader(isr);
            String input = null;
            String execString = null;
            // All tokens from execStart to the end are joined with spaces. The simulator's
            // argument substitution is applied once, before any per-line %X replacement.
            if (execStart > 0) {
            	execString = context[execStart];
                for (int i = execStart+1; i < context.length; i++) {
                    execString += " " + context[i];
                }                        	
	        	execString = _simulator.substitute(execString, _simulator.getArgs());
            }
            if (execString != null) {
	            while ((input=in.readLine()) != null) {
					if (input.trim().startsWith("*")) continue;
					String[] x = _simulator.tokenize(input);
                    // Example: with -equals key and -value, the line key ~v~ runs the command with
                    // %X replaced by v; without -value the first token, key, is used.
                    if (equals == null || x[0].equals(equals)) {
	            	    exec(execString, useValue ? valueOf(x[1]) : x[0]);
                    }
                }
            }
        } catch (IOException e) {
            throw new SyntaxError("scipt not found");
        }
	}
    /**
     * Replaces every %X, searching again from the start after each replacement. It then hands the
     * finished line to the simulator to parse and run as a new command.
     */
    private void exec(String execString, String sub) {
    	int i = -1;
    	while ( (i = execString.indexOf("%X")) >= 0) {
    		execString = execString.substring(0, i) + sub + execString.substring(i+2);
    	}
    	_simulator.interpret(execString);
    }
}

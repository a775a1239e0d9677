/*
 * Handles the "util" command by switching on its second token, compared without regard to case,
 * and running file, pipeline, registry or memory helpers. compare resolves both files against the
 * simulator's home directory and stores its result in the pipeline as isIdentical. fmem keeps a
 * static free-memory baseline, so "fmem set" and a later "fmem diff" work together even across
 * UtilExp instances. A missing or unrecognized subcommand, or wrong argument counts, raise
 * "malformed command".
 */
package com.wm.app.b2b.server.sim;

import com.wm.lang.schema.SchemaDoctypeRegistry;
import com.wm.lang.schema.SchemaRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/** 
 * Expression to perform utility functions
 */
public 
class UtilExp extends Expression {
    static final String HELP_STRING =
        "Perform a utility function \n" +
        "\n" +
        "util mkdir <dir>  \n" +
        "\n" +
        "    <dir> is the name of a directory to be created \n" +
        "\n" + 
        "util compare <file1> <file2> \n" +
        "\n" +
        "    <file1> is the first file to be compared \n" +
        "    <file2> is the second file to be compared \n" +
        "\n" + 
        "util reset <item> \n" +
        "\n" +
        "    <item> is one following items that is rest \n" +
        "    report - the report results list is reset \n" +
        "\n" + 
        "util schemareg <name-default> <name-domain> \n" +
        "\n" +
        "    <name-default> is the pipeline variable into which the default registry is copied \n" + 
        "    <name-domain> is the pipeline variable into which the domain registries are copied \n" +
        "\n" + 
        "util recordreg <name> \n" +
        "\n" +
        "    <name> is the pipeline variable into which the Doctype registry is copied \n" +
        "\n" + 
        "util fmem [set | diff] [-k | -m] \n" +
        "\n" +
        "    displays the Java process free memory as obtained from Runtime.freeMemory() \n"+
        "    set   also saves the current fmem result as a baseline value \n" +
        "    diff  also displays the difference between the current fmem and the baseline \n" + 
        "          established by the set option \n" +
        "    -k    display the value in kbytes \n" + 
        "    -m    display the value in mbytes \n" + 
        "\n" + 
        "util jsize <object> [-nostrings] \n" +
        "    displays a VERY rough estimate for the memory occupied by a Java sttruccture (e.g. XMLNode) \n" +
        "    <object> is a {varref} to an object in the pipeline \n" + 
        "    -nostrings  causes Java strings to be treated as composite Java objects rather than \n" +
        "                as a built-in primitive type \n" +
        "\n" + 
        "Notes: \n" + 
        "1. For compare, the pipeline variable isIdentical is set to true|false \n"; 
    
    final static String RECORDREG   = "recordreg";
    final static String SCHEMAREG   = "schemareg";
    final static String FMEM        = "fmem";
    final static String GC          = "gc";
    final static String DIFF        = "diff";
    final static String JSIZE       = "jsize";

    /**
     * Baseline set by "fmem set" and read by "fmem diff". It stays 0 until set, so a diff taken
     * first shows the negated current free memory.
     */
    static long saveFree = 0L;
    
    public
    UtilExp(Simulator simulator)
    {
        super(simulator);
        _help = HELP_STRING;
    }

    public 
    void interpret(String context[], String original) {
        // Counts the arguments after the command word, so "util compare a b" gives 3.
        int argCount = context.length - 1;
        if (argCount == 0) throw new SyntaxError("malformed command");

        // Only the subcommand is lowercased, and later tokens such as "report", "set" or "diff"
        // must match exactly.
        String modifier = context[1].toLowerCase();

        if (modifier.equals("mkdir"))           makeDir(context);
        else if (modifier.equals("compare"))    {
            boolean outcome = compare(context);
            // compare returns false both for differing files and for a failed read, so false does
            // not by itself mean the contents differ.
            _simulator.putPipeLine("isIdentical", new Boolean(outcome));
        }
        else if (modifier.equals("homedir"))    homeDir(context);
        else if (modifier.equals("reset")) {
            if (argCount < 2) throw new SyntaxError("malformed command");
            String item = context[2];
            // Replaces the shared static results list with a new empty one.
            if (item.equals("report")) { Simulator.results = new ArrayList<>(); return; }
            else throw new SyntaxError("malformed command");
        }
        else if (modifier.equals(SCHEMAREG)) {
            // Needs exactly two pipeline names after the subcommand, one for the default registry
            // and one for the domain registries.
            if (argCount != 3) throw new SyntaxError("malformed command");
            _simulator.putPipeLine(context[2],
                                    SchemaRegistry.getIData());
            _simulator.putPipeLine(context[3],
                                    SchemaRegistry.getDomainIData());
        }
        else if (modifier.equals(RECORDREG)) {
            if (argCount != 2) throw new SyntaxError("malformed command");

            _simulator.putPipeLine(context[2],
                                    SchemaDoctypeRegistry.getDomainIData());
        }
        else if (modifier.equals(FMEM)) {
            long mem = Runtime.getRuntime().freeMemory();
            String saved = "";
            int optStart = 2;
            boolean doDiff = false;
            // A leading "set" or "diff" moves the -k and -m scan to start after it, and otherwise
            // the options are scanned from index 2.
            if (argCount > 1) {
                if (context[2].equals("set")) {
                    optStart = 3;
                    saveFree = mem;
                    saved = " (baseline for diff)";
                }
                else if (context[2].equals("diff")) {
                    optStart = 3;
                    doDiff = true;
                }
            }

            boolean asK = testOption(context, optStart, "-k");
            boolean asM = testOption(context, optStart, "-m");

            String suffix = "";
            // Free memory is read again for display, so the value shown after "set" can differ
            // from the saved baseline.
            long free = Runtime.getRuntime().freeMemory();
            long freeVal = free;
            if (asK) { freeVal = freeVal / 1024L; suffix = "K"; }
            // Integer division truncates: 3,145,728 bytes shows as 3M with -m, or 3072K with -k.
            if (asM) { freeVal = freeVal / 1024L / 1024L; suffix = "M"; }
            _simulator.writeln("Free memory = "+String.valueOf(freeVal)+suffix+saved);
            if (doDiff) {
                // A positive difference means free memory has dropped since "set": a baseline of
                // 10,000,000 and a current 8,000,000 give 2,000,000.
                freeVal = saveFree - free;
                if (asK) { freeVal = freeVal / 1024L; suffix = "K"; }
                if (asM) { freeVal = freeVal / 1024L / 1024L; suffix = "M"; }
                _simulator.writeln("Memory diff = "+String.valueOf(freeVal)+suffix);
            }
        }
        else if (modifier.equals(GC)) {
            Runtime.getRuntime().gc();
            _simulator.writeln("gc() called");
        }
        else if (modifier.equals(JSIZE)) {
            if (argCount < 2) throw new SyntaxError("malformed command");
            Object o = varRef(context[2], _simulator.getPipeLine());
            // A null reference prints "(null)" and skips building the size map.
            if (o == null) { _simulator.writeln("(null)"); return; }
            // Options are scanned from index 3, and -trace is accepted here as well as -nostrings.
            boolean trace = testOption(context, 3, "-trace");
            boolean nostr = testOption(context, 3, "-nostrings");

            ObjectMap om = ObjectMap.get(o, trace, nostr);
            om.print();
        }
        else throw new SyntaxError("malformed command");
    }

    void makeDir(String[] context) { 
        // The directory name is taken from the third token and handed to the simulator.
        if (context.length < 3) throw new SyntaxError("malformed command");
        _simulator.mkDirs(context[2]);
    }

    void
    homeDir(String[] context) {
        if (context.length < 3) throw new SyntaxError("malformed command");
        _simulator.setHomeDirectory(context[2]);
    }
    
    boolean compare(String[] context) {
        boolean outcome = false;
        
        // Both file names are required, and each is resolved against the home directory.
        if (context.length < 4) throw new SyntaxError("malformed command");
        File one = new File(_simulator.getHomeDirectory(), context[2]);
        File two = new File(_simulator.getHomeDirectory(), context[3]);
        BufferedReader bOne = null;
        BufferedReader bTwo = null;

        int lineNo = 0;

        try {
            bOne = new BufferedReader(new FileReader(one));
            bTwo = new BufferedReader(new FileReader(two));

            while (true) {
                String lineOne = bOne.readLine();
                // lineNo is the 1-based number of the pair just read, and it is used in the
                // mismatch reports.
                lineNo += 1;
                String lineTwo = bTwo.readLine();
                // The one-sided EOF checks come before the equals test, so lineOne is never null
                // when equals runs.
                if (lineOne != null && lineTwo == null) {
                    _simulator.writeln("*** Premature EOF on file two: "+
                                       two.toString()+" at line: "+lineNo);
                    _simulator.writeln("*** Next line in file one: "+lineOne);
                    outcome = false; break;
                }
                if (lineOne == null && lineTwo != null) {
                    _simulator.writeln("*** Premature EOF on file one: "+
                                       one.toString()+" at line: "+lineNo);
                    _simulator.writeln("*** Next line in file two: "+lineTwo);
                    outcome = false; break;
                }
                // Both files ending on the same read is the only path that sets the outcome to
                // true.
                if (lineOne == null && lineTwo == null) { outcome = true; break; }
                if (! (lineOne.equals(lineTwo))) {
                    _simulator.writeln("*** File differ at line: "+lineNo);
                    _simulator.writeln("*** File one: "+lineOne);
                    _simulator.writeln("*** File two: "+lineTwo);
                    outcome = false; break;
                }
                continue;
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, is reported and leaves the outcome false.
            _simulator.writeln("*** Failure during file compare: "+e);
        } finally {
            // Errors while closing are swallowed, including when a reader was never opened, so the
            // method still returns the outcome.
            try { bOne.close(); bTwo.close();  } catch (Throwable e) {} 
        }
        return outcome;
    }
}

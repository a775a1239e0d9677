/*
 * Implements the simulator's "list" command. It prints the home directory first and then each
 * script-path entry resolved under the home directory, each as a header line. Under each header it
 * lists that directory's .sim and .skel file names in sorted order.
 */
package com.wm.app.b2b.server.sim;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the scripts that {run} finds: those in the home directory and in each directory of the
 * script path set with {option}.
 */
public class ListExp extends Expression {

    static final String HELP_STRING = "Lists the simulator scripts that can be run \n\n"
            + "list \n\n"
            + "    lists the .sim and .skel files in the home directory and in each directory \n"
            + "    of the script path, in the order {run} searches them \n";

    public ListExp(Simulator simulator) {
        super(simulator);
        _help = ListExp.HELP_STRING;
    }

    @Override
    public void interpret(String[] context, String original) {
        // Only the bare command word is accepted; any argument makes the command a syntax error.
        if (context.length > 1) {
            throw new SyntaxError("malformed command");
        }
        // Copying the path list lets the empty entry be inserted without changing the simulator's
        // own list. The empty string stands for the home directory itself, so home is always
        // listed first.
        ArrayList<String> allPaths = new ArrayList<String>(_simulator.paths);
        allPaths.add(0, "");
        for (String path : allPaths) {
            File dir = path.equals("") ? new File(_simulator.getHomeDirectory())
                    : new File(_simulator.getHomeDirectory(), path);
            String[] names = dir.list();
            // list() gives null for a missing path or one that is not a directory; such an entry
            // is skipped and no header is printed for it.
            if (names == null) {
                continue;
            }
            java.util.Arrays.sort(names);
            _simulator.writeln(dir.getPath() + ":");
            for (String name : names) {
                if (name.endsWith(".sim") || name.endsWith(".skel")) {
                    _simulator.writeln("    " + name);
                }
            }
        }
    }
}

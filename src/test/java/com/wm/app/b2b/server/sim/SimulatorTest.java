package com.wm.app.b2b.server.sim;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The simulator runs a script from its main: it compiles a schema from XSD, validates a good and a
 * bad document against it and branches on the outcome.
 */
public class SimulatorTest
{
    @Test
    public void runsAScriptThatValidates() throws Exception
    {
        File home = new File("../test-classes/sim").getAbsoluteFile();
        File server = new File("sim-server").getAbsoluteFile();
        // mkdirs does not fail when the directory already exists, so both tests and reruns can
        // share sim-server.
        new File(server, "packages").mkdirs();
        // System.out is swapped so that what the script prints can be checked. The finally block
        // restores it even when main throws, so later tests print normally.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // "-b" gives the server directory and "-h" the home that holds orders.sim. The two
            // words after the script name reach the script as its arguments, as the TWO-ARGS and
            // "x and y" checks show.
            Simulator.main(new String[] {"-b", server.getPath(), "-h", home.getPath(), "orders.sim", "x", "y"});
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        assertTrue(text, text.contains("GOOD-VALID"));
        // the bad order fails validation: its id is not an int and its item is missing
        assertTrue(text, text.contains("BAD-REJECTED"));
        assertTrue(text, text.contains("BAD-INVALID-AS-EXPECTED"));
        assertTrue(text, text.contains("NOTHING-MISSING"));
        assertTrue(text, text.contains("TWO-ARGS"));
        assertTrue(text, text.contains("x and y"));
    }

    /**
     * If end of input did not end the command loop, main would block for good. The timeout turns
     * that into a failure instead of a hung build.
     */
    @Test(timeout = 60000)
    public void endOfInputEndsTheCommandLoop() throws Exception
    {
        File server = new File("sim-server").getAbsoluteFile();
        new File(server, "packages").mkdirs();
        InputStream oldIn = System.in;
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One command and then end of input, with no command to quit, so only the end of the
        // stream can stop the loop.
        System.setIn(new ByteArrayInputStream("type READ-ONE\n".getBytes("UTF-8")));
        System.setOut(new PrintStream(out, true));
        try {
            Simulator.main(new String[] {"-b", server.getPath()});
        } finally {
            System.setOut(old);
            System.setIn(oldIn);
        }
        String text = out.toString();
        assertTrue(text, text.contains("READ-ONE"));
        assertTrue(text, text.contains("Shutting down"));
    }
}

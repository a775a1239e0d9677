package com.talrero.berkeley.util;

import static org.junit.Assert.assertEquals;

import javax.swing.JTextArea;

import org.junit.Test;

/**
 * The command queue behind the compile and jar runs of the bean tools.
 */
public class ProcessRunnerTest {

    @Test
    public void waitForAnswersTheExitCodeOfTheRequestedCommand() throws Exception {
        ProcessRunner runner = new ProcessRunner(new JTextArea());
        // This needs the Unix commands true and false on the path, which exit with 0 and 1.
        runner.addCommand("true");
        runner.addCommand("false");
        runner.runNextCommand();
        // Commands are numbered from 1 and can be waited for in any order. The second one, false,
        // answers 1.
        assertEquals(1, runner.waitFor(2));
        assertEquals(0, runner.waitFor(1));
    }
}

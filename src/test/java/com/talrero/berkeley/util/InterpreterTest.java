/*
 * Drives the command console in two ways: from an input stream whose output goes to a byte buffer,
 * and from an editor pane where a typed line is accepted. The stream test checks the vars listing,
 * and the pane test reads the interpreter's variable map directly.
 */
package com.talrero.berkeley.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.JEditorPane;

import org.junit.Test;

/**
 * The command console of the bean tools.
 */
public class InterpreterTest {

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * buffer.
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    private Interpreter console(String input) {
        return new Interpreter(new ByteArrayInputStream(input.getBytes()), new PrintStream(out, true));
    }

    @Test
    public void theConsoleStopsAtEndOfInputAndPassesArgumentsWhole() {
        // No exit command follows vars, so run(false) returns only because the stream ends.
        // 3000000000 is above Integer.MAX_VALUE, so it must reach Long.valueOf as one whole
        // string.
        console("n=Long.valueOf 3000000000\nd=Double.valueOf 1.5\ns=new java.lang.String it's\n"
                + "t=new java.lang.String a/b\nvars\n").run(false);
        String vars = out.toString();
        assertTrue(vars, vars.contains("n (java.lang.Long)\t3000000000"));
        assertTrue(vars, vars.contains("d (java.lang.Double)\t1.5"));
        assertTrue(vars, vars.contains("s (java.lang.String)\tit's"));
        assertTrue(vars, vars.contains("t (java.lang.String)\ta/b"));
    }

    @Test
    public void anEditorPaneRunsTheLineEnteredAfterThePrompt() throws Exception {
        JEditorPane pane = new JEditorPane();
        Interpreter interpreter = new Interpreter(pane);
        // run(false) is called before any text is inserted, so the typed line follows whatever run
        // put in the pane.
        interpreter.run(false);
        pane.getDocument().insertString(pane.getDocument().getLength(), "x=new java.util.ArrayList", null);
        // The caret is moved to the end of the document so the accepted line is the one just
        // typed.
        pane.setCaretPosition(pane.getDocument().getLength());
        interpreter.acceptLineFromTextArea();
        assertTrue(pane.getText(), interpreter._variables.get("x") instanceof ArrayList);
    }
}

package com.talrero.berkeley.util;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The bean dumps of the command console.
 */
public class BeanDebuggerTest {

    /** A bean whose list property holds a null element. */
    public static class Holder {
        public List getItems() {
            return Arrays.asList(new Object[] {"a", null});
        }
    }

    /** A bean that refers to another, as a parent to its child and the child back to it. */
    public static class Node {
        Node other;
        public Node getOther() {
            return other;
        }
    }

    @Test
    public void aDeepDumpWritesANullCollectionElement() {
        String dump = BeanDebugger.dumpBeanDeep(new Holder()).toString();
        assertTrue(dump, dump.contains("a, <null>, "));
    }

    @Test
    public void aDeepDumpOfAChildThatRefersBackToItsParentNamesTheParentInsteadOfDumpingItAgain() {
        Node parent = new Node();
        parent.other = new Node();
        parent.other.other = parent;
        String dump = BeanDebugger.dumpBeanDeep(parent).toString();
        assertTrue(dump, dump.contains("<already dumped: " + Node.class.getName() + ">"));
    }
}

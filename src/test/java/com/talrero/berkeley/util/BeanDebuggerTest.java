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
            // Arrays.asList allows a null element.
            return Arrays.asList(new Object[] {"a", null});
        }
    }

    @Test
    public void aDeepDumpWritesANullCollectionElement() {
        String dump = BeanDebugger.dumpBeanDeep(new Holder()).toString();
        // Each element is followed by ", ", and null is written as <null>.
        assertTrue(dump, dump.contains("a, <null>, "));
    }
}

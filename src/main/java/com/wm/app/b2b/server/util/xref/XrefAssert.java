/*
 * Argument checks for the cross-reference calls: a null, empty or whitespace-only value throws,
 * naming the argument with an empty source id.
 */
package com.wm.app.b2b.server.util.xref;

import com.wm.app.b2b.server.resources.XrefExceptionBundle;

/**
 * Checks of the arguments of the cross-reference calls.
 */
class XrefAssert
{
    static void nonNullAndEmpty(String value, String name) throws XRefException
    {
        if (value == null || value.trim().length() == 0)
            throw new XRefException(XrefExceptionBundle.class, XrefExceptionBundle.NULL_OR_EMPTY, "", new Object[] {name});
    }

    /**
     * Throws LatchException so that latch methods keep their declared exception type.
     */
    static void nonNullAndEmptyLatch(String value, String name) throws LatchException
    {
        if (value == null || value.trim().length() == 0)
            throw new LatchException(XrefExceptionBundle.class, XrefExceptionBundle.NULL_OR_EMPTY, "", new Object[] {name});
    }
}

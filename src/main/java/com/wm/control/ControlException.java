package com.wm.control;

import com.wm.util.BasisException;

/**
 * Raised when a control object cannot carry out a control request.
 */
public class ControlException extends BasisException
{
    private static final long serialVersionUID = 1L;

    public ControlException()
    {
        super();
    }

    /**
     * bundle names where the text under msgId is found; parms fill its placeholders.
     */
    public ControlException(String msgId, String bundle, String[] parms)
    {
        super(msgId, bundle, parms);
    }

    /** The text under msgId in the bundle, with parm as its one parameter. */
    public ControlException(String msgId, String bundle, String parm)
    {
        super(msgId, bundle, new String[] {parm});
    }

    public ControlException(Throwable t)
    {
        super(t);
    }

    /**
     * For a text that takes no parameters.
     */
    public ControlException(String msgId, String bundle)
    {
        super(msgId, bundle);
    }
}

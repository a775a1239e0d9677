package com.wm.driver.data.fs;

/**
 * An FSException that the store survived: the operation went on, and the caller is told.
 */
public class FSExceptionWarning extends FSException
{
    private static final long serialVersionUID = 1L;

    public FSExceptionWarning(String msgId)
    {
        super(msgId);
    }

    /**
     * parms fill the message from {2} on, as FSDataExcpMsgs numbers them.
     */
    public FSExceptionWarning(String msgId, String[] parms, String defaultMsg)
    {
        super(msgId, parms, defaultMsg);
    }
}

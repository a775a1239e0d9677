package com.wm.app.repov4;

import com.wm.util.BasisException;

public class RepositoryException extends BasisException
{
    // Resource bundle for all messages, and the ID used when wrapping
    // another exception.
    public static final String BUNDLE = "com.wm.app.repov4.resources.RepoExcpMsgs";
    /**
     * Message ID used by the constructor that wraps a Throwable without its own ID.
     */
    public static final String WRAPID = "BAR.0002.0000";

    public RepositoryException()
    {
        // Create an empty exception.
        super();
    }

    /**
     * With no parameters the text is passed as both the message ID and the default message.
     */
    public RepositoryException(String p_msg)
    {
        // The message doubles as the ID and the default message.
        super( p_msg, BUNDLE, (String[]) null, p_msg );
    }

    public RepositoryException( String p_id, String p_Msg )
    {
        super( p_id, BUNDLE, p_Msg );
    }

    public RepositoryException( String p_id, String[] p_parms, String p_msg)
    {
        super( p_id, BUNDLE, p_parms, p_msg );
    }

    public RepositoryException(Throwable p_exception)
    {
        // Create a wrapper for a java exception or another 
        // Repository exception.
        super(WRAPID, BUNDLE, p_exception );
    }

    public RepositoryException(String p_id, Throwable p_exception)
    {
        super(p_id, BUNDLE, p_exception);
    }

    public RepositoryException(String p_id, String[] p_parms, Throwable p_exception)
    {
        super(p_id, BUNDLE, p_parms, p_exception);
    }

    /**
     * The {2} placeholder takes the first entry of the parameter array.
     */
    public static void main(String argv[])
    {
        // Test exceptions in localization and wrapping exceptions.
        String p[] = {"parm1"};

        RepositoryException e = new RepositoryException("BAR.0000.0000", p, "default msg p={2}");
        System.out.println( "1. " + e.getMessage());

        // Wrapping uses WRAPID, so the output shows the wrapper message for the inner exception.
        e = new RepositoryException(new Exception("inner exception"));
        System.out.println( "2. " + e.getMessage());
    }
}

package com.wm.app.repov4;

/**
 * The repository has no entry under the key asked for.
 */
public class RepositoryNoEntryException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    public RepositoryNoEntryException(String p_id, String[] p_parms, String p_msg)
    {
        super(p_id, p_parms, p_msg);
    }
}

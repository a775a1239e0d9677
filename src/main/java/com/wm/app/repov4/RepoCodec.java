package com.wm.app.repov4;

import com.wm.app.repov4.server.RepoDirCodec;

/**
 * Backs up a repository directory, with everything under it, to a stream and restores it: the
 * coder of repository objects under its public name. The directory must be one of a repository
 * in this process.
 */
public class RepoCodec extends RepoDirCodec
{
    /**
     * Everything comes from RepoDirCodec; this class only gives the coder its public name.
     */
    public RepoCodec()
    {
        super();
    }
}

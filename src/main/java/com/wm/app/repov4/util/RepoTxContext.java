package com.wm.app.repov4.util;

/**
 * Whose work a repository call is done for: a thread of this process, or a remote client named by
 * its id. Two contexts are equal when they stand for the same one.
 */
public interface RepoTxContext
{
    public Object getObject();

    /**
     * This overload takes a context, so it does not replace Object.equals.
     */
    public boolean equals(RepoTxContext ctx);
}

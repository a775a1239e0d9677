package com.wm.app.repov4.resources;

import java.util.ListResourceBundle;

/**
 * The messages of the repository that the code gives no text of its own.
 */
public class RepoExcpMsgs extends ListResourceBundle
{
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row pairs a key with its text. ListResourceBundle rejects a null key or text with a
     * NullPointerException when the bundle is first read.
     */
    static final Object[][] contents = {
        { "BAR.0005.1600", "Restore target not set (setDecodeParms)" },
        { "BAR.0005.1601", "Not a repository directory, queue or data entry" },
        { "BAR.0005.1602", "Backup and restore need a repository opened in this process" },
        { "BAR.0006.1700", "Unable to send a message to the repository server" },
        { "BAR.0006.1701", "The link server is closed" },
        { "BAR.0006.1702", "Request lacks {2}" },
    };
}

package com.wm.app.log;

import java.util.Hashtable;

/**
 * Writes the entries of one consumer somewhere (a file, the console) and sets that consumer's
 * filter: the highest level written, and the products (and their facilities) written.
 */
public interface JournalLogHandler
{
    public void destroy();

    public String getFilename();

    /**
     * Level numbers are as in JournalLogEntry: lower is more severe, and entries above the level
     * are not written.
     */
    public void setFilterLevel(int level);

    public int getFilterLevel();

    public void addFilterProductId(String prodId);

    public void addFilterProductId(String prodId, int majors[]);

    public void removeFilterProductId(String prodId);

    public Hashtable getFilterProductIds();
}

// Stand-in for the maker's central directory library (a search: the text a principal's name contains (null: any), the most results, and the
// attributes to return (unused here)), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

public class DirectorySearchQuery
{
    private String searchString;
    private int maxResults;
    private String[] attributes;

    public DirectorySearchQuery(String searchString, int maxResults, String[] attributes)
    {
        this.searchString = searchString;
        this.maxResults = maxResults;
        this.attributes = attributes;
    }

    public String getSearchString()
    {
        return searchString;
    }

    public int getMaxResults()
    {
        return maxResults;
    }

    public String[] getAttributes()
    {
        return attributes;
    }
}

// Stand-in for the maker's central directory library (a paging cookie: the 1-based start and the size of the page a search returns), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

public interface IDirectoryPagingCookie
{
    public String getDirectoryID();

    public int getStart();

    public void setStart(int start);

    public int getPageSize();

    public void setPageSize(int size);
}

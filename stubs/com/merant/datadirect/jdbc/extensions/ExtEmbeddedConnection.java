/* Stand-in for a commercial embedded JDBC driver's connection extension: unlock takes the OEM key
   and tells whether the connection accepted it. No driver served here implements it. */
package com.merant.datadirect.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection
{
    public boolean unlock(String key) throws SQLException;
}

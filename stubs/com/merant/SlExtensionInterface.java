/* Stand-in for a commercial JDBC driver family's extension interface: a connection of such a driver
   takes the OEM id that unlocks it. No driver served here implements it, so callers skip it. */
package com.merant;

import java.sql.SQLException;

public interface SlExtensionInterface
{
    public void setOemId(String oemId) throws SQLException;
}

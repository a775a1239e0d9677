/*
 * Stand-in for an older commercial JDBC driver's extension interface: connections of those
 * drivers take the OEM id that unlocks them. No served driver implements it, so callers that
 * test for it go on without it.
 */
package intersolv.jdbc;

import java.sql.SQLException;

public interface SlExtensionInterface
{
    void setOemId(String oemId) throws SQLException;
}

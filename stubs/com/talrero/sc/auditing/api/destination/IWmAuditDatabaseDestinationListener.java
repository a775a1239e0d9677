/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api.destination;

import java.sql.Connection;
import java.sql.SQLException;

/** Told when writing to a database destination fails, with the connection that failed. */
public interface IWmAuditDatabaseDestinationListener
{
    public void logInvokeSQLError(String destinationName, Connection conn, SQLException exception);
}

/*
 * Lets lifecycle events cancel a running JDBC statement. The update method checks the event type,
 * logs a debug entry and calls cancelStatement, which logs again and cancels the wrapped
 * statement. The toString and hashCode methods delegate to that statement.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Listener that is called back when the JDBC statement needs to be canceled.
 */
public class JDBCStatementLifecycleListener implements LifecycleListener {
    
    /**
     * Nothing checks this for null, so a null statement makes cancelStatement, toString and
     * hashCode throw NullPointerException.
     */
    private Statement dbStmt = null; 

    public JDBCStatementLifecycleListener(Statement stmt){
        dbStmt = stmt;
    }

    // Event types 1, 2 and 3 each log their own message and cancel the statement.
    public void update(LifecycleEvent e) {
        // Any other event type leaves the statement running and logs nothing.
        if (e.getEventType() == 1) {
            JournalLogger.logDebugPlus(5, 142);
            try {
                cancelStatement(e.getMessage());
            } catch (SQLException ex) {
                // A failed cancel is only logged, so update never passes the SQLException to its
                // caller.
                JournalLogger.logDebugPlus(9998, 142, ex);
            }
        } else if (e.getEventType() == 2) {
            JournalLogger.logDebugPlus(6, 142);
            try {
                cancelStatement(e.getMessage());
            } catch (SQLException ex) {
                JournalLogger.logDebugPlus(9998, 142, ex);
            }
        } else if (e.getEventType() == 3) {
            JournalLogger.logDebugPlus(17, 142);
            try {
                cancelStatement(e.getMessage());
            } catch (SQLException ex) {
                JournalLogger.logDebugPlus(9998, 142, ex);
            }
        }
    }

    /**
     * The message is not used here; the method is protected, so a subclass can override how
     * cancelling is done.
     */
    protected void cancelStatement(String message) throws SQLException{
        JournalLogger.logDebugPlus(15, 142);
        dbStmt.cancel();
    }

    @Override
    public String toString() {
        return dbStmt.toString();
    }
    @Override
    public int hashCode() {
        // Two listeners around the same statement get the same hash code.
        return dbStmt.hashCode();
    }
}

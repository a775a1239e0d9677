/*
 * Sample subscriber that counts every event it receives, then casts it to ISJournalLogEvent. It
 * prints one message for the first server, security or service condition that holds, and otherwise
 * falls back to the entry's raw fields.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.log.JournalLogEntry;

/** An example of a user written subscriber that registers to the JournalLogEntry
	events
*/

public class SampleJournalLogEntryEventSubscriber implements ISEventSubscriber
{
    int gHits = 0;

    public void processEvent(ISEvent ise)
    {
        // Counted before the cast, so events of other types, which fail the cast below, are still
        // included in getHits.
        gHits++;
        try {
            com.wm.app.b2b.server.mon.event.ISJournalLogEvent ijle = (com.wm.app.b2b.server.mon.event.ISJournalLogEvent) ise;
            JournalLogEntry jle = ijle.getJournalLogEntry();

            if (ijle.isServerRestarting()) {
                System.out.println("Server is restarting.");
            } else if (ijle.isServerStarting()) {
                System.out.println("Server is starting.");
            } else if (ijle.hasServerStarted()) {
                System.out.println("Server has started.");
            } else if (ijle.hasServerStopped()) {
                System.out.println("Server stopped.");
            } else if (ijle.isServerStopping()) {
                System.out.println("Server is stopping.");
            } else if (ijle.isAuthenticationDenied() != null) {
                System.out.println("Authentication Denied " + ijle.isAuthenticationDenied());
            } else if (ijle.isAuthorizationDenied() != null) {
                System.out.println("Authorization Denied " + ijle.isAuthorizationDenied());
            } else {
                String serviceName;
                // The assignment inside the test keeps the returned service name for printing, so
                // isServiceCreated and isServiceRemoved are each called only once.
                if ((serviceName = ijle.isServiceCreated()) != null) {
                    System.out.println("Service " + serviceName + " was created");
                } else if ((serviceName = ijle.isServiceRemoved()) != null) {
                    System.out.println("Service " + serviceName + " was removed");
                } else {
                    // Reached when no test above matches; prints the codes, level and texts of the
                    // underlying JournalLogEntry.
                    System.out.println("Server Fault Event - Major code: " + jle.getMajor() +
                            ". Minor code: " + jle.getMinor() +
                            ". Level: " + jle.getLevel() +
                            ". Default: " + jle.getDefaultText() +
                            ". Msg: " + jle.getMessage(null, null, null));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getHits()
    {
        return gHits;
    }
}

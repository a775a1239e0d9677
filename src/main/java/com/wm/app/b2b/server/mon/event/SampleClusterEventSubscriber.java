/*
 * Sample subscriber that casts each event to ISClusterEvent, prints one line for the first cluster
 * condition it finds, and counts each event it handles.
 */
package com.wm.app.b2b.server.mon.event;

/** An example of a user written subscriber that registers to the Cluster
	events
*/

public class SampleClusterEventSubscriber implements ISEventSubscriber
{
    int gHits = 0;

    public void processEvent(ISEvent ise)
    {
        try {
            // An event of another type throws ClassCastException here; the catch below prints it,
            // and gHits is not incremented for that event.
            ISClusterEvent ice = (ISClusterEvent) ise;

            if (ice.isCreated()) {
                System.out.println("*** Cluster was created, this server was the first to join");
            } else if (ice.isJoined()) {
                System.out.println("*** This server just joined a cluster");
            } else if (ice.hasJoined() != null) {
                System.out.println("*** Server " + ice.hasJoined() + " has joined the cluster");
            } else if (ice.hasLeft() != null) {
                System.out.println("*** Server " + ice.hasLeft() + " has left the cluster");
            } else if (ice.isFailed()) {
                System.out.println("*** The cluster is now not operational");
            } else {
                // The fallback prints the raw codes read directly from the package-visible gMajor
                // and gMinor fields.
                System.out.println("*** Unknown IS Cluster Event: " + ice.gMajor + '.' + ice.gMinor
                                           + ": " + ice.getName() + ": " + ice.getEventCode());

            }
            gHits++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getHits()
    {
        return gHits;
    }
}

/*
 * Declares an empty, package-private class that has no fields or methods.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

class TriggerResourceMonitor$1 {}
